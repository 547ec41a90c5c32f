/*
 * Reads one object from the database in onCreate and shows its image, its detailed HTML
 * description and a media bar; the activity is the bar's delegate and destroys the bar along with
 * itself. Of the delegate callbacks only the download start and end write log lines; the launch
 * notifications do nothing, and the blocked-content question is always answered no.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pelverex.cn.business.Objet;

/**
 * Onglet description d'une fiche : l'image et la description détaillée de l'objet, et la barre
 * multimédia.
 */
public class OngletFicheActivity extends Activity implements MediaBar.MediaBarDelegate {

	private Objet objet;
	private MediaBar mediaBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String idObjet = getIntent().getExtras().getString(FicheActivity.BUNDLE_KEY_ID_OBJET);

		setContentView(R.layout.onglet_fiche);

		BDAccess db = new BDAccess(this);
		db.open();
		objet = db.getObjetByID(idObjet);
		db.close();

		ImageView imgFiche = (ImageView) findViewById(R.id.imgFiche);
		// Without an image the view is removed from the layout rather than left empty.
		if (objet.getImageDrawable() != null) {
			imgFiche.setImageDrawable(objet.getImageDrawable());
		} else {
			imgFiche.setVisibility(View.GONE);
		}
		// A missing description renders as an empty page instead of failing on null.
		String html = objet.getDescriptionDetaillee() == null ? "" : objet.getDescriptionDetaillee();
		((WebView) findViewById(R.id.wvDescription)).loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

		// The bar gets the window's decor view and the object; its delegate is set before its
		// first refresh.
		mediaBar = new MediaBar(this, getWindow().getDecorView(), objet);
		mediaBar.setDelegate(this);
		mediaBar.refresh();
	}

	@Override
	protected void onDestroy() {
		// The bar is destroyed before the activity's own teardown.
		mediaBar.destroy();
		super.onDestroy();
	}

	// ----- MediaBarDelegate

	@Override
	public void mediaBarDidStartDownloadingContent(MediaBar instance, String updateID) {
		Log.d("CN-Fiche", "media download started " + updateID);
	}

	@Override
	public void mediaBarDidFinishDownloadingContent(MediaBar instance, boolean isError) {
		Log.d("CN-Fiche", "media download finished, error=" + isError);
	}

	@Override
	public void mediaBarWillLaunchDiaporama(MediaBar instance) {
	}

	@Override
	public void mediaBarDidLaunchDiaporama(MediaBar instance) {
	}

	@Override
	public void mediaBarWillLaunchAudio(MediaBar instance) {
	}

	@Override
	public void mediaBarDidLaunchAudio(MediaBar instance) {
	}

	@Override
	public void mediaBarWillLaunchVideo(MediaBar instance) {
	}

	@Override
	public void mediaBarDidLaunchVideo(MediaBar instance) {
	}

	@Override
	public void mediaBarWillLaunchJeu(MediaBar instance) {
	}

	@Override
	public void mediaBarDidLaunchJeu(MediaBar instance) {
	}

	@Override
	public void mediaBarWillLaunchOffreSpeciale(MediaBar instance) {
	}

	@Override
	public void mediaBarDidLaunchOffreSpeciale(MediaBar instance) {
	}

	@Override
	public boolean mediaBarShouldIncludeBlockedContent(MediaBar instance) {
		// Answers no for every call.
		return false;
	}
}
