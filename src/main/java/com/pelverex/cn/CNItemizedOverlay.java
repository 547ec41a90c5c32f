/*
 * Map overlay holding one pin per object, where each OverlayItem's title carries the object id.
 * The constructor and each addOverlay call run populate(), so the base ItemizedOverlay re-reads
 * size() and createItem(). onTap builds the bubble text from the owning CNMapActivity's object
 * list and the optional user location, then swaps any bubble already on the map view for the new
 * one. The bubble's click runs ouvrirFiche, which passes the id, and the linked object if set, in
 * the fiche intent and tracks the click.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pelverex.cn.business.Objet;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pins of the objects of a CNMapActivity, each item titled with its object id. A tap on a pin
 * shows a Bubble with the object's label (and its distance from the user when known) in place of
 * the previous one; a click on the bubble opens the fiche.
 */
public class CNItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Backing list read by createItem and size; change it only through addOverlay so that
	 * populate() runs after each change.
	 */
	protected ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	protected Activity activity;
	protected Integer idRubrique = null;
	protected String idObjetLie = null;
	protected GeoPoint userLocation = null;

	public CNItemizedOverlay(Drawable defaultMarker, Activity activity) {
		// boundCenterBottom anchors the marker's bottom centre on the pin's point.
		super(boundCenterBottom(defaultMarker));
		this.activity = activity;
		populate();
	}

	public void setIdRubrique(Integer idRubrique) {
		this.idRubrique = idRubrique;
	}

	public void setIdObjetLie(String idObjetLie) {
		this.idObjetLie = idObjetLie;
	}

	public void setUserLocation(GeoPoint userLocation) {
		this.userLocation = userLocation;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		final OverlayItem item = items.get(index);
		final String idObjet = item.getTitle();
		// The cast ties this overlay to a CNMapActivity: any other activity throws
		// ClassCastException here.
		CNMapActivity cma = (CNMapActivity) activity;
		MapView mapView = cma.mapView;

		// Falls back to the raw id when no object matches. If several objects share the id, the
		// label of the last one wins.
		String texte = idObjet;
		if(cma.getObjetsList() != null) {
			for(Objet o : cma.getObjetsList()) {
				if(idObjet.equals(o.getId())) texte = o.getLibelle();
			}
		}
		if(userLocation != null) {
			float[] d = new float[1];
			// E6 coordinates are integer microdegrees, so dividing by 1E6 gives the degrees that
			// distanceBetween expects; the metres land in d[0].
			Location.distanceBetween(userLocation.getLatitudeE6() / 1E6, userLocation.getLongitudeE6() / 1E6,
					item.getPoint().getLatitudeE6() / 1E6, item.getPoint().getLongitudeE6() / 1E6, d);
			// Below 1000 m the distance is rounded to whole metres, so 849.6 gives "850 m". From
			// 1000 m on it is shown in kilometres with one decimal, so 1234 m gives "1.2 km" in an
			// English locale.
			texte += d[0] < 1000 ? String.format(Locale.getDefault(), "\n%d m", Math.round(d[0])) : String.format(Locale.getDefault(), "\n%.1f km", d[0] / 1000);
		}

		// Removes only the first Bubble child found, then stops, because removing a child shifts
		// the later indices.
		for(int i = 0; i < mapView.getChildCount(); i++) {
			if(mapView.getChildAt(i) instanceof Bubble) {
				mapView.removeViewAt(i);
				break;
			}
		}
		Bubble bubble = new Bubble(activity, texte);
		bubble.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ouvrirFiche(idObjet);
			}
		});
		// BOTTOM_CENTER on the pin's point puts the bubble's bottom edge on the pin.
		mapView.addView(bubble, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		return true;
	}

	protected void ouvrirFiche(String idObjet) {
		Bundle bundle = new Bundle();
		bundle.putString("idObjet", idObjet);
		if(idObjetLie != null) {
			bundle.putString("depuisLien", idObjetLie);
		}
		Intent intent = new Intent(ResourceGetter.getString(activity, "intent_action_show_object_details"));
		intent.addCategory(ResourceGetter.getString(activity, "intent_filter_app_category"));
		intent.putExtras(bundle);
		activity.startActivity(intent);

		// The tracking origin is the linked object when one is set, otherwise the rubrique; with
		// no rubrique set, the text "null" is formatted in.
		String from = idObjetLie != null ? String.format(CnTrackingCodes.ESPACE_CARTE_OBJET_LIE, idObjetLie)
				: String.format(CnTrackingCodes.ESPACE_CARTE_OBJET, String.valueOf(idRubrique));
		CnCore.track(CnTrackingCodes.EVENT_CLIC, from, String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
	}
}
