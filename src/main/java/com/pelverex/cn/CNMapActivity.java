/*
 * Shared base for map screens. onCreate opens a BDAccess helper and fills the id list from the
 * intent's extras, and refreshPositions later turns that list into a map of id to GPSPoint. The id
 * list is one final ArrayList whose content is replaced in place. The Objet list is simply held so
 * that overlays such as CNItemizedOverlay can look up labels. mapView is left null here, and
 * CNItemizedOverlay reads it on every tap.
 */
package com.pelverex.cn;

import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.pelverex.cn.business.Objet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the screens that show a list of objects on a map: the ids shown, their objects and
 * their positions. An id list passed under BUNDLE_KEY_LISTE_IDS_OBJETS becomes the shown list.
 */
public abstract class CNMapActivity extends MapActivity {

	public static final String BUNDLE_KEY_LISTE_IDS_OBJETS = "listeIdsObjets";

	protected BDAccess db = null;
	protected MapView mapView = null;
	protected FixedMyLocationOverlay myLocationOverlay = null;
	/** Position of each shown id, see refreshPositions(). */
	protected HashMap<String, GPSPoint> positionsForIdObjet = new HashMap<String, GPSPoint>();

	private final ArrayList<String> idsObjetList = new ArrayList<String>();
	private List<Objet> objetsList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new BDAccess(this);
		Bundle b = getIntent().getExtras();
		// Without the key the list stays empty, and a key present with a null value also leaves it
		// empty, since setIdsObjetList treats null that way.
		if(b != null && b.containsKey(BUNDLE_KEY_LISTE_IDS_OBJETS)) {
			setIdsObjetList(b.getStringArrayList(BUNDLE_KEY_LISTE_IDS_OBJETS));
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Reads the position of every shown id; an object without one is placed at the user's
	 * location when known, else at (0, 0).
	 */
	protected void refreshPositions() {
		CnCore c = CnCore.getInstance(this);
		GPSPoint defaut = c.isGeolocalised() ? c.getCurrentLocation() : new GPSPoint(0, 0);
		// The database is opened only around this one read and closed right after it.
		db.open();
		positionsForIdObjet = db.getObjetsLocationFromIds(getIdsObjetList(), defaut);
		db.close();
	}

	/**
	 * Always the same list, so adapters built over it follow its changes.
	 */
	public ArrayList<String> getIdsObjetList() {
		return idsObjetList;
	}

	/**
	 * Copies the ids into the shown list; null empties it.
	 */
	public void setIdsObjetList(ArrayList<String> ids) {
		// Clearing first means that passing the list returned by getIdsObjetList() back in leaves
		// it empty.
		idsObjetList.clear();
		if(ids != null) idsObjetList.addAll(ids);
	}

	public List<Objet> getObjetsList() {
		return objetsList;
	}

	public void setObjetsList(List<Objet> objetsList) {
		// Kept as given, not copied. CNItemizedOverlay reads it on each tap to find labels, and
		// while it is null the taps show the raw id.
		this.objetsList = objetsList;
	}
}
