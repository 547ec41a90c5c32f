/*
 * Delivers string messages with their arguments to registered receivers, synchronously on the
 * thread that sends them. Most code reaches one shared instance through main(), and MSG builds
 * message names from a class name. Registration is guarded by the lock of the receiver list, while
 * delivery walks a copy of the list taken under that lock.
 */
package com.fenlador.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A message bus within the process: receivers register on a trigger and are told every message
 * sent through it, with its arguments.
 */
public class DTrigger {

	public interface DTriggerReceiver {
		void onTriggerMessage(DTrigger trigger, String message, Object... args);
	}

	private static DTrigger mainTrigger = null;

	private final List<DTriggerReceiver> listeners = new ArrayList<DTriggerReceiver>();

	/**
	 * A message name that is unique to the class that owns it.
	 */
	public static String MSG(Class<?> owner, String name) {
		// Example: owner DTrigger and name "X" give "com.fenlador.commons.util.DTrigger.X".
		return owner.getName() + "." + name;
	}

	/**
	 * The trigger shared by the whole application.
	 */
	public static synchronized DTrigger main() {
		// Created lazily; the static method lock stops two threads from building two instances.
		if (mainTrigger == null) {
			mainTrigger = new DTrigger();
		}
		return mainTrigger;
	}

	public void addListener(DTriggerReceiver receiver) {
		synchronized (listeners) {
			// A receiver already present by equals is not added again, so it is told once per
			// message.
			if (!listeners.contains(receiver)) {
				listeners.add(receiver);
			}
		}
	}

	public void deleteListener(DTriggerReceiver receiver) {
		synchronized (listeners) {
			listeners.remove(receiver);
		}
	}

	/**
	 * Tells every receiver; a copy of the list is walked so a receiver may register, leave or
	 * trigger again while being told.
	 */
	public void trigger(String message, Object... args) {
		List<DTriggerReceiver> receivers;
		synchronized (listeners) {
			receivers = new ArrayList<DTriggerReceiver>(listeners);
		}
		for (DTriggerReceiver receiver : receivers) {
			// Receivers run in list order on the caller's thread; an exception thrown by one stops
			// delivery to the rest.
			receiver.onTriggerMessage(this, message, args);
		}
	}
}
