/*
 * Loads the fiche's object from the database and renders its practical-information HTML in a
 * WebView, an empty page when the object has none.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.pelverex.cn.business.Objet;

/**
 * Onglet des informations pratiques d'un objet.
 */
public class OngletPratiqueActivity extends Activity {

	private WebView wvDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String idObjet = getIntent().getExtras().getString(FicheActivity.BUNDLE_KEY_ID_OBJET);

		setContentView(R.layout.onglet_pratique);
		wvDescription = (WebView) findViewById(R.id.wvDescription);

		BDAccess db = new BDAccess(this);
		db.open();
		Objet objet = db.getObjetByID(idObjet);
		db.close();

		String html = objet.getInformations() == null ? "" : objet.getInformations();
		// Loaded with no base URL, as text/html in UTF-8.
		wvDescription.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
