/*
 * Runs a worker thread that loads objects by id from the database, one at a time and oldest
 * request first, and hands each one to a listener. It can also compute each object's distance from
 * a reference point. Callers queue ids with addIdObject. The run loop takes the head of the queue
 * under synchronizerList, waits on synchronizerWait while the queue is empty, and stops once
 * cancel has been called. Database work is serialized with other code through the
 * externalSynchronizer given to the constructor. The listener is called on this worker thread.
 */
package com.pelverex.cn;

import android.content.Context;
import android.location.Location;

import com.pelverex.cn.business.Objet;
import com.pelverex.cn.business.Visite;

import java.util.ArrayList;

public class ThreadObjectsLoader extends Thread {
	
	protected ArrayList<ThreadObjectsLoaderIdWrapper> listIds = new ArrayList<ThreadObjectsLoaderIdWrapper>();
	protected boolean mustCancel = false;
	
	/**
	 * Created with new Byte so each loader gets its own monitors, rather than the cached instance
	 * that Byte.valueOf((byte)0) returns and the whole JVM shares.
	 */
	protected Byte synchronizerWait = new Byte((byte)0);
	protected Byte synchronizerList = new Byte((byte)0);
	
	protected Context context = null;
	protected ThreadObjectsLoaderListener listener = null;
	protected BDAccess db = null;
	
	protected boolean isGeolocalised = false;
	protected Objet geoReference = null; 
	
	private Object externalSynchronizer = null;
	
	
	public ThreadObjectsLoader(Context context, Object externalSynchronizer)
	{
		super();
		this.context = context;
		this.externalSynchronizer = externalSynchronizer;
		db = new BDAccess(context);
	}

	@Override
	public void run()
	{
		PBLog.d(this, "Thread is starting");
		
		boolean cancelled = false;
		// Checked before the first pass, so a loader cancelled before it starts never processes
		// anything.
		synchronized (synchronizerWait)
		{
			cancelled = mustCancel;
		}
		while(!cancelled)
		{
			ThreadObjectsLoaderIdWrapper wrap = null;
			
			synchronized (synchronizerList)
			{
				if(listIds.size() > 0)
				{
					// Removing index 0 gives first-in, first-out order.
					wrap = listIds.remove(0);
				}
			}
			
			if(wrap == null)
			{
				try
				{
					PBLog.d(this, "No more object to load, waiting");
					// The list and the flag are read again under synchronizerWait, so an add or a
					// cancel made since the check above is seen here or notifies the wait.
					synchronized (synchronizerWait)
					{
						boolean empty;
						synchronized (synchronizerList)
						{
							empty = listIds.isEmpty();
						}
						if(empty && !mustCancel)
						{
							// wait() releases synchronizerWait while it sleeps. addIdObject takes
							// the two locks one after the other, never nested, so the nesting here
							// cannot deadlock with it.
							synchronizerWait.wait();
						}
					}
				}
				catch(Exception ex)
				{
					// An InterruptedException is caught here and the loop goes on, so interrupting
					// the thread only wakes it; cancel() is what ends the loop.
					ex.printStackTrace();
				}
			}
			else
			{
				performLoading(wrap);
			}
			synchronized (synchronizerWait)
			{
				cancelled = mustCancel;
			}
		}
		
		PBLog.d(this, "Loader thread terminated");
	}
	
	protected void performLoading(ThreadObjectsLoaderIdWrapper wrap)
	{
		String id = wrap.id;
		Object tag = wrap.tag;
		PBLog.d(this, "Gonna load object with id " + id + " and tag " + tag);
		
		CnCore core = CnCore.getInstance(context);
		Objet o = null;
		
		// The lock is held from open to close so that code sharing externalSynchronizer does not
		// use the database at the same time. A null synchronizer makes this statement throw
		// NullPointerException.
		synchronized (externalSynchronizer)
		{
			db.open();
			o = db.getObjetByID(id);
			if(o == null)
			{
				PBLog.e(this, "BAD OBJECT : " + id);
			}
			if(isGeolocalised)
			{
				// geoReference takes priority when it is set; otherwise the core's current
				// location is used.
				double latitude = getGeoReference() != null ? getGeoReference().getLatitude() : core.getCurrentLocation().getLatitude();
				double longitude = getGeoReference() != null ? getGeoReference().getLongitude() : core.getCurrentLocation().getLongitude();
				
				// Visits get their position and distance through the database. Other objects get a
				// straight-line distance only when their coordinates are not both zero; for
				// example, (0.0, 2.3) still gets one, while (0.0, 0.0) is treated as having no
				// position.
				if(o != null && o.getType() == Objet.Type.VISITE)
				{
					db.setPositionDistanceVisite((Visite) o, new GPSPoint(latitude, longitude));
				}
				else if(o != null && (o.getLatitude() != 0.0d || o.getLongitude() != 0.0d))
				{
					float[] dists = new float[1];
					Location.distanceBetween(o.getLatitude(), o.getLongitude(), latitude, longitude, dists);
					// distanceBetween writes the distance in metres into dists[0].
					o.setDistance(dists[0]);
				}
			}
			db.close();
		}
		
		// Called outside the database lock, and also when no object was found, in which case o is
		// null.
		if(listener != null)
		{
			listener.onObjectLoaded(o, tag);
		}
	}
	
	public void cancel()
	{
		PBLog.d(this, "Gonna cancel loader thread");
		
		// The loop stops after the item it is currently loading; ids still queued are never
		// loaded.
		mustCancel = true;
		
		synchronized (synchronizerWait)
		{
			synchronizerWait.notifyAll();
		}
	}
	
	
	public void addIdObject(String id)
	{
		addIdObject(id, null);
	}
	
	/**
	 * The tag is handed back to the listener together with the object. The same id may be queued
	 * more than once.
	 */
	public void addIdObject(String id, Object tag)
	{
		PBLog.d(this, "Gonna add object " + id + " with tag " + tag);
		
		ThreadObjectsLoaderIdWrapper wrap = new ThreadObjectsLoaderIdWrapper();
		wrap.id = id;
		wrap.tag = tag;
		
		synchronized (synchronizerList) 
		{
			listIds.add(wrap);
		}
		
		synchronized (synchronizerWait)
		{
			synchronizerWait.notifyAll();
		}
	}
	
	
	public void removeIdObject(String id)
	{
		PBLog.d(this, "Gonna remove object " + id);
		ThreadObjectsLoaderIdWrapper wrap = new ThreadObjectsLoaderIdWrapper();
		wrap.id = id;
		boolean removed = false;
		synchronized (synchronizerList) 
		{
			// Matches on id only (see ThreadObjectsLoaderIdWrapper.equals), so the tag is ignored
			// and only the first queued entry with that id is removed.
			removed = listIds.remove(wrap);
		}
		if(removed)
		{
			synchronized (synchronizerWait)
			{
				synchronizerWait.notifyAll();
			}
		}
	}
	
	
	public void setListener(ThreadObjectsLoaderListener listener)
	{
		this.listener = listener;
	}
	
	public boolean isGeolocalised()
	{
		return this.isGeolocalised;
	}
	
	public void setIsGeolocalised(boolean isGeolocalised)
	{
		// performLoading reads this flag and geoReference at the time of each load, so changing
		// them affects only objects loaded afterwards.
		this.isGeolocalised = isGeolocalised;
	}

	public Objet getGeoReference() {
		return geoReference;
	}

	public void setGeoReference(Objet geoReference) {
		this.geoReference = geoReference;
	}



	/**
	 * Equality uses the id alone, which lets removeIdObject find a queued entry with a probe that
	 * has no tag.
	 */
	class ThreadObjectsLoaderIdWrapper
	{
		String id;
		Object tag;
		
		@Override
		public boolean equals(Object o)
		{
			boolean res = false;
			if(o != null && o instanceof ThreadObjectsLoaderIdWrapper)
			{
				ThreadObjectsLoaderIdWrapper other = (ThreadObjectsLoaderIdWrapper)o;
				String idO = other.id;
				if(idO == null)
				{
					res = id == null;
				}
				else
				{
					res = idO.equals(id);
				}
			}
			return res;
		}
	}
	
	public interface ThreadObjectsLoaderListener
	{
		public void onObjectLoaded(Objet objet, Object tag);
	}
}
