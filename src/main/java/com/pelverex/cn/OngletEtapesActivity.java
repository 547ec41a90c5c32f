/*
 * Loads the steps of a visite once in onCreate, shows their labels numbered from 1, and on a click
 * opens the step's fiche through an intent action named in the string resources. The etapes list
 * and the adapter's labels share positions, so a clicked position indexes both.
 */
package com.pelverex.cn;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelverex.cn.business.Etape;
import com.pelverex.cn.business.Objet;

import java.util.ArrayList;

/**
 * Onglet des étapes d'une visite ; chacune ouvre sa fiche en tant qu'étape de la visite.
 */
public class OngletEtapesActivity extends ListActivity {

	private String idObjet;
	private int idVisite;
	private ArrayList<Etape> etapes = new ArrayList<Etape>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idObjet = getIntent().getExtras().getString(FicheActivity.BUNDLE_KEY_ID_OBJET);
		// The visite's numeric id comes from the fiche's object id and keys both the step query
		// and the bundle of each opened step.
		idVisite = Objet.getNumIdFromId(idObjet);

		setContentView(R.layout.onglet_etapes);

		BDAccess db = new BDAccess(this);
		db.open();
		db.remplirListeEtapes(idVisite, etapes);
		db.close();

		ArrayList<String> libelles = new ArrayList<String>();
		for (Etape e : etapes) {
			// The size before adding gives the number, so the first label reads "1. " followed by
			// its step label.
			libelles.add((libelles.size() + 1) + ". " + e.getLibelleEtape());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, libelles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Etape e = etapes.get(position);
		// A step with no object has no fiche to open, so the click does nothing.
		if (e.getIdObjet() == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, e.getIdObjet());
		bundle.putBoolean(FicheActivity.BUNDLE_KEY_IS_ETAPE, true);
		bundle.putInt(FicheActivity.BUNDLE_KEY_ID_VISITE, idVisite);
		// Action and category are looked up by resource name, so each guide can set its own
		// values.
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.putExtras(bundle);
		startActivity(intent);
		// Tracked as a click on this visite's fiche screen, with the step's object as element.
		CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, e.getIdObjet()));
	}
}
