/*
 * Builds the fiche's map tab: onCreate settles which ids to show and sets up the map view, then
 * afficherCarte loads those objects from the database, hands them to the base class and lays out
 * the overlays. The id given to the pin overlay is the visite's id when one is passed, else the
 * object's own id.
 */
package com.pelverex.cn;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Onglet carte d'une fiche : l'objet, ou les étapes d'une visite, sur la carte.
 */
public class OngletCarteActivity extends CNMapActivity {

	/** BUNDLE_KEY : id de la visite dont les étapes sont montrées */
	public static final String BUNDLE_KEY_ID_OBJET_VISITE = "idObjetVisite";

	private String idObjetLie = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		idObjetLie = b.getString(BUNDLE_KEY_ID_OBJET_VISITE);
		// Sans visite, l'onglet montre le seul objet de la fiche.
		if (idObjetLie == null) {
			// The object's id doubles as the linked id and becomes the single entry of the id
			// list.
			idObjetLie = b.getString(FicheActivity.BUNDLE_KEY_ID_OBJET);
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(idObjetLie);
			setIdsObjetList(ids);
		}

		setContentView(R.layout.onglet_carte);
		// mapView must be set before afficherCarte, which draws on it.
		mapView = (com.google.android.maps.MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		afficherCarte();
	}

	/**
	 * Place une épingle par objet et cadre la carte sur elles.
	 */
	protected void afficherCarte() {
		ArrayList<com.pelverex.cn.business.Objet> liste = new ArrayList<com.pelverex.cn.business.Objet>();
		// The database is opened only for this read.
		db.open();
		db.remplirListeObjetsCarteListe(liste, getIdsObjetList());
		db.close();
		setObjetsList(liste);

		refreshPositions();

		CnCore c = CnCore.getInstance(this);
		// Clearing first means a repeated call replaces the overlays instead of stacking new pins
		// over old ones.
		mapView.getOverlays().clear();
		if (c.isGeolocalised()) {
			// The location overlay is added only when geolocalisation is on, and goes in before
			// the pins.
			myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
			myLocationOverlay.enableMyLocation();
			mapView.getOverlays().add(myLocationOverlay);
		}

		Drawable epingleDefault = getResources().getDrawable(R.drawable.epinglesgris);
		CNItemizedOverlay itemizedoverlay = new CNItemizedOverlay(epingleDefault, this);
		itemizedoverlay.setIdObjetLie(idObjetLie);
		if (c.isGeolocalised()) {
			itemizedoverlay.setUserLocation(c.getCurrentLocationE6());
		}
		for (String id : getIdsObjetList()) {
			// Each pin carries the object's id as its title; its point comes from
			// positionsForIdObjet, read only after refreshPositions() above.
			itemizedoverlay.addOverlay(new OverlayItem(positionsForIdObjet.get(id).getGeoPoint(), id, ""));
		}
		// With no pins there is nothing to frame, so the map keeps its current zoom and centre.
		if (itemizedoverlay.size() > 0) {
			mapView.getController().zoomToSpan(itemizedoverlay.getLatSpanE6(), itemizedoverlay.getLonSpanE6());
			mapView.getController().setCenter(itemizedoverlay.getCenter());
		}
		mapView.getOverlays().add(itemizedoverlay);
		mapView.invalidate();
	}
}
