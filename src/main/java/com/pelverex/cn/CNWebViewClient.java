/*
 * Intercepts every link clicked in a WebView showing a section of an object's fiche, and
 * dispatches on the URI scheme. tel and mailto go to CNExternalActionLauncher, http and https go
 * to a browser, and anything else is read as an in-app link of object ids. For such links,
 * ouvrirObjets keeps only the ids found in the database and opens either one fiche or a list,
 * marking the current object as the origin. The object given at construction supplies the id for
 * every tracking call and for the origin extras.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelverex.cn.business.Objet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ouvre les liens d'une section libre : liens de l'application vers des fiches
 * (ex : capt://application/list_objets/LIEU-0000000001,EVMT-0000000002), tel:, mailto: et web.
 */
public class CNWebViewClient extends WebViewClient {

	private Activity activity;
	private Objet objet;

	public CNWebViewClient(Activity activity, Objet objet) {
		this.activity = activity;
		this.objet = objet;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// A URI without a scheme yields an empty string and so falls through to ouvrirObjets.
		// Lower-casing makes "TEL:" or "HTTP:" match as well.
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		CNExternalActionLauncher launcher = new CNExternalActionLauncher(activity, objet.getId());
		if ("tel".equals(scheme)) {
			launcher.tel(uri.getSchemeSpecificPart(), objet);
		} else if ("mailto".equals(scheme)) {
			launcher.email(uri.getSchemeSpecificPart(), objet);
		} else if ("http".equals(scheme) || "https".equals(scheme)) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_FICHE, objet.getId()), url);
			} catch (ActivityNotFoundException e) {
				Log.e("CNWebViewClient", "No browser for " + url, e);
			}
		} else {
			ouvrirObjets(uri);
		}
		// Always true, so the WebView itself never loads the clicked URL, whichever branch ran.
		return true;
	}

	/**
	 * Lien de l'application : une fiche pour un seul objet existant, la liste pour plusieurs.
	 */
	private void ouvrirObjets(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) {
			return;
		}
		List<String> ids = Arrays.asList(TextUtils.split(segments.get(1), ","));
		ArrayList<String> existants = new ArrayList<String>();
		BDAccess db = new BDAccess(activity);
		db.open();
		// Ids missing from the database are dropped, so a link to unknown objects opens nothing.
		for (String id : ids) {
			if (db.existeObjet(id)) {
				existants.add(id);
			}
		}
		db.close();
		if (existants.size() == 0) {
			return;
		}
		Bundle bundle = new Bundle();
		Intent intent;
		// Exactly one id opens its fiche directly, with the current object as the link origin. Two
		// or more open the list screen with a back button label and the current object as the
		// linked object.
		if (existants.size() == 1) {
			bundle.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, existants.get(0));
			bundle.putString(FicheActivity.BUNDLE_KEY_DEPUIS_LIEN, objet.getId());
			intent = new Intent(ResourceGetter.getString(activity, "intent_action_show_object_details"));
		} else {
			bundle.putStringArrayList("idObjets", existants);
			bundle.putString("backButtonText", wrd.get(activity, "wrd_precedent"));
			bundle.putString("objetLie", objet.getId());
			intent = new Intent(ResourceGetter.getString(activity, "intent_action_show_object_list"));
		}
		intent.addCategory(ResourceGetter.getString(activity, "intent_filter_app_category"));
		intent.putExtras(bundle);
		activity.startActivity(intent);
		// Only the first existing id is tracked, even when a list is opened.
		CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_FICHE, objet.getId()), String.format(CnTrackingCodes.ELEMENT_OBJET, existants.get(0)));
	}

	/**
	 * Résultat d'une activité lancée depuis un lien : rien à reprendre, il est seulement noté.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CNWebViewClient", "onActivityResult " + requestCode + " " + resultCode);
	}
}
