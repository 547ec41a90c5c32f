/*
 * Polls a URL on a daemon Timer and notifies Observers after each poll whether the URL answered
 * with the byte '1'. A static map shares one watcher per URL: start reuses an existing watcher and
 * adds the observer, and stop cancels the timer and drops the entry. When accessibility flips, the
 * timer is rescheduled, because the polling period depends on that state.
 */
package com.fenlador.network;

import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class URLAccessibilityWatcher extends Observable {

	private static final long OFFLINE_CHECK_DELAY = 1000;
	private static final long DEFAULT_CHECK_DELAY = 10000;
	
	/**
	 * Every static helper synchronizes on this map itself, since start, stop and removeObserver
	 * may come from different threads.
	 */
	private static HashMap<URL, URLAccessibilityWatcher> _watchers = new HashMap<URL,URLAccessibilityWatcher>();
	
	private long   _overrideCheckDelay = 0;
	private String _urlToWatch         = null;
	private boolean	_accessible        = false;
	/**
	 * Failed polls since the last success: reset to 0 on a '1' reply, incremented on any other
	 * reply or exception.
	 */
	private int	_numberOfAttemps   = 1;
	private Timer  _timer              = null;
	
	
	public URLAccessibilityWatcher(URL urlToWatch)
	{
		Log.d("DEBUG", "new URLAccessibilityWatcher");
		_urlToWatch = urlToWatch.toString();
		_timer = createTimer();
		// Polling starts at once; _accessible is still false here, so the period is
		// OFFLINE_CHECK_DELAY, 1000 ms.
		_timer.schedule(new URLAccessibilityTask(), 0, getCheckDelay());
	}
	
	public URLAccessibilityWatcher(URL urlToWatch, long delay)
	{
		Log.d("DEBUG", "new URLAccessibilityWatcher");
		_urlToWatch = urlToWatch.toString();
		setCheckDelay(delay);
		_timer = createTimer();
		_timer.schedule(new URLAccessibilityTask(), 0, getCheckDelay());
	}
	
	private static void addToWatchers(URL urlToWatch, URLAccessibilityWatcher uaw)
	{
		synchronized (_watchers) 
		{
			_watchers.put(urlToWatch, uaw);
		}
	}
	
	private static void removeFromWatchers(URL urlToWatch)
	{
		synchronized (_watchers) 
		{
			_watchers.remove(urlToWatch);
		}
	}
	
	private static URLAccessibilityWatcher getWatcher(URL urlToWatch)
	{
		synchronized (_watchers) 
		{
			return _watchers.get(urlToWatch);
		}
	}
	
	private static boolean watcherExists(URL urlToWatch)
	{
		synchronized (_watchers) 
		{
			return _watchers.containsKey(urlToWatch);
		}
	}
	
	private String createTimerName()
	{
		return this.getClass().getCanonicalName() + "[" + _urlToWatch + "]";
	}
	
	private Timer createTimer()
	{
		return new Timer(createTimerName(), true);
	}
	
	public static void start(URL urlToWatch, Observer observer, long delay)
	{
		boolean exists = watcherExists(urlToWatch);
		// delay is used only when a new watcher is made; an existing watcher keeps its own, and 0
		// means no override.
		URLAccessibilityWatcher watcher = exists ? getWatcher(urlToWatch) : new URLAccessibilityWatcher(urlToWatch, delay);
		watcher.addObserver(observer);
		if (!exists) 
			addToWatchers(urlToWatch, watcher);
	}
	
	public static void start(URL urlToWatch, Observer observer)
	{
		start(urlToWatch, observer, 0);
	}
	
	public static void stop(URL urlToWatch)
	{
		URLAccessibilityWatcher uaw = getWatcher(urlToWatch);
		if (uaw != null)
			uaw.stop();
		removeFromWatchers(urlToWatch);
	}
	
	public static void removeObserver(Observer observer)
	{
		synchronized (_watchers) 
		{
			for (URLAccessibilityWatcher uaw : _watchers.values())
				uaw.deleteObserver(observer);	
		}
	}
	
	private synchronized void stop()
	{
		Log.d("DEBUG", "stop URLAccessibilityWatcher");
		if (_timer != null)
		{
			_timer.cancel();
			_timer.purge();
		}
		_timer = null;
	}
	
	private class URLAccessibilityTask extends TimerTask
	{
		@Override
		public void run()
		{
			boolean prevAcc = _accessible;
			DefaultHttpClient client = new DefaultHttpClient();
			try 
			{
				// the watched URL answers '1' when accessible
				byte[] buffer = new byte[1];			
				client
					.execute(new HttpGet(_urlToWatch))
					.getEntity()
					.getContent()
					.read(buffer);
				
				// Only the first body byte is read; any other value, or an empty body leaving the
				// buffer at 0, counts as inaccessible.
				if (buffer[0] == (byte)'1')
				{
					_accessible = true;
					setChanged();
					_numberOfAttemps = 0;
				}
				else
				{
					_numberOfAttemps++;
					_accessible = false;
					setChanged();
				}				
			} 
			catch (Exception e) 
			{
				_numberOfAttemps++;
				_accessible = false;
				setChanged();
			} 
			finally
			{
				// Closes the poll's connection and its response stream.
				client.getConnectionManager().shutdown();
			}
			// setChanged runs on every path above, so observers hear of each poll, failures
			// included.
			notifyObservers();
			
			// delay update
			if (prevAcc != _accessible)
				setCheckDelay(_overrideCheckDelay);
		}
	}
	
	public boolean isAccessible()
	{
		return _accessible;
	}
	
	public int getNumberOfAttemps()
	{
		return _numberOfAttemps;
	}
	
	public long getCheckDelay()
	{
		// Example: accessible with override 5000 gives 5000, accessible with override 0 gives
		// 10000, inaccessible always gives 1000.
		return _accessible ? (_overrideCheckDelay > 0 ? _overrideCheckDelay : DEFAULT_CHECK_DELAY) : OFFLINE_CHECK_DELAY;
	}

	public synchronized void setCheckDelay(long _overrideCheckDelay)
	{
		this._overrideCheckDelay = _overrideCheckDelay;
		Log.d("DEBUG", "override : " + _overrideCheckDelay + " result + " + getCheckDelay());
		if (_timer != null)
		{
			// A Timer's period can't be changed, so the old timer is cancelled and a new one polls
			// at once with the current state's delay.
			stop();
			_timer = createTimer();
			_timer.schedule(new URLAccessibilityTask(), 0, getCheckDelay());
		}
	}
	
}
