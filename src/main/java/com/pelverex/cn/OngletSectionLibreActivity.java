/*
 * Shows one free-text section of an object as HTML in a WebView placed inside a scroll view.
 * onCreate reads the section and object id from the intent, takes the layout from the section,
 * loads the object, escapes a few characters in the HTML, and loads it through a CNWebViewClient
 * bound to that object. The scroll position is saved on pause and restored on resume, and activity
 * results are passed on to the web client.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.pelverex.cn.business.Objet;
import com.pelverex.cn.business.SectionLibre;

public class OngletSectionLibreActivity extends Activity {
	
	private ScrollView scrollFiche;
	private WebView wvDescription;
	
	private SectionLibre section = null;
	private String idObjet = null;
	private Objet objet = null;
	
	protected int scrollY = 0; 		// La position de scrollage dans l'onglet

	CNWebViewClient wvClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getIntentParameters();
		
		// The layout id comes from the section, so getIntentParameters must run first;
		// getLayoutElements can only find the views after this call.
		setContentView(section.getLayoutId());
		getLayoutElements();
		
		BDAccess db = new BDAccess(this);
		db.open();
		objet = db.getObjetByID(idObjet);
		db.close();
		
		String html = section.getText();
		
		//TODO gérer le fait que WebView ne reconnait pas certains caractères, ces conversions base sont paliatives...
		html = html.replace("%", "%25");
		// '%' was already escaped on the line before, so the '%' signs these replacements add are
		// not escaped a second time; for example "50%#" becomes "50%25%23".
		html = html.replace("#", "%23");
		html = html.replace("\\", "%5C");
		html = html.replace("?", "%3f");
		
		wvClient = new CNWebViewClient(this, objet);
		wvDescription.setWebViewClient(wvClient);

		// loadData takes the content inline rather than from a URL; an XML declaration naming
		// UTF-8 is put in front of the section text.
		wvDescription.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + html, "text/html; charset=utf-8", "utf-8");

    }
	
	private void getIntentParameters()
	{
		Bundle bundle = getIntent().getExtras();
		idObjet = bundle.getString("idObjet");
		
		section = (SectionLibre) bundle.getSerializable("section");
	}
	
	private void getLayoutElements()
	{	
		wvDescription = (WebView) findViewById(R.id.wvDescription);
		scrollFiche = (ScrollView)this.findViewById(R.id.scrollFiche);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved here so onResume can scroll back to the same place when the user returns to this
		// tab.
		scrollY = scrollFiche.getScrollY();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Bricolage : Je remets le scroll de l'utilisateur à la position où il l'avait laissé auparavant. 
		Handler handler = new Handler();
		// Posting runs the scroll later from the main thread's message queue instead of inside
		// onResume itself.
		handler.post(new Runnable() {
			public void run() {
				scrollFiche.scrollTo(0, scrollY);
                
            }
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before onCreate has created wvClient are dropped.
		if(wvClient != null) {

			wvClient.onActivityResult(requestCode, resultCode, data);
		}
	}
}
