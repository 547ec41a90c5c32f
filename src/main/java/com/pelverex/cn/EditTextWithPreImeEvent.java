/*
 * Runs its listeners in order for every key before the input method sees it, sharing the key code
 * and a handled flag through fields that listeners read and set during the call.
 */
package com.pelverex.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listeners of each key before the input method gets it (the back key
 * that would otherwise only close the keyboard). A listener reads getKeyCode() and calls
 * setPreImeEventHandled(true) to consume the key.
 */
public class EditTextWithPreImeEvent extends EditText {

	protected java.util.ArrayList<Runnable> preImeListeners = new java.util.ArrayList<Runnable>();
	protected int keyCode;
	protected boolean preImeEventHandled;

	public EditTextWithPreImeEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addPreImeListener(Runnable listener) {
		preImeListeners.add(listener);
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setPreImeEventHandled(boolean handled) {
		preImeEventHandled = handled;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Stored before the listeners run, since they read it through getKeyCode() rather than as
		// an argument.
		this.keyCode = keyCode;
		// Reset for each key so that a key consumed earlier does not mark this one as handled.
		preImeEventHandled = false;
		for(Runnable r : preImeListeners) {
			r.run();
		}
		// When a listener has set the flag, the superclass is never asked, so the key stops here.
		return preImeEventHandled || super.onKeyPreIme(keyCode, event);
	}
}
