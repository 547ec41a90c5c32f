/*
 * Shows a list of place ids and can switch the same ids to a map. The ids come from a rubrique
 * query, from an explicit id list or linked object, or, for date-sorted rubriques, from dated
 * event sections. onCreate reads the intent extras, binds the views and picks a mode from the
 * rubrique's sort order. It then starts a background task that queries the database and pages the
 * ids into the list 25 at a time, while event mode fills fixed date sections in one pass. The
 * activity also observes the UpdateManager: it asks for an update check and an ad, opens a tray
 * when an update exists, and shows download progress once the user accepts. After the new data is
 * integrated it restarts itself with the same extras. The shared state is two id lists: the total
 * list that queries fill, and the shown prefix of it that paging, the adapter and the map read.
 */
package com.pelverex.cn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.pelverex.ad.Publicite;
import com.pelverex.ad.PubliciteController;
import com.pelverex.ad.PubliciteController.PubliciteControllerChange;
import com.pelverex.ad.PubliciteGAD;
import com.pelverex.ad.PubliciteParameters;
import com.pelverex.cn.BDAccess.SQLOrderBy;
import com.pelverex.cn.ListViewWithCancellableScroll.OnSeamlessTouchListener;
import com.pelverex.cn.Rubrique.Tri;
import com.pelverex.cn.UpdateManager.CNEspacePublicite;
import com.pelverex.cn.UpdateManager.CNUpdateCode;
import com.pelverex.cn.UpdateManager.UpdateManagerController;
import com.pelverex.cn.business.Objet;
import com.fenlador.commons.util.DTrigger;
import com.fenlador.commons.util.DTrigger.DTriggerReceiver;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

/**
 * Implements the DTrigger, Observer and UpdateManager callbacks itself, as well as the click,
 * item, editor and focus listeners. Each of these dispatches by comparing the source view or
 * observable by identity.
 */
public class ListesActivity2 extends CNMapActivity implements DTriggerReceiver, Observer,
		UpdateManagerController, OnItemClickListener, OnClickListener, OnEditorActionListener,
		OnFocusChangeListener {
	
	/**
	 * Message that onTriggerMessage sends through the main DTrigger with an object's id, after
	 * FicheActivity reports that object changed.
	 */
	public final static String TRIG_OBJECT_INVALIDATED = DTrigger.MSG(
			ListesActivity2.class, "objectInvalidated");
	
	/**
	 * Extra keys read by getIntentParameters and onCreate. Either idObjets or objetLie puts the
	 * screen in sans-rubrique mode. idProgramme changes both the heading and the object query.
	 */
	public static final String BUNDLE_KEY_TITLE = "title";
	public static final String BUNDLE_KEY_ID_OBJETS = "idObjets";
	public static final String BUNDLE_KEY_OBJET_LIE = "objetLie";
	public static final String BUNDLE_KEY_ID_PROGRAMME = "idProgramme";
	public static final String BUNDLE_KEY_SHOW_MAP = "showMap";
	public static final String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";
	public static final String BUNDLE_KEY_ID_RUBRIQUE = "idRubrique";
	
	// Layout elements
	protected RelativeLayout rootView;
	protected Button btnRetour;
	protected ListViewWithCancellableScroll listView;
	protected ImageButton btnFavoris;
	protected TextView txtTitre;
	
	protected TextView txtCarte;
	protected ImageButton btnCarte;
	protected ImageButton btnSuivantCarte;
	protected TextView txtSuivantCarte;
	protected ImageButton btnAccueil;
	protected FrameLayout frmAvantSuivantCarte;
	protected FrameLayout frmSuivantCarte;
	protected FrameLayout frmAvantCarte;
	protected TextView txtNombreObjetsMapView;
	protected FrameLayout frmNombreObjetsMapView;
	protected FrameLayout frmFavoris;
	
	protected FrameLayout frmRechercher;

	
	/**
	 * Chosen in onCreate from the rubrique's sort order: DATE_ASC gives EVENEMENT (dated sections)
	 * and DATE_DESC gives ARTICLE (newest first). Any other sort, or no rubrique at all, gives
	 * NORMAL.
	 */
	public enum CNModeListe {NORMAL, EVENEMENT, ARTICLE};
	
	/**
	 * Every id the current query matched, in display order; getNbTotal is its size. The shown list
	 * from getIdsObjetList is a prefix of it that addNextObjects grows by nbAffiche per page.
	 */
	protected ArrayList<String> listeIdsObjetsTotal;
	/**
	 * Set from Bundle.getInt, so a missing extra gives 0, which the object query treats as no
	 * rubrique filter. getIntentParameters sets it to a non-null value.
	 */
	protected Integer idRubrique;
	protected Programme programme = null;
	protected BaseAdapter adapter = null;
	protected int nbTotal = 0;
	/**
	 * Controller of the ad now shown. Each ChargerPubliciteTask that finds an ad replaces it, and
	 * update() compares against it to tell ad events from UpdateManager events.
	 */
	protected PubliciteController publiciteController = null;
	protected CNModeListe mode;
	/**
	 * True when the ids come from the intent (idObjets or objetLie) instead of a rubrique query.
	 * It turns off search, favourites, the map-button frame, ad loading and the update check.
	 */
	protected boolean sansRubrique = false;
	/**
	 * Current search text. Null means no search; a non-null value is passed to the list query and
	 * changes the tracking space. onEditorAction sets it and the cancel button clears it.
	 */
	protected String recherche = null;
	protected String objetLie = null;
	protected int nbItems = 0;
	/**
	 * Page size for addNextObjects and for the next-button label. Sans-rubrique mode sets it to
	 * the whole list size, so nothing is paged.
	 */
	protected int nbAffiche = 25;
	protected AnimationSet loadingAnimation = null;
	/**
	 * Lock object for this activity. It is handed to every list adapter and taken by
	 * ChargerPubliciteTask around its ad-database access.
	 */
	protected Object CNUserSynchronizer = new Byte((byte) 123);
	/**
	 * Set in onCreate for a real, non-volatile rubrique, so the prepare methods ask the
	 * UpdateManager to check it. update() clears it on the first check result for this rubrique.
	 */
	protected boolean shouldSearchForUpdate = false;
	/**
	 * True from launchUpdate until the integration notification. While true,
	 * updateManagerShouldDownloadUpdateCodeWithId accepts this rubrique, and check results do not
	 * reopen the tray.
	 */
	protected boolean isDownloadingUpdate = false;
	protected ProgressDialog progressDialog = null;
	/**
	 * Update code of the download started by launchUpdate; together with updatecodeID it is reused
	 * for cancelling and tracking.
	 */
	protected CNUpdateCode upDateCode;
	/**
	 * True during the download phase of the progress dialog. The first progress value of 100 or
	 * more turns it false, after which notifications only move the bar.
	 */
	protected boolean progress;
	
	/**
	 * Footer 'next' button, inflated by setContentListObjets the first time it is needed and
	 * reused afterwards.
	 */
	protected Button btnSuivant = null;
	
	protected FrameLayout frmAvantRecherche = null;
	protected ImageButton btnRechercher = null;
	protected ImageButton btnEffacerRecherche = null;
	
	protected FrameLayout layMasqueGris = null;
	protected FrameLayout layPub = null;

	protected LinearLayout layRechercher = null;
	/**
	 * Search field inside layRechercher. That layout is inflated on its own and added as a list
	 * header, so it scrolls with the rows.
	 */
	protected EditTextWithPreImeEvent txtRechercher = null;
	protected Button btnAnnuler = null;
	
	protected RelativeLayout layCarte = null;
	protected FrameLayout layAvantCarte = null;

	protected RelativeLayout layLoading = null;
	
	/**
	 * Tray offering an update. update() opens it when a check finds one, and its btnUpdate leads
	 * to launchUpdate.
	 */
	protected SlidingTray trayUpdate = null;
	protected TextView txtUpdate = null;
	protected Button btnUpdate = null;
	protected String updatecodeID = "";
	
	private void applyBackgroundDrawableOnView(View view, Drawable drawableBg) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawableBg);
		} else {
			applyBackgroundDrawableOnViewForJellyBean(view, drawableBg);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void applyBackgroundDrawableOnViewForJellyBean(View view, Drawable drawableBg) {
		view.setBackground(drawableBg);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first so trigger messages reach onTriggerMessage; onDestroy removes this
		// listener.
		DTrigger.main().addListener(this);
		
		// Must run before the extras are read below, because for the favourites action it writes
		// the id list, title and back label into the intent's extras.
		getIntentParameters();
		
        Bundle b = getIntent().getExtras();
		String backButtonText = b.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
		boolean showMap = b.getBoolean(BUNDLE_KEY_SHOW_MAP, false);
		
        // Loads the layout and binds the views that every later step of onCreate uses.
        getLayoutElements();
        
        btnRetour.setText(backButtonText);
        
        trayUpdate.setHandlePosition(SlidingTray.Side.BOTTOM);
        
        if(!isSansRubrique()) {
	        // Looks the rubrique up by id in the core's rubrique collection. When that gives null,
	        // a NMAGIK rubrique labelled wrd_nmagik and sorted by DISTANCE is built instead, which
	        // leads to NORMAL mode.
	        Rubrique r = CnCore.getInstance(this).getListeRubriques().get(getIdRubrique().intValue());
	        if(r == null) r = new Rubrique(Integer.toString(Rubrique.ID_RUBRIQUE_NMAGIK),Integer.toString(Rubrique.ID_RUBRIQUE_NMAGIK),ResourceGetter.getString(this, "wrd_nmagik"),null,null,null,false, false,0,0,0,Tri.DISTANCE);
	
	        txtTitre.setText(r.getLibelle());
	        
	        // Example: a rubrique sorted DATE_ASC is shown as event sections, and one sorted
	        // DATE_DESC as articles, newest first.
	        switch (r.getTri()) {
			case DATE_ASC:
				mode = CNModeListe.EVENEMENT;
				break;
			case DATE_DESC:
				mode = CNModeListe.ARTICLE;
				break;
			default:
				mode = CNModeListe.NORMAL;
				break;
			}
        } else {
        	// Lists built from an id list or a linked object have no heading of their own and no
        	// favourites button.
        	txtTitre.setText("");
        	mode = CNModeListe.NORMAL;
        	frmFavoris.setVisibility(View.GONE);
        }
        // Heading precedence: the rubrique label first, then an explicit title extra, then the
        // programme label, each one overriding the one before.
        if(getIntent().getExtras().containsKey(BUNDLE_KEY_TITLE)) {
        	txtTitre.setText(getIntent().getExtras().getString(BUNDLE_KEY_TITLE));
        }
        
        if(getProgramme() != null) {
        	txtTitre.setText(getProgramme().getLibelle());
        }
        
       	txtRechercher.setOnEditorActionListener(this);
       	txtRechercher.setOnFocusChangeListener(this);
       	
       	// The window is panned rather than resized when the keyboard opens.
       	getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
       	
       	// Runs before the IME sees a key. On Back, the field loses focus and the event is marked
       	// handled. The cancel button hides if no search is active, the clear button hides if the
       	// field is empty, and the keyboard closes.
       	txtRechercher.addPreImeListener(
    			new Runnable() {
    				@Override
    				public void run() {
    					if(txtRechercher.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	    					txtRechercher.clearFocus();
	    					
	    					txtRechercher.setPreImeEventHandled(true);
	    					
	    					if(recherche == null)
	    						btnAnnuler.setVisibility(View.GONE);
	    					
	    					if(txtRechercher.getText().toString().equals(""))
	    						btnEffacerRecherche.setVisibility(View.GONE);
	    					
	    					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    					mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);
	    				}
    				}
    			}
    		);
       	
        // The search header is added before the ad header, so the search bar sits at position 0.
        // Position 1 is then the ad header when banners are not sticky, or else the first row.
        if(!isSansRubrique() && mode != CNModeListe.EVENEMENT) {
        	listView.addHeaderView(layRechercher);
        }
        
        // Without sticky banners the ad leaves the fixed layout and becomes a list header. It
        // therefore needs AbsListView layout params, and the list and map are anchored below
        // navBar.
        if(!PubliciteParameters.getInstance(getApplicationContext()).isStickyBannersActivated()) {
        	rootView.removeView(layPub);
        	
        	layPub.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        	
            ((RelativeLayout.LayoutParams) listView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.navBar);
            ((RelativeLayout.LayoutParams) layCarte.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.navBar);
            listView.addHeaderView(layPub);
        }
        
    	// Loads whatever ad is already stored. lancerUpdatePublicite below may fetch a newer one,
    	// and update() then calls this again.
    	chargerPublicite();
    	
    	Rubrique r = CnCore.getInstance(this).getRubriqueById(getIdRubrique());
    	// Example: id 12 with a non-volatile rubrique gives true. Id 0, a sans-rubrique list or a
    	// volatile rubrique gives false.
    	shouldSearchForUpdate = getIdRubrique() != null && getIdRubrique() != 0 && !isSansRubrique() && (r == null || !r.isVolatile());
    	
    	// Event mode uses a tiled background with a transparent cache hint. Other modes use white,
    	// and their rows come either from a database query or straight from the intent ids.
    	switch (mode) {
    	case EVENEMENT:
			applyBackgroundDrawableOnView(rootView, getResources().getDrawable(R.drawable.repeat_background));
			listView.setCacheColorHint(android.R.color.transparent);
			
	        prepareModeListeEvenements();
			break;
		default:
			((RelativeLayout) findViewById(R.id.rootView)).setBackgroundColor(getResources().getColor(android.R.color.white));
			listView.setCacheColorHint(android.R.color.white);
			
			if(!isSansRubrique())
	        	prepareModeListeObjet();
			else
				prepareModeListeObjetSansRubrique();

			break;
		}
        
  		mapView.setBuiltInZoomControls(true);
  		
        btnSuivantCarte.setOnClickListener(this);
        
		// showMap opens the map at once along with its next-page controls; otherwise those
		// controls stay hidden until afficherCarte shows them.
		if(showMap) {
		    afficherCarte();
            frmAvantSuivantCarte.setVisibility(View.VISIBLE);
            frmSuivantCarte.setVisibility(View.VISIBLE);
        } else {
            frmAvantSuivantCarte.setVisibility(View.GONE);
            frmSuivantCarte.setVisibility(View.GONE);
        }
        
        // onDestroy deletes this observer again.
        UpdateManager um = UpdateManager.getInstance(this);
        um.addObserver(this);
        // The ad of this list is downloaded once this screen observes the update manager.
        if(!isSansRubrique()) lancerUpdatePublicite();
        
        // Event lists and sans-rubrique lists hide the search, favourites and map-button frames.
        if(mode == CNModeListe.EVENEMENT || isSansRubrique()) {
        	frmAvantRecherche.setVisibility(View.GONE);
        	frmRechercher.setVisibility(View.GONE);
        	frmFavoris.setVisibility(View.GONE);
        	frmAvantCarte.setVisibility(View.GONE);
        }
        
}
	
	@Override
	public void onDestroy() {
		// Stops observing first. It then releases the loaders of the object adapters: the single
		// adapter, or in sectioned mode the adapter behind each position. Only after that does it
		// leave DTrigger.
		UpdateManager.getInstance(this).deleteObserver(this);
		if(adapter != null && adapter instanceof AsyncObjetListAdapter) {
			((AsyncObjetListAdapter) adapter).destroy();
		} else if(adapter != null && adapter instanceof SectionnedListAdapter) {
			SectionnedListAdapter sla = (SectionnedListAdapter) adapter;
			for (int i = 0; i < sla.getCount(); i++) {
					Adapter la = sla.getAdapter(i);
					if(la instanceof AsyncObjetListAdapter) {
						((AsyncObjetListAdapter) la).destroy();
					}
			}
		}
		DTrigger.main().deleteListener(this);
		super.onDestroy();
	}
	
    protected void getLayoutElements() {
    	// Inflates liste_lieux and binds its views. mapView is an inherited field that
    	// afficherCarte later fills with overlays.
    	setContentView(R.layout.liste_lieux);
    	rootView = (RelativeLayout) findViewById(R.id.rootView);
        mapView = (MapView) findViewById(R.id.mapview);
        txtCarte = (TextView) findViewById(R.id.txtCarte);
        btnCarte = (ImageButton) findViewById(R.id.btnCarte);
        btnFavoris = (ImageButton) findViewById(R.id.btnFavoris);
        btnRetour = (Button) findViewById(R.id.btnRetour);
        btnAccueil = (ImageButton) findViewById(R.id.btnAccueil);
        listView = (ListViewWithCancellableScroll) findViewById(android.R.id.list);
        txtTitre = (TextView) findViewById(R.id.txtTitre);
        frmAvantCarte = (FrameLayout) findViewById(R.id.frmAvantCarte);
        frmAvantSuivantCarte = (FrameLayout) findViewById(R.id.frmAvantSuivantCarte);
        btnSuivantCarte = (ImageButton) findViewById(R.id.btnSuivantCarte);
        frmSuivantCarte = (FrameLayout) findViewById(R.id.frmSuivantCarte);
        txtSuivantCarte = (TextView) findViewById(R.id.txtSuivantCarte);
        btnRechercher = (ImageButton) findViewById(R.id.btnRechercher);
        frmRechercher = (FrameLayout) findViewById(R.id.frmRechercher);
        layCarte = (RelativeLayout) findViewById(R.id.layCarte);
        layAvantCarte = (FrameLayout) findViewById(R.id.layAvantCarte);
        layMasqueGris = (FrameLayout) findViewById(R.id.layMasqueGris);
        frmFavoris = (FrameLayout) findViewById(R.id.frmFavoris);
        trayUpdate = (SlidingTray) findViewById(R.id.trayUpdateInList);
        txtUpdate = (TextView) findViewById(R.id.txtUpdateInList);
        btnUpdate = (Button) findViewById(R.id.btnUpdateInList);
        layPub = (FrameLayout) findViewById(R.id.layPub);
        
        // The 'shown/total' counter is inflated separately and pinned to the bottom-right corner
        // of the map container.
        frmNombreObjetsMapView = (FrameLayout) getLayoutInflater().inflate(R.layout.nombreobjetsmapview, null, false);
        txtNombreObjetsMapView = (TextView) frmNombreObjetsMapView.findViewById(R.id.txtNombreObjetsMapView);
        
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        layCarte.addView(frmNombreObjetsMapView, rllp);
        
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The search bar is not part of liste_lieux; it is inflated alone so that onCreate can add
        // it as a list header. frmAvantRecherche, by contrast, comes from the main layout.
        layRechercher = (LinearLayout) inflater.inflate(R.layout.recherche, null);
        txtRechercher = (EditTextWithPreImeEvent) layRechercher.findViewById(R.id.txtRechercher);
        btnAnnuler = (Button) layRechercher.findViewById(R.id.btnAnnuler);
        btnEffacerRecherche = (ImageButton) layRechercher.findViewById(R.id.btnEffacerRecherche);
        frmAvantRecherche = (FrameLayout) findViewById(R.id.frmAvantRecherche);
    }
    
    protected void getIntentParameters() {
        // The favourites list comes without extras: the user's favourite ids make its id list.
        if(ResourceGetter.getString(this, "intent_action_show_favorites_list").equals(getIntent().getAction())) {
        	db.openDbUser();
        	getIntent().putStringArrayListExtra(BUNDLE_KEY_ID_OBJETS, db.getIdsFavoris());
        	db.closeDbUser();
        	getIntent().putExtra(BUNDLE_KEY_TITLE, wrd.get(this, "wrd_mes_favoris"));
        	getIntent().putExtra(BUNDLE_KEY_BACK_BUTTON_TEXT, wrd.get(this, "wrd_precedent"));
        }
        Bundle b = getIntent().getExtras();
        // getInt gives 0 when the key is absent, as it is for the favourites action.
        setIdRubrique(b.getInt(BUNDLE_KEY_ID_RUBRIQUE));
        
        if(b.containsKey(BUNDLE_KEY_OBJET_LIE)) {
			setObjetLie(b.getString(BUNDLE_KEY_OBJET_LIE));
			setSansRubrique(true);
		}
        
        if(b.containsKey(BUNDLE_KEY_ID_OBJETS)) {
        	setIdsObjetList(b.getStringArrayList(BUNDLE_KEY_ID_OBJETS));
        	setSansRubrique(true);
        }

        // A present but null programme id clears the programme; a non-null id is looked up in the
        // user database.
        if(b.containsKey(BUNDLE_KEY_ID_PROGRAMME)) {
	        String idProgramme = b.getString(BUNDLE_KEY_ID_PROGRAMME);
        	if(idProgramme != null) {
	        	db.openDbUser();
		        setProgramme(db.getProgrammeByID(idProgramme));
	        	db.closeDbUser();
        	} else {
        		setProgramme(null);
        	}
        }
    }
    
    /**
     * Empties the shown and total id lists in place rather than replacing them.
     */
    protected void resetListeObjet() {
    	getIdsObjetList().clear();
    	getIdsObjetListTotal().clear();
    }
    
    /**
     * Fills tmpObjets with the ids for the current rubrique, search and programme. The order is by
     * date descending in ARTICLE mode, by distance when located and no programme is set, and by
     * name otherwise. Without a location the point is (0,0), and isGeolocalised is passed as
     * false.
     */
    protected void queryDataBaseForListeObjet(ArrayList<String> tmpObjets) {
		CnCore c = CnCore.getInstance(this);
		GPSPoint p;
		if(c.isGeolocalised()) {
			p = c.getCurrentLocation();
		} else {
			p = new GPSPoint(0, 0);
		}
       
		SQLOrderBy by = SQLOrderBy.DISTANCE;
		if(mode == CNModeListe.ARTICLE) {
			by = SQLOrderBy.DATE_DESC;
		} else if(c.isGeolocalised() && getProgramme() == null) {
			by = SQLOrderBy.DISTANCE;
		} else {
			by = SQLOrderBy.NAME;
		}
		
        BDAccess db = new BDAccess(this);
        db.open();
        // Id 0 means no rubrique filter: the rubrique argument is null and the configured
        // CNExcludeRubFromNMagik rubrique is passed as an exclusion. The flag before the nulls is
        // true only for id 0 with no programme.
        db.remplirListeIdsObjets(tmpObjets, getIdRubrique() != 0 ? getIdRubrique() : null, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), by, 0, getIdsObjetListTotal(), recherche, getIdRubrique() == 0 && getProgramme() == null, false, null, null, getProgramme(),
        		getIdRubrique() == 0 ? Integer.valueOf(ResourceGetter.getInteger(this, "CNExcludeRubFromNMagik")) : null);
        db.close();
	}

	/**
	 * Runs the object query off the UI thread behind a non-cancelable, indeterminate wait dialog,
	 * then pages the first ids into the list. Both steps skip their work when the activity is
	 * finishing, but the dialog is dismissed either way.
	 */
	protected class PreparerListeObjetTask extends AsyncTask<Void, Void, Void> {
		
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(ListesActivity2.this, "", wrd.get(ListesActivity2.this, "wrd_veuillez_patienter"), true, false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			if(!isFinishing()) {
				queryDataBaseForListeObjet(getIdsObjetListTotal());
			}
		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			
			if(!isFinishing()) {
				// Both lists were cleared before execute, so this fills the first page, for
				// example ids 0 to 24 out of 60.
				addNextObjects();
				setContentListObjets();
				// An open map is rebuilt from the newly shown ids.
				if(layCarte.getVisibility() == View.VISIBLE)
					afficherCarte();
				
				// sélection différée du premier élément situé après l'en-tête
				Handler h = new Handler();
				h.postDelayed(new Runnable(){
				    public void run(){
				    	listView.setSelection(1);
				    }
				}, 60);
			}
		}
	}
	
	/**
	 * Builds the event sections into sla, each added only when non-empty, in this order. In day
	 * offsets from today, where each bound runs from 00:00:00.000 to 23:59:59.999: today is day 0,
	 * starting from the current time; tomorrow is day 1; the five weekday-named sections are days
	 * 2 to 6; "in a week" covers day 7 to the end of day 13; "later" covers day 14 to the end of
	 * day 613. Day sections sort by distance (or by name when not located); the last two sort by
	 * date. An id found in several sections appears once in the total list, at its first section.
	 */
	protected void queryDataBaseForListeEvenement(SectionnedListAdapter sla, AsyncObjetListAdapter olaAuj, AsyncObjetListAdapter olaDem, AsyncObjetListAdapter[] olaSuiv, AsyncObjetListAdapter olaSem, AsyncObjetListAdapter olaTard) {
    	// The ids of all sections are gathered here without duplicates, in section order. They are
    	// copied to both the total and shown lists at the end, so event mode has nothing to page.
    	List<String> tmpIdsObjet = new ArrayList<String>();
    	List<String> alAuj = olaAuj.getListeIdsObjets();
    	List<String> alDem = olaDem.getListeIdsObjets();
    	List<String> alSem = olaSem.getListeIdsObjets();
    	List<String> alTard = olaTard.getListeIdsObjets();

        CnCore c = CnCore.getInstance(this);
        GPSPoint p;
		if(c.isGeolocalised()) {
			p = c.getCurrentLocation();
		} else {
			p = new GPSPoint(0, 0);
		}
        // Uses the inherited db helper, which is opened here and closed after the last section.
        db.open();
	    
	    // comparaison avec la date du jour (aujourd'hui)
	    // comparaison entre 00 00 00 000 jusque 23 59 59 999
        Calendar cal = Calendar.getInstance();
        // cal starts at today 00:00:00.000 and dateFiltreFin is the same day at 23:59:59.999. Each
        // later section moves these bounds by whole days with Calendar.add.
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 00);
    	cal.set(Calendar.MINUTE, 00);
    	cal.set(Calendar.SECOND,00);
    	cal.set(Calendar.MILLISECOND, 000);
	    Date dateFiltreDebut = cal.getTime();
        
	    cal.set(Calendar.HOUR_OF_DAY, 23);
    	cal.set(Calendar.MINUTE, 59);
    	cal.set(Calendar.SECOND,59);
    	cal.set(Calendar.MILLISECOND, 999);

	    Date dateFiltreFin = cal.getTime();
    	
        // Event mode is only chosen from a found rubrique's DATE_ASC sort, so the lookup is
        // expected to succeed here. Its id string is decoded into the Integer filter.
        Rubrique r = CnCore.getInstance(this).getListeRubriques().get(getIdRubrique().intValue());
        Integer idR = Integer.decode(r.getID());

        db.remplirListeIdsEvenements(alAuj, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised() ? SQLOrderBy.DISTANCE : SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
        if(alAuj.size() > 0) {
	        // Only today's adapter is marked with setAujourdhui.
	        olaAuj.setAujourdhui(true);
	        olaAuj.setGeolocalised(c.isGeolocalised());
	        olaAuj.setPeriodeConcernee(new Periode(new Date(), dateFiltreFin));
	        sla.addSection(ResourceGetter.getString(this, "wrd_aujourdhui").toString(), olaAuj);
	        for(String o : alAuj) {
	        	if(!tmpIdsObjet.contains(o))
	        		tmpIdsObjet.add(o);
	        }
        }
    	
    	// comparaison avec la date de demain
	    // comparaison entre 00 00 00 000 jusque 23 59 59 999
        cal.setTime(dateFiltreDebut);
    	// Both bounds advance one day. For example, Monday 00:00 to Monday 23:59:59.999 becomes
    	// Tuesday 00:00 to Tuesday 23:59:59.999.
    	cal.add(Calendar.DATE, 1);
	    dateFiltreDebut = cal.getTime();
    	        
        cal.setTime(dateFiltreFin);
    	cal.add(Calendar.DATE, 1);
	    dateFiltreFin = cal.getTime();
	        
        db.remplirListeIdsEvenements(alDem, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised() ? SQLOrderBy.DISTANCE : SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
        if(alDem.size() > 0) {
	        olaDem.setGeolocalised(c.isGeolocalised());
	        olaDem.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));
	        sla.addSection(ResourceGetter.getString(this, "wrd_demain").toString(), olaDem);
	        for(String o : alDem) {
	        	if(!tmpIdsObjet.contains(o))
	        		tmpIdsObjet.add(o);
	        }
        }

        // Five more single days, each filling olaSuiv[i]. The bounds keep advancing from
        // tomorrow's.
        for(int i = 0; i < 5; i++)
        {
    	
	    	// comparaison avec chacun des cinq jours suivants
		    // comparaison entre 00 00 00 000 jusque 23 59 59 999
	        cal.setTime(dateFiltreDebut);
	    	cal.add(Calendar.DATE, 1);
		    dateFiltreDebut = cal.getTime();
		    
		    // pour en déduire le libellé de la section
	        final DateFormatSymbols symbols = new DateFormatSymbols();
	        final String[] dayNames = symbols.getWeekdays();

	        // nom du jour de la semaine correspondant
		    final String day = dayNames[cal.get(Calendar.DAY_OF_WEEK)];
	    	        
	        cal.setTime(dateFiltreFin);
	    	cal.add(Calendar.DATE, 1);
		    dateFiltreFin = cal.getTime();
		    
		    AsyncObjetListAdapter olaJour = olaSuiv[i];
		    List<String> alJour = olaJour.getListeIdsObjets();
		        
	        db.remplirListeIdsEvenements(alJour, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), c.isGeolocalised() ? SQLOrderBy.DISTANCE : SQLOrderBy.NAME, 0, dateFiltreDebut, dateFiltreFin, null);
	        if(alJour.size() > 0) {
		        olaJour.setGeolocalised(c.isGeolocalised());
		        olaJour.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));
		        Locale l = Locale.getDefault();
		        // The locale's weekday name is shown with a capital first letter and a lower-case
		        // rest; for example 'mercredi' becomes 'Mercredi'.
		        sla.addSection(day.substring(0, 1).toUpperCase(l) + day.substring(1).toLowerCase(l), olaJour);
		        for(String o : alJour) {
		        	if(!tmpIdsObjet.contains(o))
		        		tmpIdsObjet.add(o);
		        }
	        }
        }
	        
    	// comparaison avec la date dans une semaine
	    // comparaison entre 00 00 00 000 jusque 23 59 59 999
        cal.setTime(dateFiltreDebut);
    	// Adding 1 to the start but 7 to the end, both taken from the last weekday's bounds, is
    	// what widens this section to seven days. Unlike the day sections, it sorts by date.
    	cal.add(Calendar.DATE, 1);
	    dateFiltreDebut = cal.getTime();
    	        
        cal.setTime(dateFiltreFin);
    	cal.add(Calendar.DATE, 7);
	    dateFiltreFin = cal.getTime();
	        
        db.remplirListeIdsEvenements(alSem, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), SQLOrderBy.DATE_ASC, 0, dateFiltreDebut, dateFiltreFin, null);
        if(alSem.size() > 0) {
	        olaSem.setGeolocalised(c.isGeolocalised());
	        olaSem.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));
	        sla.addSection(ResourceGetter.getString(this, "wrd_dans_une_semaine").toString(), olaSem);
	        for(String o : alSem) {
	        	if(!tmpIdsObjet.contains(o))
	        		tmpIdsObjet.add(o);
	        }
        }
        
    	// comparaison avec les prochaines date
	    // comparaison entre 00 00 00 000 jusque 23 59 59 999
        cal.setTime(dateFiltreDebut);
    	// Adding 7 to the start and 600 to the end of the week bounds gives a 600-day section,
    	// also sorted by date.
    	cal.add(Calendar.DATE, 7);
	    dateFiltreDebut = cal.getTime();
    	        
        cal.setTime(dateFiltreFin);
    	cal.add(Calendar.DATE, 600);
	    dateFiltreFin = cal.getTime();
	        
        db.remplirListeIdsEvenements(alTard, idR, p.getLatitude(), p.getLongitude(), c.isGeolocalised(), SQLOrderBy.DATE_ASC, 0, dateFiltreDebut, dateFiltreFin, null);
        if(alTard.size() > 0) {
	        olaTard.setGeolocalised(c.isGeolocalised());
	        olaTard.setPeriodeConcernee(new Periode(dateFiltreDebut, dateFiltreFin));
	        sla.addSection(ResourceGetter.getString(this, "wrd_dans_plus_dune_semaine").toString(), olaTard);
	        for(String o : alTard) {
	        	if(!tmpIdsObjet.contains(o))
	        		tmpIdsObjet.add(o);
	        }
        }
        db.close();
        
        // The shared lists are written only after every query has run, and this happens on the
        // worker thread. The adapters given to sla keep their own section lists.
        getIdsObjetListTotal().addAll(tmpIdsObjet);
        getIdsObjetList().addAll(tmpIdsObjet);
	}
	
	/**
	 * Event version of PreparerListeObjetTask. The section adapters are built on the UI thread in
	 * prepareModeListeEvenements and filled here in the background. sla is put on the list only in
	 * onPostExecute, after each non-empty section has been added.
	 */
	protected class PreparerListeEvenementTask extends AsyncTask<Void, Void, Void> {
		
		ProgressDialog pd;

		protected SectionnedListAdapter sla;
    	protected AsyncObjetListAdapter olaAuj;
    	protected AsyncObjetListAdapter olaDem;
    	protected AsyncObjetListAdapter [] olaSuiv;
    	protected AsyncObjetListAdapter olaSem;
    	protected AsyncObjetListAdapter olaTard;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(ListesActivity2.this, "", wrd.get(ListesActivity2.this, "wrd_veuillez_patienter"), true, false);
		}
		
		public PreparerListeEvenementTask (SectionnedListAdapter sla, AsyncObjetListAdapter olaAuj, AsyncObjetListAdapter olaDem, AsyncObjetListAdapter [] olaSuiv, AsyncObjetListAdapter olaSem, AsyncObjetListAdapter olaTard) {
			this.sla = sla;
	    	this.olaAuj = olaAuj;
	    	this.olaDem = olaDem;
	    	this.olaSuiv = olaSuiv;
	    	this.olaSem = olaSem;
	    	this.olaTard = olaTard;
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			if(!isFinishing()) {
				queryDataBaseForListeEvenement(sla, olaAuj, olaDem, olaSuiv, olaSem, olaTard);
			}
		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			
			if(!isFinishing()) {
				setContentListeEvenement(sla);
				
				if(layCarte.getVisibility() == View.VISIBLE)
					afficherCarte();
			}
		}
	}
	
	/**
	 * Appends the next page of the total list to the shown list, starting at the shown list's
	 * current size. Example: total 60, shown 50, nbAffiche 25 gives an endIndex of 75, capped to
	 * 60, so ids 50 to 59 are added. When shown equals total, nothing happens.
	 */
	protected void addNextObjects() {
        int index = getIdsObjetList().size();
        if(getIdsObjetListTotal().size() > index) {
            int endIndex = index + getNbAffiche();
            if(endIndex > getIdsObjetListTotal().size()) {
                endIndex = getIdsObjetListTotal().size();
            }

            for(int i = index; i < endIndex; i++) {
            	getIdsObjetList().add(getIdsObjetListTotal().get(i));
            }
        }
	}
	
	/**
	 * Brings the footer and adapter in line with the two lists after a page was added. Example:
	 * total 60, shown 50 leaves 10, which is fewer than 25, so the button reads
	 * wrd_voir_les_suivants with 10. With 1 left it reads wrd_voir_le_dernier, and with none the
	 * footer is removed.
	 */
	protected void setContentListObjets() {
        if(getNbTotal() > getNbItems()) {
            int nbRestants = getNbTotal() - getNbItems();
            int nbSuivants = nbRestants > getNbAffiche() ? getNbAffiche() : nbRestants;
            if(nbRestants > 0) {
            	if(btnSuivant == null) {
                	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    btnSuivant = (Button) inflater.inflate(R.layout.boutonsuivant, null);
            	}
                // Only one footer is added, even though this runs once per page.
                if(listView.getFooterViewsCount() < 1) listView.addFooterView(btnSuivant);
            }
            if(nbRestants == 1) {
                btnSuivant.setText(wrd.get(this, "wrd_voir_le_dernier"));
            } else {
                btnSuivant.setText(wrd.get(this, "wrd_voir_les_suivants", nbSuivants));
            }
        } else {
        		listView.removeFooterView(btnSuivant);
        }
        
        if(btnSuivant != null) {
        	btnSuivant.setOnClickListener(this);
        }
        
        // The first call builds the object adapter on the shown id list; later calls only notify
        // it after that list has grown.
        if(adapter == null) {
			final AsyncObjetListAdapter ola = new AsyncObjetListAdapter(this, getIdsObjetList(), false, CNUserSynchronizer);
			ola.setGeolocalised(CnCore.getInstance(this).isGeolocalised());
	        adapter = ola;
	        listView.setAdapter(adapter);
        } else {
        	adapter.notifyDataSetChanged();
        }
        
        listView.setOnItemClickListener(this);
	}
	
	/**
	 * Restarts the object list: it clears both lists, queries in the background, and asks for an
	 * update check while the rubrique still needs one. It also runs when a search is entered or
	 * cancelled.
	 */
	protected void prepareModeListeObjet() {
        resetListeObjet();
	    
	    new PreparerListeObjetTask().execute();
        
        if(shouldSearchForUpdate)
        	launchSearchForUpdate();
    }
        
    /**
     * For intent-given ids, this runs synchronously on the UI thread. Both lists become the key
     * order of the map that sortObjectIdsByDistance returns for the user's point, or for (0,0),
     * which also collapses repeated ids. nbAffiche is then set to their count, so every id is
     * shown and no footer stays.
     */
    protected void setContentListeObjetSansRubrique() {
		CnCore c = CnCore.getInstance(this);
		GPSPoint p;
        
		if(c.isGeolocalised()) {
			p = c.getCurrentLocation();
		} else {
			p = new GPSPoint(0, 0);
		}
		
        db.open();
        TreeMap<String, Integer> mapDistances = db.sortObjectIdsByDistance(getIdsObjetList(), p);
        getIdsObjetList().clear();
        getIdsObjetList().addAll(mapDistances.keySet());
        getIdsObjetListTotal().clear();
        getIdsObjetListTotal().addAll(getIdsObjetList());
        db.close();
        
        setNbAffiche(getIdsObjetList().size());
        
        listView.removeFooterView(btnSuivant);
        
        if(adapter == null) {
			final AsyncObjetListAdapter ola = new AsyncObjetListAdapter(this, getIdsObjetList(), false, CNUserSynchronizer);
			ola.setGeolocalised(CnCore.getInstance(this).isGeolocalised());
	        adapter = ola;
	        listView.setAdapter(adapter);
        } else {
        	adapter.notifyDataSetChanged();
        }
        
        listView.setOnItemClickListener(this);
    }

    protected void prepareModeListeObjetSansRubrique() {
    	setContentListeObjetSansRubrique();
    }
    
	/**
	 * Builds one section adapter, four fixed-period object adapters and five weekday adapters,
	 * each on its own empty id list with sla as parent. PreparerListeEvenementTask then fills
	 * them.
	 */
	protected void prepareModeListeEvenements() {
		resetListeObjet();

	    SectionnedListAdapter sla = new SectionnedListAdapter(this, R.layout.header, R.id.txtEntete);

    	ArrayList<String> alAuj = new ArrayList<String>();
    	ArrayList<String> alDem = new ArrayList<String>();
    	ArrayList<String> alSem = new ArrayList<String>();
    	ArrayList<String> alTard = new ArrayList<String>();

        final AsyncObjetListAdapter olaAuj = new AsyncObjetListAdapter(this, alAuj, false, CNUserSynchronizer);
        final AsyncObjetListAdapter olaDem = new AsyncObjetListAdapter(this, alDem, false, CNUserSynchronizer);
        final AsyncObjetListAdapter olaSem = new AsyncObjetListAdapter(this, alSem, false, CNUserSynchronizer);
        final AsyncObjetListAdapter olaTard = new AsyncObjetListAdapter(this, alTard, false, CNUserSynchronizer);
        
        olaAuj.setParentAdapter(sla);
        olaDem.setParentAdapter(sla);
        olaSem.setParentAdapter(sla);
        olaTard.setParentAdapter(sla);
	    
        AsyncObjetListAdapter [] olasSuiv = new AsyncObjetListAdapter[5];
        for(int i = 0; i < 5; i++) {
        	ArrayList<String> alSuiv = new ArrayList<String>();

        	AsyncObjetListAdapter olaSuiv = new AsyncObjetListAdapter(this, alSuiv, false, CNUserSynchronizer);

        	olaSuiv.setParentAdapter(sla);
	        olasSuiv[i] = olaSuiv;
        }

	    new PreparerListeEvenementTask(sla, olaAuj, olaDem, olasSuiv, olaSem, olaTard).execute();

		if(shouldSearchForUpdate)
       		launchSearchForUpdate();

	}
	
	/**
	 * Installs the sectioned adapter as this.adapter, so onItemClick and onDestroy treat the list
	 * as sectioned.
	 */
	protected void setContentListeEvenement(SectionnedListAdapter sla) {
		adapter = sla;
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Closes the tray, then launches a rubrique update process, but only when connected.
	 * isDownloadingUpdate is still false unless launchUpdate set it, so
	 * updateManagerShouldDownloadUpdateCodeWithId answers false for this rubrique.
	 */
	protected void launchSearchForUpdate() {
		Log.d(this.getClass().getSimpleName(), "Launching search for update");
		trayUpdate.close();
		if(ConnectivityWatcher.isConnected(this)) {
			UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.RUBRIQUE, getIdRubrique().toString(), this);
		}
	}
	
	/**
	 * Starts the rubrique download the user picked from the tray, and does nothing when offline.
	 * isDownloadingUpdate is set before the launch, so the download callback answers true. The
	 * dialog starts indeterminate and cancelable, and cancelling it calls cancelUpdate with the
	 * saved code and id.
	 */
	protected void launchUpdate() {
		Log.d(this.getClass().getSimpleName(), "Launching update");
		if (ConnectivityWatcher.isConnected(this)) {
			if(progressDialog == null)
			   progressDialog = new ProgressDialog(this);
			isDownloadingUpdate = true;
			UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.RUBRIQUE, getIdRubrique().toString(), this);
			 upDateCode = CNUpdateCode.RUBRIQUE;
			 progress = true;
			 updatecodeID = getIdRubrique().toString();
			progressDialog.setTitle(wrd.get(ListesActivity2.this,
							"wrd_recherche_en_cours"));
			progressDialog.setCancelable(true);
			progressDialog.setMessage(wrd
					.get(ListesActivity2.this, "wrd_veuillez_patienter"));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					cancelUpdate(upDateCode);
				}
			});
			progressDialog.setMax(100);
			progressDialog.show();
			// Tracks the start of the update under this rubrique's list space.
			CnCore.track(CnTrackingCodes.EVENT_MAJ_DEBUT, String.format(CnTrackingCodes.ESPACE_LISTE_OBJET, updatecodeID), String.format(CnTrackingCodes.ELEMENT_MAJ, UpdateManager.getStringForUpdateCodeWithId(upDateCode, updatecodeID)));
		}
	}
	
	/**
	 * Handles UpdateManager and ad controller notifications. For the manager, the map's
	 * notification type, code and id pick the case: this list's ad space, this rubrique, or
	 * neither, which is ignored. View work is posted through runOnUiThread.
	 */
	public void update(Observable observable, final Object data) {
		if(!isFinishing()) {
			if(observable == UpdateManager.getInstance(this)) {
				final Map<?, ?> map = (Map<?, ?>) data;
				
				// Ad case: the code is ESPACE_PUBLICITE and the id equals this rubrique's
				// LISTE_OBJETS ad space id. Another rubrique's ad space does not match.
				final boolean isPub =
						CNUpdateCode.ESPACE_PUBLICITE.equals(map.get("updateManagerNotificationInfoKeyUpdateCode"))
						&& !isSansRubrique()
						&& UpdateManager.getIdForEspacePublicite(CNEspacePublicite.LISTE_OBJETS, ""+getIdRubrique())
						.equals(map.get("updateManagerNotificationInfoKeyID"));

				final boolean isUpdate =
						CNUpdateCode.RUBRIQUE.equals(map.get("updateManagerNotificationInfoKeyUpdateCode"))
						&& !isSansRubrique()
						&& getIdRubrique().toString().equals(map.get("updateManagerNotificationInfoKeyID"));

				// Any non-null error value counts as an error, while up-to-date must be exactly
				// Boolean.TRUE.
				final boolean isError = (map.get("updateManagerNotificationInfoKeyError") != null);

				final boolean isUpToDate =
						Boolean.TRUE.equals(map.get("updateManagerNotificationInfoKeyIsUpToDate"));
		
				final boolean isIntegrationNotification = "updateManagerIntegrationFinishedNotification".equals(map.get("updateManagerNotificationInfoKeyNotification"));
				final boolean isCheckNotification = "updateManagerCheckFinishedNotification".equals(map.get("updateManagerNotificationInfoKeyNotification"));


				// A successful ad integration reloads the ad on the UI thread; an up-to-date check
				// only logs.
				if(isPub) {
					if(!isError) {
						if(isIntegrationNotification) {
							// mise à jour + publicité effectuée
							runOnUiThread(new Runnable(){
								public void run() {
									chargerPublicite();
								}
							});
							Log.i("CNUpdateManager", "CN : Mise à jour pub liste objets terminée");
						} else if(isCheckNotification) {
							if(isUpToDate) {
								Log.i("CNUpdateManager", "CN : Mise à jour pub liste objets non-necessaire");
							}
						}
					}
				} else if(isUpdate) {
					// The first check result for this rubrique clears shouldSearchForUpdate. The
					// tray opens only when no download is running and the check reports neither
					// up-to-date nor an error.
					if(isCheckNotification) {
						shouldSearchForUpdate = false;
						if(!isDownloadingUpdate) {
							if(isUpToDate || isError)
							{
								Log.d(this.getClass().getSimpleName(), "No update available, error=" + isError);
							}
							else
							{
								Log.d(this.getClass().getSimpleName(), "An update is available");
								final SlidingTray tray = trayUpdate;
								final ListViewWithCancellableScroll lv = listView;
								runOnUiThread(new Runnable() {
									public void run() {
										tray.animateOpen();
										// The first touch on the list closes the tray and removes
										// this one-shot listener.
										lv.setOnTouchListener(new OnSeamlessTouchListener() {
											public void onTouch(ListViewWithCancellableScroll listView, MotionEvent event) {
												tray.close();
												listView.setOnTouchListener((OnSeamlessTouchListener) null);
											}
										});
									}
								});
							}
						}
					}
					
					// End of a download: the dialog captured in pd is dismissed and the flag reset
					// whether or not it failed. On success the activity starts itself again with
					// the same action, category and extras and no transition animations, then
					// finishes, so the list is rebuilt from the new data.
					if(isIntegrationNotification) {
						final ProgressDialog pd = progressDialog;
						runOnUiThread(new Runnable(){
							public void run() {
								pd.dismiss();
							}
						});
						isDownloadingUpdate = false;
						if(isError) {
							// fin de mise à jour annulée ou en erreur
							
							Log.d(this.getClass().getSimpleName(), "Update integration failed");
						} else {
							// maj terminée
							// on recharge l'activity
							
							Log.d(this.getClass().getSimpleName(), "Update integration succeeded, reloading activity");
							runOnUiThread(new Runnable(){
								public void run() {
									Toast.makeText(ListesActivity2.this,
											wrd.get(ListesActivity2.this,
													"wrd_mise_a_jour_terminee"),
											Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(getIntent().getAction());
									intent.addCategory(ResourceGetter.getString(ListesActivity2.this, "intent_filter_app_category"));
									intent.putExtras(getIntent().getExtras());
									startActivity(intent);
									overridePendingTransition(0, 0);
									finish();
									overridePendingTransition(0, 0);
								}
							});	
						}
						CnCore.track(CnTrackingCodes.EVENT_MAJ_COMPLETE, String.format(CnTrackingCodes.ESPACE_LISTE_OBJET, updatecodeID), String.format(CnTrackingCodes.ELEMENT_MAJ, UpdateManager.getStringForUpdateCodeWithId(upDateCode, updatecodeID)));
					} else if(map.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerProgressChangedNotification")) {
						progressDialog.setIndeterminate(false);
						if (((Integer) map
								.get("updateManagerNotificationInfoKeyProgress"))
								.intValue() >= 100) {
							runOnUiThread(new Runnable(){
								public void run() {
									progressDialog.setTitle(wrd
											.get(ListesActivity2.this,
													"wrd_integration_des_donnees"));
									progressDialog.setCancelable(false);
									progress = false;
								}
							});					
						} else if (progress) {
							runOnUiThread(new Runnable(){
								public void run() {
									progressDialog.setTitle(wrd.get(ListesActivity2.this,
											"wrd_telechergement_en_cours"));
									progressDialog
											.setProgress(((Integer) map
													.get("updateManagerNotificationInfoKeyProgress"))
													.intValue());
								}});

						} else {
							runOnUiThread(new Runnable(){
								public void run() {
									progressDialog
										.setProgress(((Integer) map
												.get("updateManagerNotificationInfoKeyProgress"))
												.intValue());
								}
							});
						}
					} else if (map.get(
							"updateManagerNotificationInfoKeyNotification")
							.equals("updateManagerNotificationInfoKeyCancel")) {
						// A cancelled update shows a toast and is tracked with the element code
						// for this list.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										ListesActivity2.this,
										wrd.get(ListesActivity2.this,
												"wrd_mise_a_jour_annule"),
										Toast.LENGTH_SHORT).show();
							}
						});
						CnCore.track(
								CnTrackingCodes.EVENT_MAJ_ANNULE,
								String.format(
										CnTrackingCodes.ELEMENT_LISTE_OBJET,
										updatecodeID),
								String.format(
										CnTrackingCodes.ELEMENT_MAJ,
										UpdateManager
												.getStringForUpdateCodeWithId(
														upDateCode, updatecodeID)));
					}
				}
			} else if(observable == publiciteController) {
				// Ad controller case: tracks a click or a display of the current ad from the
				// current tracking space, and ignores other change values. A PubliciteGAD with an
				// auto id uses the extended element code, with each '-' in that id replaced by
				// '_'.
				String on;
				String from;
				String event = null;
				
				if(publiciteController.getPublicite() instanceof PubliciteGAD && ((PubliciteGAD) publiciteController.getPublicite()).getAutoCaId() != null) {
					on = String.format(CnTrackingCodes.ELEMENT_PUB_PLUS, String.valueOf(publiciteController.getPublicite().getIdPub()), ((PubliciteGAD) publiciteController.getPublicite()).getAutoCaId().replace('-', '_'));
				} else {
					on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
				}
				
				from = getTrackingFrom();
				
				if(data == PubliciteControllerChange.PUBLICITE_CLIQUEE) {
					event = CnTrackingCodes.EVENT_CLIC;
				} else if(data == PubliciteControllerChange.PUBLICITE_AFFICHEE) {
					event = CnTrackingCodes.EVENT_AFFICHE;
				}
				
				if(event != null) {
		    		CnCore.track(event, from, on);
				}
			}
		}
	}
	
	/**
	 * Tells the UpdateManager whether to download. This list's ad space is always accepted, and
	 * this rubrique only while isDownloadingUpdate is true, which launchUpdate sets; anything else
	 * is refused.
	 */
	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(
			CNUpdateCode updateCode, String ID) {
		final boolean isPub =
				CNUpdateCode.ESPACE_PUBLICITE.equals(updateCode)
				&& !isSansRubrique()
				&& UpdateManager.getIdForEspacePublicite(CNEspacePublicite.LISTE_OBJETS, getIdRubrique().toString()).equals(ID);
		
		final boolean isUpdate;
		
		if(isPub) {
			isUpdate = true;
		} else {
			final boolean update =
					CNUpdateCode.RUBRIQUE.equals(updateCode)
					&& !isSansRubrique()
					&& getIdRubrique().toString().equals(ID);
			isUpdate = update ? isDownloadingUpdate : false;
		}
		
		return isUpdate;
	}
	
	/**
	 * Handles clicks on this screen's buttons, comparing the view by identity. btnSuivant is
	 * checked for null first, because it exists only once a footer was needed.
	 */
	public void onClick(View view) {
		
		if(view == btnRetour) {
			finish();
		} else if(view == btnFavoris) {
	        Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_favorites_list"));
	        intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
	        startActivity(intent);
	        overridePendingTransition(R.anim.hold, R.anim.slide_bottom_to_top);
	        CnHomeActivity.trackPageViewActivity(this,"/favoris");
		} else if(view == btnAccueil) {
		    Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
            intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		    CnHomeActivity.trackPageViewActivity(this, "/accueil");
		} else if(btnSuivant != null && view == btnSuivant) {
			// Next page: appends ids, then refreshes the footer and adapter. btnSuivantCarte does
			// the same and also rebuilds the map.
			addNextObjects();
			setContentListObjets();
		} else if(view == btnRechercher) {
			// Focuses the header search field, brings it to the front of the list's children and
			// scrolls to position 0, where it sits, then asks for the keyboard.
			txtRechercher.requestFocus();
			listView.bringChildToFront(layRechercher);
			listView.setSelection(0);
	    	
	    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	mgr.showSoftInput(txtRechercher, InputMethodManager.SHOW_IMPLICIT);
			
		} else if(view == btnCarte) {
			if(layCarte.getVisibility() == View.VISIBLE) {
				afficherListe();
			} else {
				afficherCarte();
			}
		} else if(view == btnAnnuler) {
			// Cancelling an active search reloads the unfiltered list, and the map if it is shown.
			// Without an active search, only the field state is reset.
			if(recherche != null) {
				recherche = null;
				prepareModeListeObjet();
				
				if(layCarte.getVisibility() == View.VISIBLE)
					afficherCarte();
			}
			btnAnnuler.setVisibility(View.GONE);
			btnEffacerRecherche.setVisibility(View.GONE);
			txtRechercher.clearFocus();
			// Selects position 1, the first position after the search bar.
			listView.setSelection(1);
			
			txtRechercher.setText("");
	    	
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);
		} else if(view == btnEffacerRecherche) {
			// Clears the text; focus and the keyboard are requested only when the field did not
			// already have focus.
			txtRechercher.setText("");
			if(!txtRechercher.hasFocus()) {
				txtRechercher.requestFocus();
		    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	mgr.showSoftInput(txtRechercher, InputMethodManager.SHOW_IMPLICIT);

			}
		} else if(view == btnSuivantCarte) {
			addNextObjects();
			setContentListObjets();
			afficherCarte();
		} else if(view == btnUpdate) {
			launchUpdate();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include headers, so their count is subtracted. With the search bar and ad as
        // headers, position 2 is item 0.
        int i = position - listView.getHeaderViewsCount();

        String idObjet = (String) adapter.getItem(i);

        AsyncObjetListAdapter ola = null;
        if(adapter instanceof AsyncObjetListAdapter) {
        	ola = (AsyncObjetListAdapter) adapter;
        } else if(adapter instanceof SectionnedListAdapter) { 
        	SectionnedListAdapter sla = (SectionnedListAdapter) adapter;
        	ola = (AsyncObjetListAdapter) sla.getAdapter(i);
        }
        
        // Nothing opens until the owning adapter has loaded that object. The details screen then
        // gets idObjet, the object's period for sectioned lists, and the linked object id when the
        // list was opened from one.
        if(ola != null && ola.hasLoadedObject(idObjet)) {
            Objet objet = ola.getObject(idObjet);

            Bundle bundle = new Bundle();
            bundle.putString("idObjet", idObjet);
            
            Adapter ad = parent.getAdapter();
            if(ad instanceof SectionnedListAdapter) {
                SectionnedListAdapter sla = (SectionnedListAdapter) parent.getAdapter();
                sla.getAdapter(i);
                bundle.putSerializable("periodeConcernee", ola.calculPeriodeConcernee(idObjet));
            }
            
            if(depuisLien()) {
            	bundle.putString("depuisLien", getObjetLie());
            }
            
            Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
            intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
            intent.putExtras(bundle);

            startActivity(intent);
            
            String from = getTrackingFrom();
            
    		CnCore.track(CnTrackingCodes.EVENT_CLIC, from, String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));

	        // Page-view and event tracking by object label happen only in NORMAL mode, while the
	        // click above is tracked in every mode.
	        if(mode == CNModeListe.NORMAL) {
	    		CnHomeActivity.trackPageViewActivity(this, "/" + objet.getLibelle());
	    		CnHomeActivity.trackEventActivity(this, "Visualiser", "Fiche", objet.getLibelle());
	    	}
        }

	}

	/**
	 * Gaining focus freezes list scrolling, shows the grey mask and the search buttons, and stops
	 * any fling. Losing focus restores scrolling and hides the mask, and leaves the buttons to the
	 * Back or cancel handling.
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		if(view == txtRechercher) {
			if(hasFocus) {
				listView.setScrollEnabled(false);
				layAvantCarte.setVisibility(View.VISIBLE);
				layMasqueGris.setVisibility(View.VISIBLE);
				btnEffacerRecherche.setVisibility(View.VISIBLE);
				btnAnnuler.setVisibility(View.VISIBLE);
				// Without sticky banners the mask is anchored below navBar.
				if(!PubliciteParameters.getInstance(getApplicationContext()).isStickyBannersActivated())
					((RelativeLayout.LayoutParams) layMasqueGris.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.navBar);
				listView.stopScroll();
				
			} else {
				listView.setScrollEnabled(true);
				layAvantCarte.setVisibility(View.GONE);
				layMasqueGris.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Handles only an Enter key-down (IME_NULL with an ACTION_DOWN event) from the search field,
	 * and the trimmed text becomes the search. Example: '  ' trims to '' and acts as the cancel
	 * button, which sets recherche back to null; 'cafe' reloads the list filtered and hides the
	 * keyboard. Every other action returns false.
	 */
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = true;
		if(view == txtRechercher) {
			if(actionId == EditorInfo.IME_NULL  
					&& event !=  null 
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				
				recherche = txtRechercher.getText().toString().trim();
				
				if(recherche.equals("")) {
					onClick(btnAnnuler);
				} else {
	            	prepareModeListeObjet();
	            	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	    	mgr.hideSoftInputFromWindow(txtRechercher.getWindowToken(), 0);
	    	    	txtRechercher.clearFocus();
				}
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled;
	}
       
    /**
     * Hides the map with INVISIBLE, so it keeps its layout, restores the map button and label, and
     * hides the next-page controls.
     */
    protected void afficherListe() {
        layCarte.setVisibility(View.INVISIBLE);
        btnCarte.setImageDrawable(getResources().getDrawable(R.drawable.plan));
		txtCarte.setText(ResourceGetter.getString(this, "wrd_carte"));
        frmSuivantCarte.setVisibility(View.GONE);
        frmAvantSuivantCarte.setVisibility(View.GONE);
    }
       
    /**
     * Refills the inherited objects list for the ids now shown, first replacing a null list with a
     * new one.
     */
    protected void loadObjetsForMap() {
        List<Objet> liste = getObjetsList();
        if(liste == null) liste = new ArrayList<Objet>();
        db.open();
        db.remplirListeObjetsCarteListe(liste, getIdsObjetList());
        db.close();
        setObjetsList(liste);
    }
    
    /**
     * Rebuilds the map from the shown ids. It reloads their objects and positions and replaces the
     * overlays with the user location (when located) and one pin per id. It then zooms and centres
     * on the pins and updates the next-page control and the counter.
     */
    protected void afficherCarte() {

        loadObjetsForMap();
        
        refreshPositions();
        
        // The location overlay is created once, on the first map shown while located, and reused
        // after that.
        if(CnCore.getInstance(this).isGeolocalised() && myLocationOverlay == null) {
        	myLocationOverlay = new FixedMyLocationOverlay(this, mapView);
            myLocationOverlay.enableMyLocation();
        }
        
        mapView.getOverlays().clear();

		// Removes at most one Bubble child, the first one found, before the overlays are rebuilt.
		for(int i = 0; i < mapView.getChildCount(); i++)
		{
			if(mapView.getChildAt(i) instanceof Bubble)
			{
				mapView.removeViewAt(i);
				break;
			}
		}
		
        if(CnCore.getInstance(this).isGeolocalised()) {
	        // Ajout user location
	        mapView.getOverlays().add(myLocationOverlay);
        }
        
        // on ajoute l'overlay des items
        Drawable epingleDefault = getResources().getDrawable(R.drawable.epinglesgris);
        CNItemizedOverlay itemizedoverlay = new CNItemizedOverlay(epingleDefault, this);
        itemizedoverlay.setIdRubrique(getIdRubrique());
        itemizedoverlay.setIdObjetLie(objetLie);
        if(CnCore.getInstance(this).isGeolocalised()) {
        	itemizedoverlay.setUserLocation(CnCore.getInstance(this).getCurrentLocationE6());
        }
        for(int i = 0; i < getIdsObjetList().size(); i++) {
            String id = getIdsObjetList().get(i);
            // Each shown id needs an entry in positionsForIdObjet, which refreshPositions updates
            // above; the item's title carries the id.
            itemizedoverlay.addOverlay(new OverlayItem(positionsForIdObjet.get(id).getGeoPoint(), id, ""));
        }

        // zoom overitems
        int latSpan = itemizedoverlay.getLatSpanE6();
        int lonSpan = itemizedoverlay.getLonSpanE6();
        mapView.getController().zoomToSpan(latSpan, lonSpan);

        // centrage overitems
        mapView.getController().setCenter(itemizedoverlay.getCenter());

        mapView.getOverlays().add(itemizedoverlay);

        layCarte.setVisibility(View.VISIBLE);
        btnCarte.setImageDrawable(getResources().getDrawable(R.drawable.modeliste));
		txtCarte.setText(ResourceGetter.getString(this, "wrd_liste"));

        
        // bouton suivant sur la carte
        if(getNbTotal() <= getNbItems()) {
        	btnSuivantCarte.setEnabled(false);
            txtSuivantCarte.setTextColor(getResources().getColor(android.R.color.darker_gray));

        } else {
            btnSuivantCarte.setEnabled(true);
            txtSuivantCarte.setTextColor(Color.parseColor("#dddddd"));
        }
        frmAvantSuivantCarte.setVisibility(View.VISIBLE);
        frmSuivantCarte.setVisibility(View.VISIBLE);
        
        // Shown over total, for example '25/60'.
        txtNombreObjetsMapView.setText(getNbItems() + "/" + getNbTotal());

        mapView.invalidate();
		
		// on laisse le temps au mapView de se chargé, sinon l'appel à la projection ne fonctionne pas
		final Handler mHandler = new Handler();
        // Polls every 100 ms until the map has a size, then measures the visible span from the
        // projected top-left, top-right and bottom-left corners. If that span is smaller than the
        // map's reported span on either axis, it zooms out one level.
        mHandler.postDelayed(new Runnable() { 
             public void run() { 
            	 if(mapView.getWidth() != 0 && mapView.getHeight() != 0) {
	            	Projection p = mapView.getProjection();
	            	GeoPoint topLeft = p.fromPixels(0,0);
	            	GeoPoint topRight = p.fromPixels(mapView.getWidth(),0);
	            	GeoPoint bottomLeft = p.fromPixels(0,mapView.getHeight());
	            	
	            	final int lat1=topLeft.getLatitudeE6();
	            	final int lat2=bottomLeft.getLatitudeE6();

	            	final int lon1=topRight.getLongitudeE6();
	            	final int lon2=topLeft.getLongitudeE6();
	            	
	                int effectiveLatSpan = lat1 - lat2;
	                int effectiveLonSpan = lon1 - lon2;
	                int desiredLatSpan = mapView.getLatitudeSpan();
	                int desiredLonSpan = mapView.getLongitudeSpan();
	                 
	                if((effectiveLatSpan < desiredLatSpan) || (effectiveLonSpan < desiredLonSpan))
	                    mapView.getController().zoomOut(); // Zoom out once if the span of internal markers is less than the desired view
            	 } else {
            		 mHandler.postDelayed(this, 100);
            	 }
             } 
        }, 100);
        
    }
    
	/**
	 * When a details screen reports an object change, the id in args[0] is re-sent as
	 * TRIG_OBJECT_INVALIDATED and the adapter redraws.
	 */
	public void onTriggerMessage(DTrigger trigger, String message, Object... args) {
		if(FicheActivity.TRIG_OBJECT_CHANGED.equals(message)) {
			final String idObjet = (String) args[0];
			
			DTrigger.main().trigger(TRIG_OBJECT_INVALIDATED, idObjet);
			
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
    
    /**
     * Ads belong to a rubrique, so lists without one load no ad.
     */
    protected void chargerPublicite() {
    	if(!isSansRubrique()) {
    		ChargerPubliciteTask chargerPubliciteTask = new ChargerPubliciteTask(this);
    		chargerPubliciteTask.execute();
    	}
    }
    
    /**
     * Reads the ad for space 'LOBJ-' plus the rubrique id from the ad database in the background.
     * Then, on the UI thread, it either installs that ad or collapses the ad header.
     */
    protected class ChargerPubliciteTask extends AsyncTask<Void, Void, Void> {
    	
    	private Activity ctx = null;
    	private Publicite publicite = null;
    	
    	public ChargerPubliciteTask(Activity ctx) {
    		this.ctx = ctx;
    	}
    	
        @Override
        protected Void doInBackground(Void... urls) {
        	// Locks the ad database path object, then CNUserSynchronizer, and opens and closes the
        	// database helper inside both locks.
        	synchronized(BDAccess.getDbPubPath()) {
                synchronized(CNUserSynchronizer) {
               		BDAccess db = new BDAccess(ctx);
                    db.openDbPub();
                    // Rubrique 12, for example, gives space 'LOBJ-12'; null means no ad is stored.
                    publicite = db.getPublicitePourEspace("LOBJ-"+getIdRubrique());
                    
                    db.closeDbPub();
                }
          	}
        	
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	if(publicite != null) {
        		// The previous controller is hidden and unobserved before it is replaced, so its
        		// events stop reaching update().
        		if(publiciteController != null) {
        			publiciteController.masquerPublicite();
        			publiciteController.deleteObserver(ListesActivity2.this);
        		}
        		
				publiciteController = new PubliciteController(publicite, layPub, ctx);
				publiciteController.setIdRubriqueContext(getIdRubrique());
				
				layPub.setVisibility(View.VISIBLE);
				
				if(!PubliciteParameters.getInstance(ctx).isStickyBannersActivated()) {
					// on ajoute la pub en header du listView, sur toute la hauteur
					AbsListView.LayoutParams params = (AbsListView.LayoutParams) layPub.getLayoutParams();
			    	params.height = LayoutParams.MATCH_PARENT;
			    	layPub.setLayoutParams(params);
					
			    	// Removed and then added again, so the ad is a header only once and comes
			    	// after any other header.
			    	listView.removeHeaderView(layPub);
			    	listView.addHeaderView(layPub);
			    	// The loaded list may already have selected its first row; the ad, now at
			    	// position 1, is brought to the top as that selection meant, or it would stay
			    	// above it, never laid out, and the width below would stay 0.
			    	listView.setSelection(1);
				}
				
				// on attend que le .width soit différent de 0 pour afficher la pub
    	    	if(layPub != null) {
    	    		if(layPub.getWidth() == 0) {
	    	    		final Handler handler = new Handler();
	    	    		handler.postDelayed(new Runnable() {
	    	    			@Override
	    	    			public void run() {
	    	    				if(layPub != null) {
	    	    					if(layPub.getWidth() == 0) {
	    	    						handler.postDelayed(this, 50);
	    	    					} else {
	    	    			    		if(publiciteController != null) {
	    	    			    			// Observed and displayed only once layPub has a width;
	    	    			    			// before that, the runnable re-checks every 50 ms.
	    	    			    			publiciteController.addObserver(ListesActivity2.this);
	    	    			    			publiciteController.afficherPublicite();
	    	    			    		}
	    	    					}
	    	    				}
	    	    			}
	    	    		}, 50);
    	    		} else {
			    		if(publiciteController != null) {
			    			publiciteController.addObserver(ListesActivity2.this);
			    			publiciteController.afficherPublicite();
			    		}
    	    		}
    	    	}
			} else if(!PubliciteParameters.getInstance(ctx).isStickyBannersActivated()) {
				// on edit de la hauteur du header pour que la pub soit pas visible
				try {
					// No ad and no sticky banners: the header shrinks to zero height and is
					// removed. Any exception is logged with its message only.
					AbsListView.LayoutParams params = (AbsListView.LayoutParams) layPub.getLayoutParams();
			    	params.height = 0;
			    	layPub.setLayoutParams(params);
			    	
			    	listView.removeHeaderView(layPub);
				} catch(Exception ex) {
					Log.d("CN-ERR", "err : " + ex.getMessage());
				}

			}
			
        }
    }
    
    /**
     * Asks the UpdateManager to refresh this rubrique's LISTE_OBJETS ad space.
     * updateManagerShouldDownloadUpdateCodeWithId accepts that space, and update() reloads the ad
     * when its integration notification arrives.
     */
    protected void lancerUpdatePublicite() {
        if(!isFinishing()) {
	        UpdateManager um = UpdateManager.getInstance(this);
	        String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.LISTE_OBJETS,""+getIdRubrique());
	        um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.ESPACE_PUBLICITE, pubid, this, false);
        }
    }
    
    /**
     * Builds the tracking space for clicks and ads. A linked object gives its own space, which
     * wins over search; a search gives the search space with its text; otherwise it is the object
     * space. Map or list variants follow layCarte's visibility, and sans-rubrique lists without a
     * link give ''. Example: rubrique 12 in list view with no search gives ESPACE_LISTE_OBJET
     * formatted with '12'.
     */
    public String getTrackingFrom() {
    	String from = null;
    	if(recherche == null && depuisLien() == false) {
            if(isSansRubrique()) {
            	from = "";
            } else {
	    		from = String.format(layCarte.getVisibility() == View.VISIBLE ? CnTrackingCodes.ESPACE_CARTE_OBJET : CnTrackingCodes.ESPACE_LISTE_OBJET, getIdRubrique().toString());
            }
	    }
	    if(recherche != null) {
            if(isSansRubrique()) {
            	from = "";
            } else {
	    		from = String.format(layCarte.getVisibility() == View.VISIBLE ? CnTrackingCodes.ESPACE_CARTE_RECHERCHE : CnTrackingCodes.ESPACE_LISTE_RECHERCHE, getIdRubrique().toString(), recherche);
	    	}
	    } if(depuisLien()) {
	    	from = String.format(layCarte.getVisibility() == View.VISIBLE ? CnTrackingCodes.ESPACE_CARTE_OBJET_LIE : CnTrackingCodes.ESPACE_LISTE_OBJET_LIE, getObjetLie());
	    } else if(from == null) {
	    	// si tout est null, la position n'a pas pu être déterminé, en admettant qu'elle soit sur la liste d'objet par default
	    	from = String.format(CnTrackingCodes.ESPACE_LISTE_OBJET, getIdRubrique().toString());
	    }
    	
		return from;
	}

	protected BaseAdapter getAdapter() {
		return adapter;
	}

	protected void setAdapter(AsyncObjetListAdapter adapter) {
		this.adapter = adapter;
	}

	protected Integer getIdRubrique() {
		return idRubrique;
	}

	protected void setIdRubrique(Integer idRubrique) {
		this.idRubrique = idRubrique;
	}

	protected int getNbAffiche() {
		return nbAffiche;
	}

	protected void setNbAffiche(int nbAffiche) {
		this.nbAffiche = nbAffiche;
	}

	/**
	 * Derived from the total list's size, so paging checks compare list lengths directly.
	 */
	protected int getNbTotal() {
		return getIdsObjetListTotal().size();
	}

	protected int getNbItems() {
		return getIdsObjetList().size();
	}

	protected void setSansRubrique(boolean valeur) {
		sansRubrique = valeur;
	}

	protected boolean isSansRubrique() {
		return sansRubrique;
	}

	protected boolean depuisLien() {
		return objetLie != null;
	}

	protected String getObjetLie() {
		return objetLie;
	}

	protected void setObjetLie(String objetLie) {
		this.objetLie = objetLie;
	}

	/**
	 * Created lazily, so callers never get null.
	 */
	protected ArrayList<String> getIdsObjetListTotal() {
    	if(listeIdsObjetsTotal == null)
    		listeIdsObjetsTotal = new ArrayList<String>();
		return listeIdsObjetsTotal;
	}

	protected void setIdsObjetListTotal(ArrayList<String> l) {
		listeIdsObjetsTotal = l;
	}

	protected Programme getProgramme() {
		return programme;
	}

	protected void setProgramme(Programme programme) {
		this.programme = programme;
	}
	
	/**
	 * Cancels with the code passed in and the id that launchUpdate saved.
	 */
	public void cancelUpdate(CNUpdateCode updateCode) {
		UpdateManager.getInstance(this).cancelUpdateWithUpdateCodeAndIdOnContext(updateCode, updatecodeID);
	}
}
