/*
 * Feeds a list view from object ids, loading each object on a background thread only when its row
 * is first drawn. getView runs on the UI thread: it looks the id up in the cache and queues a
 * missing id on the loader once. The loader thread calls onObjectLoaded, which fills the cache and
 * posts a redraw back to the UI thread. Both id sets are guarded by the adapter's own lock, which
 * the UI thread, the loader thread and the trigger callback all use. The constructor starts the
 * loader and registers on the main trigger, so destroy must be called to undo both.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenlador.commons.util.DTrigger;
import com.fenlador.commons.util.DTrigger.DTriggerReceiver;
import com.pelverex.cn.ThreadObjectsLoader.ThreadObjectsLoaderListener;
import com.pelverex.cn.business.Objet;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Rows over a list of object ids. A row whose object is not loaded yet shows blank and queues its
 * id on a ThreadObjectsLoader sharing the given synchronizer; each loaded object redraws the list
 * (and the parent sectioned adapter). The cached copy of an object is dropped when
 * ListesActivity2.TRIG_OBJECT_INVALIDATED names it.
 */
public class AsyncObjetListAdapter extends BaseAdapter implements ThreadObjectsLoaderListener, DTriggerReceiver {

	protected Activity activity;
	protected List<String> listeIdsObjets;
	protected boolean sansImage;
	protected boolean geolocalised = false;
	protected boolean aujourdhui = false;
	protected Periode periodeConcernee = null;
	protected SectionnedListAdapter parentAdapter = null;

	/**
	 * Loaded objects by id; read and written only under the adapter's lock.
	 */
	protected HashMap<String, Objet> objetsCharges = new HashMap<String, Objet>();
	/** Ids queued on the loader, kept after a failed load so it is not asked again. */
	protected HashSet<String> idsDemandes = new HashSet<String>();
	/**
	 * A loader thread of this adapter's own, started in the constructor.
	 */
	protected ThreadObjectsLoader loader;

	public AsyncObjetListAdapter(Activity activity, List<String> listeIdsObjets, boolean sansImage, Object externalSynchronizer) {
		this.activity = activity;
		this.listeIdsObjets = listeIdsObjets;
		this.sansImage = sansImage;
		// The external synchronizer is handed to the loader unchanged.
		loader = new ThreadObjectsLoader(activity, externalSynchronizer);
		loader.setListener(this);
		loader.start();
		// Registering on the process-wide trigger keeps this adapter, and through it the activity,
		// reachable until destroy removes it.
		DTrigger.main().addListener(this);
	}

	public void setGeolocalised(boolean geolocalised) {
		this.geolocalised = geolocalised;
		// The flag is set both for drawing rows and on the loader.
		loader.setIsGeolocalised(geolocalised);
	}

	public List<String> getListeIdsObjets() {
		return listeIdsObjets;
	}

	/**
	 * A "today" section starts its period at the moment it is asked for, not at midnight.
	 */
	public void setAujourdhui(boolean aujourdhui) {
		this.aujourdhui = aujourdhui;
	}

	public void setPeriodeConcernee(Periode periodeConcernee) {
		this.periodeConcernee = periodeConcernee;
	}

	public void setParentAdapter(SectionnedListAdapter parentAdapter) {
		this.parentAdapter = parentAdapter;
	}

	public synchronized boolean hasLoadedObject(String idObjet) {
		return objetsCharges.containsKey(idObjet);
	}

	public synchronized Objet getObject(String idObjet) {
		return objetsCharges.get(idObjet);
	}

	/**
	 * The period of this section for one of its objects, given to its fiche.
	 */
	public Periode calculPeriodeConcernee(String idObjet) {
		// Outside a "today" section every object gets the same stored period, possibly null.
		// Example for "today" asked at 14:30: the period runs from 14:30 now to 23:59:59.999 the
		// same day, in the device's time zone.
		if(!aujourdhui) return periodeConcernee;
		Calendar fin = Calendar.getInstance();
		fin.set(Calendar.HOUR_OF_DAY, 23);
		fin.set(Calendar.MINUTE, 59);
		fin.set(Calendar.SECOND, 59);
		fin.set(Calendar.MILLISECOND, 999);
		return new Periode(new Date(), fin.getTime());
	}

	/**
	 * Undoes the constructor: it unregisters from the main trigger, detaches this listener and
	 * cancels the loader.
	 */
	public void destroy() {
		DTrigger.main().deleteListener(this);
		loader.setListener(null);
		loader.cancel();
	}

	public int getCount() {
		return listeIdsObjets.size();
	}

	public Object getItem(int position) {
		return listeIdsObjets.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		String id = listeIdsObjets.get(position);
		Objet o;
		synchronized(this) {
			o = objetsCharges.get(id);
			// add returns false when the id is already queued, so scrolling back to a row never
			// queues it twice. The id also serves as the loader tag that onObjectLoaded casts back
			// to String.
			if(o == null && idsDemandes.add(id)) {
				loader.addIdObject(id, id);
			}
		}
		// o stays null until the object is loaded, and remplirLigne then draws the blank row.
		return ObjetListAdapter.remplirLigne(activity, convertView, parent, o, sansImage, geolocalised);
	}

	/** Called on the loader thread; the redraw goes to the UI thread. */
	public void onObjectLoaded(final Objet objet, Object tag) {
		// A failed load leaves the row blank until an invalidation of that id removes it from
		// idsDemandes.
		if(objet == null) return;
		synchronized(this) {
			objetsCharges.put((String) tag, objet);
		}
		// notifyDataSetChanged must run on the UI thread; the parent sectioned adapter is told as
		// well.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
				if(parentAdapter != null) parentAdapter.notifyDataSetChanged();
			}
		});
	}

	public void onTriggerMessage(DTrigger trigger, String message, Object... args) {
		if(ListesActivity2.TRIG_OBJECT_INVALIDATED.equals(message)) {
			synchronized(this) {
				// args[0] is the object id. Removing it from both sets makes the next getView for
				// it queue a fresh load.
				objetsCharges.remove(args[0]);
				idsDemandes.remove(args[0]);
			}
		}
	}
}
