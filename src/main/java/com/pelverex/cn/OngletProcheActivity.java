/*
 * Shows, for the object whose id comes in the intent, nearby objects grouped into one section per
 * category whose parent is the root category. onCreate reads the intent, looks up the object's
 * stored position, then fills a sectioned adapter. That adapter excludes the object itself, its
 * linked places or events, and the object the screen was opened from. Each section holds at most
 * three objects ordered by distance. Tapping a row opens the details screen for that row's object
 * and sends a tracking event.
 */
package com.pelverex.cn;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelverex.cn.business.Objet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OngletProcheActivity extends ListActivity {

	protected String idObjet;
	protected GPSPoint point;
	private String idObjetLie = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntentParameters();

		setContentView(R.layout.onglet_proche);
		getLayoutElements();

		BDAccess db = new BDAccess(this);
		db.open();
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(idObjet);
		// The lookup takes a list of ids and returns a map keyed by id, so point is read back with
		// the same idObjet. It stays null when the map has no entry for it.
		HashMap<String, GPSPoint> points = db.getObjetsLocationFromIds(ids, new GPSPoint(0d, 0d));
		point = points.get(idObjet);
		db.close();

		SectionnedListAdapter sla = new SectionnedListAdapter(this, R.layout.header, R.id.txtEntete);
		// Must run after point is set, because each section's query measures distance from point.
		setContentListeObjetsProches(sla);
		setListAdapter(sla);
	}

	private void getIntentParameters() {
		Bundle bundle = getIntent().getExtras();
		idObjet = bundle.getString("idObjet");
		// "depuisLien" may be absent; idObjetLie then stays null and nothing extra is excluded.
		idObjetLie = bundle.getString("depuisLien");
	}

	private void getLayoutElements() {
	}

	protected void setContentListeObjetsProches(SectionnedListAdapter sla) {
		BDAccess db = new BDAccess(this);
		db.open();

		ArrayList<String> listeLies = new ArrayList<String>();

		Objet objet = db.getObjetByID(idObjet);
		// An event's linked places, or any other object's linked events, are gathered only as ids
		// to keep out of the nearby sections.
		if (objet.getType() == Objet.Type.EVENEMENT) {
			ArrayList<Objet> listeLieux = new ArrayList<Objet>();
			db.remplirListeObjets(listeLieux, 0, 0d, 0d, false, BDAccess.SQLOrderBy.NONE, 0, null, null, false, false, idObjet);
			for (Objet o : listeLieux) {
				listeLies.add(o.getId());
			}
		} else {
			ArrayList<Objet> listeEvenements = new ArrayList<Objet>();
			db.remplirListeEvenements(listeEvenements, 0, 0d, 0d, false, BDAccess.SQLOrderBy.NONE, 0, null, null, idObjet);
			for (Objet o : listeEvenements) {
				listeLies.add(o.getId());
			}
		}

		ArrayList<Rubrique> listRubrique = CnCore.getInstance(this).getSortedListeRubriques();
		Iterator<Rubrique> it = listRubrique.iterator();
		boolean nMagikIgnored = false;
		while (it.hasNext()) {
			Rubrique r = it.next();
			// Keeps only non-zone categories whose parent id is "0", the string form of
			// ID_RUBRIQUE_NMAGIK.
			if (r.isZone() || !r.getIDPere().equals(Integer.toString(Rubrique.ID_RUBRIQUE_NMAGIK))) {
				continue;
			}

			// When isNmagikFirst is set, the first matching category in sorted order is skipped;
			// the flag makes sure only that one is skipped.
			if (!nMagikIgnored && CnCore.getInstance(this).isNmagikFirst()) {
				nMagikIgnored = true;
				continue;
			}

			ArrayList<Objet> al = new ArrayList<Objet>();
			ArrayList<String> excludeIds = new ArrayList<String>();
			excludeIds.add(idObjet);
			excludeIds.addAll(listeLies);

			if (idObjetLie != null) {
				excludeIds.add(idObjetLie);
			}

			// Integer.decode also accepts forms such as "0x1A" or "#1A", and it throws
			// NumberFormatException on a non-numeric id.
			Integer idR = Integer.decode(r.getID());
			if (idR != null) {
				// Asks for at most 3 objects in category idR, sorted by distance from point, with
				// every excluded id left out. A category that yields none gets no section.
				db.remplirListeObjets(al, idR, point.getLatitude(), point.getLongitude(), true, BDAccess.SQLOrderBy.DISTANCE, 3, excludeIds, null, true, true, null);
				if (al.size() > 0) {
					ObjetListAdapter ola = new ObjetListAdapter(this, al, false);
					ola.setGeolocalised(true);
					sla.addSection(r.getLibelle(), ola);
				}
			}

		}
		db.close();

		// A zero cache colour hint is transparent, so the list background is not replaced by a
		// solid colour while scrolling.
		getListView().setCacheColorHint(0);
	}

	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		Bundle bundle = new Bundle();
		// Only rows tagged with a ObjetListAdapter.ViewHolder open details; a row with no tag is
		// ignored.
		ObjetListAdapter.ViewHolder vh = (ObjetListAdapter.ViewHolder) v.getTag();
		if (vh != null) {
			String idObjet = vh.idObjet;
			bundle.putString("idObjet", idObjet);

			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			intent.putExtras(bundle);
			startActivity(intent);

			// The tracking space is formatted with this screen's object (this.idObjet), while the
			// element uses the clicked object's id held in the local variable.
			CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_LISTE_OBJET_PROCHE, this.idObjet),
					String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
		}
	}
}
