/*
 * Shows the detail page of one object as a tabbed screen, with call, e-mail, favourite,
 * step-navigation and update controls around the tabs. onCreate reads the object id and options
 * from the launching Intent or a link URI, then loads the object and its favourite state from
 * BDAccess. It greys out the phone and e-mail controls when no app can handle them or the value is
 * blank, and picks which section tabs to build from the object's content. Each tab is a child
 * Intent whose extras carry the object id, step data and section. The activity also observes
 * UpdateManager for the object's FICHE update: a background check enables the update button, and a
 * user-started download shows a progress dialog and reloads the page once integration succeeds.
 * The doNotTrack flag, set by the phone, e-mail and update buttons or by a broadcast, suppresses
 * the display and tab-change tracking events until the next onStart resets it.
 */
package com.pelverex.cn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.cn.business.Etape;
import com.pelverex.cn.business.Lieu;
import com.pelverex.cn.business.Objet;
import com.pelverex.cn.business.Section;
import com.pelverex.cn.business.SectionCarte;
import com.pelverex.cn.business.SectionEtape;
import com.pelverex.cn.business.SectionFiche;
import com.pelverex.cn.business.SectionLibre;
import com.pelverex.cn.business.SectionPratique;
import com.pelverex.cn.business.SectionProche;
import com.pelverex.cn.business.Visite;
import com.fenlador.commons.util.DTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Fiche d'un point
 *
 */
public class FicheActivity extends CnTabActivity 
implements UpdateManager.UpdateManagerController, Observer, DialogInterface.OnClickListener, TabHost.OnTabChangeListener {
	
	/** BUNDLE_KEY : id_objet */
	public static final String BUNDLE_KEY_ID_OBJET = "idObjet";
	/** BUNDLE_KEY : indique si on a validé l'étape - pour afficher la confirmation */
	public static final String BUNDLE_KEY_STEP_HAS_BEEN_VALIDATED = "stepHasBeenValidated";

	
	/** BUNDLE_KEY : section */
	public static final String BUNDLE_KEY_SECTION = "section";
	/** BUNDLE_KEY : périodeConcernée */
	public static final String BUNDLE_KEY_PERIODE_CONCERNEE = "periodeConcernee";
	/** BUNDLE_KEY : isEtape */
	public static final String BUNDLE_KEY_IS_ETAPE = "isEtape";
	/** BUNDLE_KEY : idVisite */
	public static final String BUNDLE_KEY_ID_VISITE = "idVisite";
	/** BUNDLE_KEY : numéro d'étape à afficher */
	public static final String BUNDLE_KEY_NUMERO_ETAPE = "numeroEtape";
	/** BUNDLE_KEY : depuisLien */
	// Indique si on est arrivé là en cliquant sur un lien (pointeur), et non sur la liste d'objets.
	public static final String BUNDLE_KEY_DEPUIS_LIEN = "depuisLien";
	/** BUNDLE_KEY : doNotTrack */
	public static final String BUNDLE_KEY_DO_NOT_TRACK = "doNotTrack";
	
	/** BUNDLE_KEY : no DO_NOT_TRACK */
	public static final String INTENT_FILTER_ACTION_DO_NOT_TRACK = "doNotTrack";

	/** Trigger changement d'objet */
	public static final String TRIG_OBJECT_CHANGED = DTrigger.MSG(FicheActivity.class, "objectChanged");
	
	/** index pour onglet placé en premier */
	public static final int STATE_ONGLET_FIRST = 0;
	/** index pour onglet placé au milieu */
	public static final int STATE_ONGLET_MIDDLE = 1;
	/** index pour onglet placé en dernier */
	public static final int STATE_ONGLET_LAST = 2;
	/** index pour onglet placé unique --> dernier et premier */
	public static final int STATE_ONGLET_SINGLE = 3;
	
    
    // - des TABS ----------------
	/** tag onglet fiche */
	private static final String TAG_ONGLET_FICHE = "OF";
	/** tag onglet étapes */
	private static final String TAG_ONGLET_ETAPES = "OE";
	/** tag onglet carte */
	private static final String TAG_ONGLET_CARTE = "OC";
	/** tag onglet pratique */
	private static final String TAG_ONGLET_PRATIQUE = "OPRA";
	/** tag onglet proche */
	private static final String TAG_ONGLET_PROCHE = "OPRO";
	/** tag onglet section libre */
	private static final String TAG_ONGLET_LIBRE = "OL";
	
	/**
	 * Tab descriptors keyed by tag, filled while the tabs are built; onTabChanged reads it to get
	 * the title of the free section for tracking. Two tabs with the same tag keep only the later
	 * one here.
	 */
	private HashMap<String, TabActionTagWording> allTabs = new HashMap<>();
	
	
	// - Autres ------------------
	private BDAccess 			db;
	
	/**
	 * Null when the inflated layout has no update button; every use of btnUpdate and txtUpdate
	 * checks for that first.
	 */
	private ImageButton 		btnUpdate   = null;
	private TextView    		txtUpdate   = null;
	protected ProgressDialog 	progressDialog = null;
	/**
	 * True from launchUpdate until a progress notification reaches 100, while the dialog still
	 * shows download progress; it then switches to the integration stage.
	 */
	private boolean 			progress;
	/**
	 * Id compared with incoming UpdateManager notifications in notificationConcernsInstance; set
	 * to the object id in onStart and again in launchUpdate.
	 */
	private String 				updateID;
	/**
	 * When true, onStart skips the display event and onTabChanged skips tab events; onStart then
	 * clears it, so it silences at most one return to the page.
	 */
	private boolean             doNotTrack = false;
	

	// true si la mise à jour qui vient d'être lancée a été initiée par l'utilisateur et que l'écran qui suit correspond à l'écran principal lié à l'update.
	private boolean isDownloadingUpdate = false;
	protected String	idObjet;
	protected Objet  	objet;
	private boolean 			  favoris;
	private Periode 			  periodeConcernee;
	/**
	 * Both start true in onCreate and are cleared when no app handles the Intent or the value is
	 * blank after trimming; they drive the enabled state of the phone and e-mail buttons.
	 */
	private boolean               telOK;
	private boolean               emailOK;
	private boolean 			  etape;
	private int     			  idVisite;
	private boolean               depuisLien;
	private String                objetLie = null; // Objet qui fait que l'on se retrouve ici.
	
	/**
	 * Built by AddContactTask after a successful insert; it opens the new contact for editing when
	 * the user picks the positive button of adContact.
	 */
	private Intent contactIntent;
	private Intent callIntent;
	private Intent mailIntent;
    
	/**
	 * The dialog onClick(DialogInterface, int) compares against these by identity to tell the
	 * phone-choice dialog from the contact-added dialog.
	 */
	private AlertDialog adTel;
	private AlertDialog adContact;
	
	private TextView txtTitreFiche;
	private Button btnRetour;
	private ImageButton btnAccueil;
	private ImageButton btnTel;
	private TextView txtTelephone;
	private ImageButton btnEmail;
	private TextView txtEmail;
	private TextView txtAjoutSupprFavoris;
	private ImageButton btnAjoutSupprFavoris;
	private ProgressBar pbFavoris;
	private Button btnEtapeSuivante;
	private TextView txtEtapeCourante;
	private Button btnEtapePrecedente;
	private RelativeLayout layEvenementsLies;
	private TextView txtNombreEvenementsLies;
	private ImageButton btnEvenementsLies;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Ids of events linked to a LIEU object, filled in onCreate only when at least one is found;
	 * the related-events strip is shown only in that case.
	 */
	private ArrayList<String> idsEvenementsLies = null;
	
	// Navigation entre étapes :
	private String idEtapeSuivante;  // Id de l'étape suivante
	private String idEtapePrecedente; // Id de l'étape précédente

	/**
	 * Zero-based index of the current step in its visit, passed to every tab; initValeursEtape
	 * replaces it with the position found in the visit's step list.
	 */
	protected int numeroEtape = -1;
	

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate, so the receiver and the UpdateManager
		// singleton stop holding this activity after it is destroyed.
		unregisterReceiver(broadcastReceiver);
		UpdateManager.getInstance(this).deleteObserver(this);	
		super.onDestroy();
	}
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CN-Fiche-Load", "start");
		// Registered before anything else so a do-not-track broadcast sent while the page loads
		// still updates the flag.
		broadcastReceiver = new FicheBroadcastReceiver();
		registerReceiver(broadcastReceiver, new IntentFilter(INTENT_FILTER_ACTION_DO_NOT_TRACK));
		
		/** Récupération des paramètres de l'Intent */
		this.getIntentParameters();
		
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// The layout must be set before getLayoutElements looks up its views; those views are used
		// unchecked further down.
		this.setContentView(ResourceGetter.getLayoutResourceId(this, "fiche"));
		this.getLayoutElements(); 
		// Registers for update notifications early; update() filters them by object id, so
		// notifications for other objects are ignored.
		UpdateManager um = UpdateManager.getInstance(this);
		um.addObserver(this);
				
		// Test si l'objet existe en favori.
		this.db = new BDAccess(this);
		// Both the content database and the user database are opened: the object comes from the
		// first and the favourite state from the second. They are closed again before any UI work.
		db.open();
		db.openDbUser();
		this.setObjet(db.getObjetByID(this.getIdObjet()));
		this.setFavoris(db.existeFavoris(this.getIdObjet()));
		boolean existsDiapo = db.existsDiapoForObjet(getObjet());
		Objet o = this.getObjet();
		CnCore core = CnCore.getInstance(this);
		// For a visit, the distance is computed from the current position only when the device is
		// geolocalised; otherwise null is passed.
		if (o.getType() == Objet.Type.VISITE) {
			db.setPositionDistanceVisite((Visite)o, core.isGeolocalised() ? core.getCurrentLocation() : null);
		}
		db.closeDbUser();
		db.close();
		
		// Test si l'objet possède un email valide et un téléphone valide.
		this.setEmailOK(true); this.setTelOK(true);
		
		
		// Asks the package manager whether any activity can handle a call to the object's number.
		// If none can, the phone label reads unavailable and the button icon is darkened.
		PackageManager pm = getPackageManager();
		callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:"+o.getTel()));
  	    List<ResolveInfo> activities = pm.queryIntentActivities(callIntent, 0);
		if (activities.size() == 0) {
			this.setTelOK(false);
			this.txtTelephone.setText(ResourceGetter.getString(this, "wrd_indisponible"));
			this.txtTelephone.setTextColor(getResources().getColor(android.R.color.darker_gray));
			btnTel.setColorFilter(Color.argb(150, 0, 0, 0), android.graphics.PorterDuff.Mode.SRC_ATOP);
		}
		

		// The same Intent is stored in mailIntent and tested below for a matching activity.
		mailIntent = new Intent(Intent.ACTION_SENDTO);

		String uriText = String.format("mailto:%1$s?subject=%2$s&body=%3$s", this.getObjet().getEmail(), 
				Uri.encode(wrd.get(this, "wrd_sujet_email_demande", o.getLibelle())),
				Uri.encode(wrd.get(this, "wrd_contenu_email_demande", ResourceGetter.getString(this, "app_name"))));
		
        // The subject and body are encoded whole; spaces left in the address are encoded as %20
        // before parsing.
        Uri uri = Uri.parse(uriText.replace(" ", "%20"));
        mailIntent.setData(uri);

        
        // In order to verify if there is at least one activity that can receive the intent: (call package manager)
  	    activities = pm.queryIntentActivities(mailIntent, 0);
		// With no e-mail app, the e-mail label reads unavailable; the darkening happens further
		// down with the blank-value check.
		if (activities.size() == 0) {
			this.setEmailOK(false);

			this.txtEmail.setText(ResourceGetter.getString(this, "wrd_indisponible"));
		}
		
		// The blank test runs only while the flag is still true, so an unavailable app is never
		// turned back into a usable button. For example, a number of "  " trims to length 0 and
		// disables the button.
		if (isTelOK()) {
			this.setTelOK(o.getTel().trim().length() > 0);
		}
		if (isEmailOK()) {
			this.setEmailOK(o.getEmail().trim().length() > 0);
		}

		
		
		// Grey values apply to any disabled control, whether the cause was a missing app or an
		// empty value.
		if (isTelOK() == false) {
			btnTel.setColorFilter(Color.argb(150, 0, 0, 0), android.graphics.PorterDuff.Mode.SRC_ATOP);
			this.txtTelephone.setTextColor(0xFF777777);
		}
		if (isEmailOK() == false) {
			btnEmail.setColorFilter(Color.argb(150, 0, 0, 0), android.graphics.PorterDuff.Mode.SRC_ATOP);
			this.txtEmail.setTextColor(0xFF777777);
		}
		// A step page hides the favourite controls and titles itself with the step label from the
		// database instead of the object label.
		if (this.isEtape()) {
			((View)btnAjoutSupprFavoris.getParent()).setVisibility(View.GONE);
			this.txtAjoutSupprFavoris.setVisibility(View.GONE);
			db.open();
			txtTitreFiche.setText(db.getLibelleObjetFromId(getIdObjet(), BDAccess.GET_LIBELLE_TYPE_OBJET_ETAPE));
			db.close();
			// Previous/next navigation needs the visit's step list; a step opened from a link has
			// no ordered context, so the whole navigation row is hidden.
			if (this.isDepuisLien() == false) {
				initValeursEtape();
			} else {
				btnEtapePrecedente.setVisibility(View.GONE);
				txtEtapeCourante.setVisibility(View.GONE);
				btnEtapeSuivante.setVisibility(View.GONE);
			}
		} else {
			txtTitreFiche.setText(o.getLibelle());
			btnEtapePrecedente.setVisibility(View.GONE);
			txtEtapeCourante.setVisibility(View.GONE);
			btnEtapeSuivante.setVisibility(View.GONE);
		}
		
		// Gère l'activation et la désactivation des boutons Tel et E-Mail.
        btnTel.setEnabled(this.isTelOK());
		btnEmail.setEnabled(this.isEmailOK());
		
		// The icon shows the action the button will perform: remove when the object is already a
		// favourite, add otherwise.
		if (this.isFavoris()) {
			btnAjoutSupprFavoris.setImageDrawable(getResources().getDrawable(R.drawable.ico_supp_favoris));
		} else {
			btnAjoutSupprFavoris.setImageDrawable(getResources().getDrawable(R.drawable.ico_ajout_favoris));
		}
		
		// Only a LIEU reached from the object list looks up its linked events; when opened through
		// a link the strip keeps its layout default.
		if (o.getType() == Objet.Type.LIEU && this.isDepuisLien() == false) {
			ArrayList<Objet> evenementsLies = new ArrayList<Objet>();
			CnCore c = CnCore.getInstance(this);
			GPSPoint p;
			// Without a position, a (0, 0) point is passed together with a not-geolocalised flag,
			// and the results are ordered by name instead of distance.
			if (c.isGeolocalised()) {
				p = CnCore.getInstance(this).getCurrentLocation();
			} else {
				p = new GPSPoint(0, 0);
			}
			db.open();
			
			db.remplirListeEvenements(evenementsLies, null, 
					p.getLatitude(), p.getLongitude(), c
					.isGeolocalised(), c.isGeolocalised() ? BDAccess.SQLOrderBy.DISTANCE : BDAccess.SQLOrderBy.NAME, 
							0, null, null, getIdObjet());
			db.close();
			int nombreEvenementsLies = evenementsLies.size();
			// For example, three linked events show "3" on the strip and keep their three ids for
			// evenementsLies; zero hides the strip.
			if (nombreEvenementsLies > 0) {
				idsEvenementsLies  = new ArrayList<String>();
				for (Objet objet: evenementsLies) {
					idsEvenementsLies.add(objet.getId());
				}
				
				txtNombreEvenementsLies.setText("" + nombreEvenementsLies);
				layEvenementsLies.setVisibility(View.VISIBLE);
			} else {
				layEvenementsLies.setVisibility(View.GONE);
			}	
		}
		
		btnAjoutSupprFavoris.requestLayout();


		// An object counts as not placed on the map only when both coordinates are exactly 0; in
		// that case no map or nearby tab is added.
		boolean nonLocalized = (o.getLatitude() == 0 && o.getLongitude() == 0);
		
		// Création des onglets 
        final TabHost tabHost = getTabHost();
		
		
        // Ordered tab descriptors; their position decides the first/middle/last/single layout
        // given to each tab below.
        ArrayList<TabActionTagWording> listTabs = new ArrayList<TabActionTagWording>();
        
		// When the object does not supply its own section order, the tabs are chosen from its
		// content: diaporama, plain-text description, practical information and coordinates.
		if (o.isSectionsOverrideOngletsAuto() == false) {
			// <P>&nbsp; </P>
			String stripped = DataFormater.stripTags(getObjet().getDescriptionDetaillee(), "").replace("&nbsp;", " ").trim();
			
			// Présence d'informations pratiques
			boolean existePratique = DataFormater.stripTags(getObjet().getInformations(), "").replace("&nbsp;", " ").trim().length() > 0;
			// Set once a free section has been added in place of the practical tab, so that the
			// free section is not added a second time below.
			boolean slAdded = false;
	        // With no diaporama and an empty description, a placed object without practical
	        // information gets a single light map tab. Otherwise the first tab is a replacing free
	        // section if one exists, or the practical tab, followed by the map when the object is
	        // placed.
	        if (existsDiapo == false && stripped.length() == 0) {
	        	if (nonLocalized == false && existePratique == false) {
	        		SectionCarte sc = new SectionCarte(this);
	        		sc.setLight(true);
	        		listTabs.add(new TabActionTagWording(sc, TAG_ONGLET_FICHE, "intent_action_show_onglet_cartelight"));
	        	} else {
	        		SectionLibre sl = getSectionLibre(true);
	        		if (sl == null) {
		        		listTabs.add(new TabActionTagWording(new SectionPratique(this), TAG_ONGLET_FICHE, "intent_action_show_onglet_pratique"));
	        		} else {
	        			listTabs.add(new TabActionTagWording(sl, TAG_ONGLET_LIBRE, "intent_action_show_onglet_section_libre"));
	        			slAdded = true;
	        		}
		        	if (nonLocalized == false) {
		        		listTabs.add(new TabActionTagWording(new SectionCarte(this), TAG_ONGLET_CARTE, "intent_action_show_onglet_carte"));
		        	}	        		
	        	}
	        } else if (stripped.length() == 0 && nonLocalized == false && existePratique == false) {
        		// Reached when a diaporama exists but the text is empty and there is no practical
        		// information: the same single light map as above, tagged as the main tab.
        		SectionCarte sc = new SectionCarte(this);
        		sc.setLight(true);
        		listTabs.add(new TabActionTagWording(sc, TAG_ONGLET_FICHE, "intent_action_show_onglet_cartelight"));
	        } else {
	        	// Main case: the description tab first, then the map when placed. For example, a
	        	// placed object with both description and practical text gets Fiche, Carte and
	        	// then Pratique, or the replacing free section in place of Pratique.
	        	listTabs.add(new TabActionTagWording(new SectionFiche(this), TAG_ONGLET_FICHE, "intent_action_show_onglet_fiche"));
	        	if (nonLocalized == false) {
	        		listTabs.add(new TabActionTagWording(new SectionCarte(this), TAG_ONGLET_CARTE, "intent_action_show_onglet_carte"));
	        	}
	        	// The practical tab needs both practical text and a non-empty description; with a
	        	// diaporama but no description, practical information gets no tab here.
	        	if (existePratique && stripped.length() > 0) {
	        		SectionLibre sl = getSectionLibre(true);
	        		if (sl == null) {
		        		listTabs.add(new TabActionTagWording(new SectionPratique(this), TAG_ONGLET_PRATIQUE, "intent_action_show_onglet_pratique"));
	        		} else {
	        			listTabs.add(new TabActionTagWording(sl, TAG_ONGLET_LIBRE, "intent_action_show_onglet_section_libre"));
	        			slAdded = true;
	        		}
	        	}
	        } 
	        
	        // Any free section not used to replace the practical tab is appended;
	        // getSectionLibre(false) takes the last free section of any kind.
	        if (!slAdded) {
	        	SectionLibre sl = getSectionLibre(false);
	        	if (sl != null) {
	        		listTabs.add(new TabActionTagWording(sl, TAG_ONGLET_LIBRE, "intent_action_show_onglet_section_libre"));
	        	}
	        }
	        	
	        
	        
	        // A visit always ends with its steps tab. Other objects get the nearby tab only when
	        // placed and not opened through a link.
	        if (o.getType() != Objet.Type.VISITE) {          
	        	if (nonLocalized == false && this.isDepuisLien() == false) {
	        		listTabs.add(new TabActionTagWording(new SectionProche(this), TAG_ONGLET_PROCHE, "intent_action_show_onglet_proche"));
	        	}
	        } else {
	            listTabs.add(new TabActionTagWording(new SectionEtape(this), TAG_ONGLET_ETAPES, "intent_action_show_onglet_etapes"));
	        }
		} else {
			// The object's own sections, in their order, each as the tab its type gets above.
			for (Section s : o.getSections()) {
				// A section of any other type gets no tab.
				if (s instanceof SectionFiche) listTabs.add(new TabActionTagWording(s, TAG_ONGLET_FICHE, "intent_action_show_onglet_fiche"));
				else if (s instanceof SectionCarte) listTabs.add(new TabActionTagWording(s, TAG_ONGLET_CARTE, "intent_action_show_onglet_carte"));
				else if (s instanceof SectionPratique) listTabs.add(new TabActionTagWording(s, TAG_ONGLET_PRATIQUE, "intent_action_show_onglet_pratique"));
				else if (s instanceof SectionProche) listTabs.add(new TabActionTagWording(s, TAG_ONGLET_PROCHE, "intent_action_show_onglet_proche"));
				else if (s instanceof SectionEtape) listTabs.add(new TabActionTagWording(s, TAG_ONGLET_ETAPES, "intent_action_show_onglet_etapes"));
				else if (s instanceof SectionLibre) listTabs.add(new TabActionTagWording(s, TAG_ONGLET_LIBRE, "intent_action_show_onglet_section_libre"));
			}
		}
        
        int stateOnglet;
        TabActionTagWording tab;
        // Layout state by position: one tab is SINGLE; with three, the states are FIRST, MIDDLE,
        // LAST; with two, FIRST then LAST.
        for(int index = 0; index < listTabs.size(); index++) {
        	tab = listTabs.get(index);
        	if(listTabs.size() == 1) {
        		stateOnglet = STATE_ONGLET_SINGLE; // only one tab
        	} else if(index == 0) {
			   stateOnglet = STATE_ONGLET_FIRST;
		    } else if (index == (listTabs.size() - 1)) {
		    	stateOnglet = STATE_ONGLET_LAST;
		    } else {
			   // in the middle
			   stateOnglet = STATE_ONGLET_MIDDLE;
		    }
        	// Registered in allTabs before the tab is added, so the descriptor is already
        	// available when the tab is selected.
        	allTabs.put(tab.tag, tab);
        	tabHost.addTab(createTab(tab, stateOnglet));
        }
        
        // The listener is attached after the tabs exist, so the initial selection is tracked by
        // calling onTabChanged directly just below.
        getTabHost().setOnTabChangedListener(this);

        tabHost.setCurrentTab(0);
        this.onTabChanged(tabHost.getCurrentTabTag());
        
        // With one tab, or none when the object's own sections are empty, the tab bar is hidden.
        if (listTabs.size() < 2) {
        	// With fewer than two tabs the tab bar is hidden. This includes zero tabs, when the
        	// object's own section list is empty.
        	tabHost.getTabWidget().setVisibility(View.GONE);
        }

        // On désactive le bouton de mise à jour à la création. Il sera activé lorsqu'une mise à jour sera disponible.
		if (this.btnUpdate != null) {
			this.btnUpdate.setEnabled(false);
			this.btnUpdate.setColorFilter(Color.argb(150, 0, 0, 0), android.graphics.PorterDuff.Mode.SRC_ATOP);
			this.txtUpdate.setTextColor(0xFF777777);			
		}

        // Step pages never start an update check, so for them the update button is never enabled.
        if (this.isEtape() == false) {
			// on lance la recherche d'updates sauf si c'est une étape
			this.launchSearchForUpdate();
		}
				
        Log.d("CN-Fiche-Load", "end");
	}
		
	/**
	 * Returns the last free section in the object's list. With replacePratique true, only sections
	 * whose getReplacePratique() is true count; with false, any free section does. Returns null
	 * when there is no object, no list or no match.
	 */
	private SectionLibre getSectionLibre(boolean replacePratique) {
		SectionLibre sl = null;
		if (objet != null && objet.getSections() != null) {
			for (Section s : objet.getSections()) {
				if (s instanceof SectionLibre && (!replacePratique || (replacePratique && ((SectionLibre)s).getReplacePratique()))) {
					sl = (SectionLibre)s;
				}
			}
		}
		return sl;
	}

	
	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Tracks the display unless the flag was set by a phone/e-mail/update click or a
		// broadcast, then clears it so the next start is tracked again.
		super.onStart();
		if (!this.doNotTrack()) {
			CnCore.track(CnTrackingCodes.EVENT_AFFICHE, null, String.format(CnTrackingCodes.ELEMENT_OBJET, this.getIdObjet()));
		}
		setDoNotTrack(false);
		// on trouve l'id de l'updatedAd à appeler
		updateID = objet.getId();
		
		// The extra is reset to false right away, so the step-validated dialog appears once and
		// not again when the activity restarts with the same Intent.
		if (getIntent().getBooleanExtra(BUNDLE_KEY_STEP_HAS_BEEN_VALIDATED, false)) {
			getIntent().putExtra(BUNDLE_KEY_STEP_HAS_BEEN_VALIDATED, false);
			if (objet instanceof Lieu) {
				db.open();
				// The step is looked up within the current visit: the visit's object id is built
				// from the visit type and idVisite, and the place maps it to its step id.
				Etape e = db.getEtapeById(idVisite, ((Lieu)objet).getIdEtape(Objet.getIdFromTypeAndId(Objet.Type.VISITE, idVisite)));
				db.close();
				AlertDialog ad = new AlertDialog.Builder(this).create();
				ad.setTitle(wrd.get(this, "wrd_jeu_parcours_etape_validee"));
				ad.setMessage(wrd.get(this, "wrd_jeu_parcours_vous_avez_valide_etape", e.getLibelleEtape()));
				ad.setButton(DialogInterface.BUTTON_POSITIVE, wrd.get(this, "wrd_ok"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				});
				ad.show();
			}
		}
	}
	
	
	/**
	 * Creation d'un onglet
	 * @param tatw action, tag, libellé et section de l'onglet
	 * @param stateOnglet
	 * @return TabHost.TabSpec
	 */
	private TabHost.TabSpec createTab(TabActionTagWording tatw, int stateOnglet) {
		// Unpacks the descriptor into the full overload; the tag given here is the one
		// onTabChanged later receives.
		return createTab(tatw.action, tatw.tag, tatw.wording, stateOnglet, tatw.section);
	}
	
	/**
	 * Creation d'un onglet
	 * @param action action pour déclencher le contenu
	 * @param tag tag de l'onglet
	 * @param title titre de l'onglet
	 * @param stateOnglet
	 * @param section 
	 * @return TabHost.TabSpec
	 */
	private TabHost.TabSpec createTab(String action, String tag, String title, int stateOnglet, Section section) {
		// The child Intent is matched by action plus the app's own category, so each tab content
		// starts a component of this app.
		Intent intent = new Intent(action);
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));

		// on ajoute des infos dans le bundle
		Bundle bundle = new Bundle();
		// A visit's map tab receives the object ids of all the visit's steps and the visit id,
		// instead of a single object id, so the map can show the whole route.
		if (this.getObjet().getType() == Objet.Type.VISITE && 
				(action.equals(this.getString(R.string.intent_action_show_onglet_carte)) || 
						action.equals(this.getString(R.string.intent_action_show_onglet_cartelight)))) {
			ArrayList<Etape> listeEtapes = new ArrayList<Etape>();
			this.db.open();
			this.db.remplirListeEtapes(this.getObjet().getNumId(), listeEtapes); // L'id de la visite.
			this.db.close();

			ArrayList<String> idsObjet = new ArrayList<String>();
			String id;
			for (Etape e : listeEtapes) {
				// Steps without an object id are skipped; for example, a visit with steps linked
				// to objects A, none and C passes [A, C].
				if ((id = e.getIdObjet()) != null) {
					idsObjet.add(id);
				}
			}
			bundle.putStringArrayList(CNMapActivity.BUNDLE_KEY_LISTE_IDS_OBJETS, idsObjet);
			bundle.putString(OngletCarteActivity.BUNDLE_KEY_ID_OBJET_VISITE, this.getObjet().getId());
		} else {
			// Every other tab receives the object id under the same key this activity reads.
			bundle.putString(BUNDLE_KEY_ID_OBJET, this.getIdObjet());
		}
		bundle.putBoolean(BUNDLE_KEY_IS_ETAPE, this.isEtape());
		bundle.putInt(BUNDLE_KEY_ID_VISITE, this.getIdVisite());
		
		// The step number here is the value after initValeursEtape, because the tabs are created
		// after that call in onCreate.
		bundle.putInt(BUNDLE_KEY_NUMERO_ETAPE, this.getNumeroEtape());
		
		// Ajout de la période si elle était fournie
		bundle.putSerializable(BUNDLE_KEY_PERIODE_CONCERNEE, this.getPeriodeConcernee());

		// Ajout de la section si elle était fournie
		if (section != null) {
			bundle.putSerializable(BUNDLE_KEY_SECTION, section);
		}

		if (this.isDepuisLien()) {
			bundle.putString(BUNDLE_KEY_DEPUIS_LIEN, this.getObjetLie());
		}
		intent.putExtras(bundle);

        int layout;
        // The layout gives the tab its rounded-edge shape; any unknown state falls back to the
        // first-tab layout.
        switch (stateOnglet) {
            case STATE_ONGLET_FIRST:
            	layout = ResourceGetter.getLayoutResourceId (this, "tab_first");
            	break;
            case STATE_ONGLET_MIDDLE:
            	layout = ResourceGetter.getLayoutResourceId (this, "tab_middle");
            	break;
            case STATE_ONGLET_LAST:
            	layout = ResourceGetter.getLayoutResourceId (this, "tab_last");	
				break;
            case STATE_ONGLET_SINGLE:
            	layout = ResourceGetter.getLayoutResourceId (this, "tab_single");	
				break;
			default:
				layout = ResourceGetter.getLayoutResourceId (this, "tab_first");
				break;
        }
        
        // Inflated with the TabHost's context and no parent, since setIndicator attaches the view
        // itself.
        View tab = LayoutInflater.from(getTabHost().getContext()).inflate(layout, null);
        TextView txt = (TextView) tab.findViewById(ResourceGetter.getIdResourceId(this, "tab_text"));
        txt.setText(title);

        // The tag identifies the tab in onTabChanged; setContent with an Intent makes each tab an
        // embedded activity.
        TabHost.TabSpec tabSpec = getTabHost().newTabSpec(tag).setIndicator(tab).setContent(intent);
        return tabSpec;
	}


	/**
	 * Récupère les paramètres envoyés avec l'Intent quand on crée l'activité.
	 */
	private void getIntentParameters() {
		// Gestion des URL de visite de jeu itinéraire.
		Uri data = this.getIntent().getData();
		String scheme = null;
		// A link URI can carry the object id in its path. For "M-J-I" links with more than three
		// segments, or three-segment links whose first segment starts with "VISI-", the first of
		// the last three segments is the id.
		if (data != null) {
			List<String> pathSegments = data.getPathSegments();
			scheme = data.getScheme();
			if (pathSegments != null && 
					((pathSegments.size() > 3 && "M-J-I".equals(pathSegments.get(0))) ||
					(pathSegments.size() == 3 && pathSegments.get(0).startsWith("VISI-")))) {
				// For example, segments [M-J-I, x, y, z] give subList(1, 4) = [x, y, z], so the id
				// is x; [VISI-…, a, b] gives a.
				List<String> gameItineraryIdentifiers = pathSegments.subList((pathSegments.size() - 3), pathSegments.size());

				// Récupération de l'identifiant de la visite.
				this.setIdObjet(gameItineraryIdentifiers.get(0));
			}
		}


		// récupération des paramètres de l'intent si pas de lien pointeur
		if (data == null || scheme.startsWith("cnv-") || scheme.startsWith("cns-")) {
			// Extras are read when there is no URI or when its scheme has one of the two app
			// prefixes; a link with any other scheme keeps only the id taken from its path.
			Bundle bundle = this.getIntent().getExtras();

			this.setDoNotTrack(bundle.getBoolean(BUNDLE_KEY_DO_NOT_TRACK));
			this.setIdObjet(bundle.getString(BUNDLE_KEY_ID_OBJET));
			// on prend la période si pas null
			this.setPeriodeConcernee((Periode)bundle.getSerializable(BUNDLE_KEY_PERIODE_CONCERNEE));

			this.setEtape(bundle.getBoolean(BUNDLE_KEY_IS_ETAPE, false));
			// A missing visit id reads as -1, a missing step number as 0, and a missing link id as
			// null, which leaves isDepuisLien false unless its flag is set.
			this.setIdVisite(bundle.getInt(BUNDLE_KEY_ID_VISITE, -1));
			this.setObjetLie(bundle.getString(BUNDLE_KEY_DEPUIS_LIEN));
			this.setNumeroEtape(bundle.getInt(BUNDLE_KEY_NUMERO_ETAPE));
		}

	}

	/**
	 * Récupère les éléments de la page.
	 */
	protected void getLayoutElements() {
		// Every view used in onCreate and onClick is looked up here; a view absent from the layout
		// yields null, which only the update controls handle.
		btnRetour = (Button) this.findViewById(R.id.btnRetour);
		btnAccueil = (ImageButton) this.findViewById(R.id.btnAccueil);
		txtTitreFiche = (TextView) this.findViewById(R.id.txtTitreFiche);
		btnTel = (ImageButton) this.findViewById(R.id.btnTel);
		txtTelephone = (TextView)this.findViewById(R.id.txtTel);
		btnEmail = (ImageButton) this.findViewById(R.id.btnEmail);
		txtEmail = (TextView) this.findViewById(R.id.txtEmail);
		pbFavoris = (ProgressBar) this.findViewById(R.id.pbFavoris);
		btnAjoutSupprFavoris = (ImageButton) this.findViewById(R.id.btnAjoutSupprFavoris);
		txtAjoutSupprFavoris = (TextView) this.findViewById(R.id.txtAjoutSupprFavoris);
		btnUpdate = (ImageButton) this.findViewById(R.id.btnUpdate);
		txtUpdate = (TextView) this.findViewById(R.id.txtUpdate);
		btnEtapeSuivante = (Button) this.findViewById(R.id.btnEtapeSuivante);
		txtEtapeCourante = (TextView) this.findViewById(R.id.txtEtapeCourante);
		btnEtapePrecedente = (Button) this.findViewById(R.id.btnEtapePrecedente);
		layEvenementsLies = (RelativeLayout) this.findViewById(R.id.layEvenementsLies);
		txtNombreEvenementsLies = (TextView) this.findViewById(R.id.txtNombreEvenementsLies);
		btnEvenementsLies = (ImageButton) this.findViewById(R.id.btnEvenementsLies);
	}

	/**
	 * Initialise pour connaître les étapes précédente et suivante.
	 */
	private void initValeursEtape() {
		// The visit's steps are loaded in their stored order, which defines the numbering and the
		// neighbours shown on the buttons.
		db.open();
		List<Etape> etapes = new ArrayList<Etape>();
		db.remplirListeEtapes(getIdVisite(), etapes);
		db.close();
		// Cleared first so a current step at either end of the list gets a null neighbour on that
		// side and a disabled button; if the current object is not in the list, both stay null.
		idEtapePrecedente = null;
		idEtapeSuivante = null;
		int index;
		String idEtapeCourante;
		// The previous and next ids are overwritten on every pass, and the loop stops at the
		// current step, so they hold its neighbours. numeroEtape is zero-based: the 3rd of 9 steps
		// has index 2 and shows "3/9". The previous button is disabled on the first step and the
		// next button on the last, and either one when its step has no object to open.
		for (index = 0; index < etapes.size(); index++) {
			Etape e = etapes.get(index);
			if (index > 0) {
				Etape etape = etapes.get((index - 1));
				idEtapePrecedente = etape.getIdObjet();
			}
			if (index < etapes.size() - 1) {
				Etape etape = etapes.get(index + 1);
				idEtapeSuivante = etape.getIdObjet();
			}
			idEtapeCourante = e.getIdObjet();
			if (getIdObjet().equals(idEtapeCourante)) {
				this.setNumeroEtape(index);
				// Affichage texte "3/9"
				txtEtapeCourante.setText((index + 1) + "/" + etapes.size());
				if (index <= 0 || idEtapePrecedente == null) {
					btnEtapePrecedente.setEnabled(false);
					btnEtapePrecedente.setTextColor(Color.GRAY);
				}
				if (index >= (etapes.size() - 1) || idEtapeSuivante == null) {
					btnEtapeSuivante.setEnabled(false);
					btnEtapeSuivante.setTextColor(Color.GRAY);
				}
				break; // On sort
			}
		}
	}

    @Override
    public void onTabChanged(String tabId) {
    	// Maps each tab tag to a readable label for the tab event. Free sections add their own
    	// title; for example, a section titled "Tarifs" gives "Libre-Tarifs". An unknown tag gives
    	// an empty label.
    	String event;
    	if (TAG_ONGLET_FICHE.equals(tabId)) {
    		event = String.format(CnTrackingCodes.EVENT_ONGLET, "Fiche");
    	} else if (TAG_ONGLET_CARTE.equals(tabId)) {
    		event = String.format(CnTrackingCodes.EVENT_ONGLET, "Carte");
    	} else if (TAG_ONGLET_PRATIQUE.equals(tabId)) {
    		event = String.format(CnTrackingCodes.EVENT_ONGLET, "Pratique");
    	} else if (TAG_ONGLET_PROCHE.equals(tabId)) {
    		event = String.format(CnTrackingCodes.EVENT_ONGLET, "Proche");
    	} else if (TAG_ONGLET_ETAPES.equals(tabId)) {
    		event = String.format(CnTrackingCodes.EVENT_ONGLET, "Etapes");
    	} else if (TAG_ONGLET_LIBRE.equals(tabId)) {
    		// The free-section descriptor is looked up in allTabs, so this tag must have been
    		// registered when the tab was built.
    		event = String.format(CnTrackingCodes.EVENT_ONGLET, 
    				String.format("Libre-%1$s", allTabs.get(tabId).section.getTitle()));
    	} else {
    		event = String.format(CnTrackingCodes.EVENT_ONGLET, "");
    	}
        // Reads the field directly; unlike onStart, it does not reset the flag.
        if (!doNotTrack) {
        	CnCore.track(event, String.format(CnTrackingCodes.ESPACE_FICHE, this.getIdObjet()), String.format(CnTrackingCodes.ELEMENT_OBJET, this.getIdObjet()));
        }
	}
	
	/**
	 * Gère les clics.
	 */
	public void onClick(View v) {
		// One handler for every button on the page; each branch compares the clicked view by
		// identity with a field set in getLayoutElements.
		if (v == this.btnAccueil) {
			this.retourAccueil();
		} else if (v == this.btnRetour) {
			this.retour();
		} else if (v == this.btnTel) {
			// Phone, e-mail and update leave or reload the page, so doNotTrack is set before they
			// run to avoid a second display event in the next onStart.
			this.setDoNotTrack(true);
			this.tel();
		} else if (v == this.btnEmail) {
			this.setDoNotTrack(true);
			this.email();
		} else if (v == this.btnAjoutSupprFavoris) {
			this.favoris();
		} else if (v == this.btnEtapePrecedente) {
			this.etapePrecedente();
		} else if (v == this.btnEtapeSuivante) {
			this.etapeSuivante();
		} else if (v == btnEvenementsLies) {
			this.evenementsLies();
			} else 
		if (this.btnUpdate != null && v == this.btnUpdate) {
				this.setDoNotTrack(true);
				this.launchUpdate();
				this.objet = this.getObjet();
			}
	}

	
	/**
	 * On clique sur un des boutons de la dialog box
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// In the phone dialog, button 0 places the call and button 1 adds a contact; the dialog is
		// cancelled after either choice.
		if (dialog == adTel) {
			if (which == 0) {
				this.launchCall();
			} else
				if (which == 1){
					this.addContact();
				}
					dialog.cancel();
		} else if (dialog == adContact) { // boutons de la dialog d'ajout de contact
			// In the contact-added dialog, only the positive button opens the contact; the
			// negative button lets the dialog close without action.
			if(which == AlertDialog.BUTTON_POSITIVE) {
				this.contactInfo();
			}
		}
	}

	/**
	 * Méthode appelée au clic sur le bouton permettant d'aller à l'étape suivante.
	 */
	private void etapeSuivante() {
		// isFinishing blocks a second navigation when the button is tapped again while this page
		// is already closing.
		if (!this.isFinishing()) {
			this.naviguerVers(this.idEtapeSuivante);
		}
	}

	/**
	 * Méthode appelée au clic sur le bouton permettant d'aller à l'étape précédente.
	 */
	private void etapePrecedente() {
		if (!this.isFinishing()) {
			this.naviguerVers(this.idEtapePrecedente);
		}
	}


	/**
	 * Clic sur le bouton pour voir les événements liés.
	 */
	private void evenementsLies() {
		Intent intent;
		
		Bundle bundle = new Bundle();
		// More than one linked event opens a list with the ids and this object as the link;
		// exactly one opens that event's page directly, marked as reached through a link so it
		// skips its own link-based features.
		if (this.idsEvenementsLies.size() > 1) {
			bundle.putSerializable("idObjets", this.idsEvenementsLies);
			bundle.putString("backButtonText", wrd.get(this, "wrd_precedent"));
			bundle.putString("objetLie", this.getIdObjet());
			intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_list"));
		} else {
			bundle.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, this.idsEvenementsLies.get(0));
			bundle.putString(FicheActivity.BUNDLE_KEY_DEPUIS_LIEN, this.getIdObjet());
			intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		}
		
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.putExtras(bundle);
		this.startActivity(intent);
		CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_FICHE, this.idObjet), String.format(CnTrackingCodes.ELEMENT_LISTE_OBJET_LIE, this.idObjet));			
	}


	/**
	 * Navigue vers l'activité qui affiche une étape. Permet de gérer la 
	 * navigation entre étapes.
	 * @param idetape 
	 */
	private void naviguerVers(String idetape) {
		// Opens the target step as a new step page in the same visit, then finishes this one. The
		// step number is not passed; the new page recomputes it from the step list.
		Bundle bundle = new Bundle();
		bundle.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, idetape);
		bundle.putBoolean(FicheActivity.BUNDLE_KEY_IS_ETAPE, true);
		bundle.putInt(FicheActivity.BUNDLE_KEY_ID_VISITE, this.getIdVisite());
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_details"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.putExtras(bundle);
		this.startActivity(intent);
		// Called after startActivity and again after finish so that neither the opening nor the
		// closing transition is animated.
		this.overridePendingTransition(0, 0);
		String from = String.format(CnTrackingCodes.ESPACE_FICHE, this.idObjet);
		String on = String.format(CnTrackingCodes.ELEMENT_OBJET, idetape);
		CnCore.track(CnTrackingCodes.EVENT_CLIC, from, on);		
		this.finish();
		this.overridePendingTransition(0, 0);
	}

	/**
	 * Retour à l'accueil.
	 */
	private void retourAccueil() {
		// CLEAR_TOP with SINGLE_TOP brings an existing home activity back to the top of the stack
		// instead of starting a new one.
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		CnHomeActivity.trackPageViewActivity(this, "/accueil");
		// This page then closes itself, since CLEAR_TOP may not remove it.
		this.retour();
	}
	
	/**
	 * Retour.
	 */
	private void retour() {
		this.finish();
	}
	
	/**
	 * Lève la dialog box précédent l'appel téléphonique.
	 */
	private void tel() {
		// Dialling is delegated to the external action launcher, which receives the object so it
		// can track and act on it.
		CNExternalActionLauncher actionLauncher = new CNExternalActionLauncher(this, this.getIdObjet());
		actionLauncher.tel(this.getObjet().getTel(), this.getObjet());
	}

	/**
	 * Lance l'envoi d'un e-mail à l'objet.
	 */
	private void email() {
		CNExternalActionLauncher actionLauncher = new CNExternalActionLauncher(this, this.getIdObjet());
		actionLauncher.email(this.getObjet().getEmail(), this.getObjet());
	}

	/**
	 * Gère l'ajout/suppression de l'objet aux favoris.
	 */
	private void favoris() {
		// The flag is flipped at once, before the background task finishes, so a second tap acts
		// on the new state.
		if (this.isFavoris()) {
			this.suppressionFavoris();
		} else {
			this.ajoutFavoris();
		}
		this.setFavoris(!this.isFavoris());
		this.btnAjoutSupprFavoris.requestLayout();
	}

	/**
	 * Ajoute le nouveau favoris à la DB
	 */
	@SuppressWarnings("unchecked")
	protected void ajoutFavoris() {
		// Adds the favourite in a background task while a progress spinner replaces the button;
		// the result value is not used.
		new AsyncTask<String, Long, Boolean>() {
			
			// id de l'objet ajouté aux favoris
			private String idObjet;
			
			@Override
			protected void onPreExecute() {
				btnAjoutSupprFavoris.setVisibility(View.GONE);
				pbFavoris.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				// When user accounts are on and a user is logged in, the write to the user
				// database is enclosed between a check-in and a check-out for the UTILISATEUR
				// update code with that user's e-mail.
				boolean usersActif = CnCore.getInstance(FicheActivity.this).isUserActif();

				boolean loggedIn = false;
				this.idObjet = params[0];
				UserManager userManager = null;
				UpdateUploader uu = null;
				if(usersActif) {
					userManager = UserManager.getInstance(FicheActivity.this);
					uu = new UpdateUploader(FicheActivity.this);
					if ((loggedIn = userManager.isLoggedIn())) {
						uu.checkInForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
					}
				}
				
				// A separate BDAccess instance is used, opened only on the user database, so the
				// write does not go through the activity's own db field.
				BDAccess db = new BDAccess(FicheActivity.this);
				db.openDbUser();
				db.ajouterFavoris(this.idObjet);
				db.closeDbUser();

				if(usersActif && loggedIn) {
					uu.checkOutForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
				}
				return null;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the main thread, which restores the button, shows a confirmation toast
				// and switches the icon to "remove".
				CnCore.track(CnTrackingCodes.EVENT_AJOUT_FAVORIS, String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));

				btnAjoutSupprFavoris.setVisibility(View.VISIBLE);
				pbFavoris.setVisibility(View.GONE);

				if(FicheActivity.this != null) {

					btnAjoutSupprFavoris.setVisibility(View.VISIBLE);
					pbFavoris.setVisibility(View.GONE);

					//afficher un message toast d'ajout d'item aux favoris dés que la méthode d'ajout est appelée au clic du bouton
					Toast.makeText(FicheActivity.this, ResourceGetter.getString(FicheActivity.this,"wrd_fiche_ajoutee_favoris"), Toast.LENGTH_SHORT).show();
					btnAjoutSupprFavoris.setImageDrawable(getResources().getDrawable(R.drawable.ico_supp_favoris));
				}
			}

		}.execute(getIdObjet());
	}

	/**
	 * Supprime l'objet visité des favoris de la DB
	 */
	@SuppressWarnings("unchecked")
	protected void suppressionFavoris() {
		// Mirror of ajoutFavoris: the same check-in/check-out around a delete from the user
		// database, then a toast and the "add" icon.
		new AsyncTask<String, Long, Boolean>() {
			private String idObjet;
			@Override
			protected void onPreExecute() {
				btnAjoutSupprFavoris.setVisibility(View.GONE);
				pbFavoris.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				boolean usersActif = CnCore.getInstance(FicheActivity.this).isUserActif();
				UserManager userManager = null;
				UpdateUploader uu = null;
				idObjet = params[0];
				boolean loggedIn = false;
				if(usersActif) {
					userManager = UserManager.getInstance(FicheActivity.this);
			    	uu = new UpdateUploader(FicheActivity.this);
					if ((loggedIn = userManager.isLoggedIn())) {
						uu.checkInForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
					}
				}
				BDAccess db = new BDAccess(FicheActivity.this);
				db.openDbUser();
				db.deleteObjetFromFavoris(idObjet);
				db.closeDbUser();

				if(usersActif && loggedIn) {
					uu.checkOutForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, userManager.getLoggedUser().getEmailUtilisateur());
				}

				return null;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				CnCore.track(CnTrackingCodes.EVENT_SUPPRESSION_FAVORIS, String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));

				btnAjoutSupprFavoris.setVisibility(View.VISIBLE);
				pbFavoris.setVisibility(View.GONE);

				//afficher un message toast de suppression du favori dés que la méthode de suppression est appelée au clic du bouton
				if(FicheActivity.this != null) {
					Toast.makeText(FicheActivity.this, ResourceGetter.getString(FicheActivity.this,"wrd_fiche_supprimee_favoris"), Toast.LENGTH_SHORT).show();
					btnAjoutSupprFavoris.setImageDrawable(getResources().getDrawable(R.drawable.ico_ajout_favoris));
				}
			}
		}.execute(getIdObjet());		
	}

	/**
	 * Lance l'appel téléphonique.
	 */
	private void launchCall() {		
		try {
			// Uses the call Intent built in onCreate; a missing dialler is logged with a localized
			// message and the call is not tracked.
			startActivity(this.callIntent);
			CnCore.track(String.format(CnTrackingCodes.EVENT_TELEPHONE, this.getObjet().getTel()), String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
		} catch (ActivityNotFoundException activityException) {
			Log.e(ResourceGetter.getString(this, "app_name"), ResourceGetter.getString(this, 
					"wrd_tel_introuvable"), activityException);
		}
	}

	// - Ajout Contact ------------------------------------------

	/**
	 * Ajoute le contact dans le répertoire du téléphone
	 */
	private void addContact() {
		// The contact insert runs off the main thread; the task then shows a dialog or a failure
		// toast.
		AddContactTask task = new AddContactTask(this);
		task.execute();
	}

	/**
	 * Lance la visualisation du contact 
	 */
	private void contactInfo() {
		try {
			// Any failure to open the contact is printed and otherwise ignored.
			startActivity(contactIntent);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ajoute un contact au répertoire téléphonique du client
	 */
	protected class AddContactTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * URI returned for the first operation of the batch, the raw contact insert; onPostExecute
		 * builds the edit Intent from it.
		 */
		private Uri contactURI = null;
		private FicheActivity fiche;

		public AddContactTask(FicheActivity fiche) {
			this.fiche = fiche;
		}

		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			Objet o = fiche.getObjet();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The raw contact is the first operation, so its index is 0, and every data row below
			// refers back to it to link to the new contact.
			int rawContactInsertIndex = ops.size();
			// Null account type and name create a contact not tied to any sync account.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
			if(o.getLibelle() != null) {
				// Each data row is added only when its value is non-null; an object with only a
				// name gives a contact with just that name.
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, o.getLibelle())
						.build());
			}
			if(o.getTel() != null) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, o.getTel())
						.build());
			}
			if(o.getEmail() != null) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
						.withValue(ContactsContract.CommonDataKinds.Email.DATA, o.getEmail())
						.build());
			} 
			if(o.getImageData() != null) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, o.getImageData()).build());
			}
			// The address row is prepared first, then filled field by field, and added only if at
			// least one of street, city or postcode is present.
			ContentProviderOperation.Builder adresseBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			if(o.getAdresse() != null) {
				adresseBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, o.getAdresse());
			} 
			if(o.getVille() != null) {
				adresseBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, o.getVille());
			}
			if(o.getCP() != null) {
				adresseBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, o.getCP());
			}
			if(o.getAdresse() != null || o.getVille() != null || o.getCP() != null) {
				adresseBuilder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				ops.add(adresseBuilder.build());
			}

			// Tracking happens before the batch runs, so the event is recorded even if the insert
			// fails.
			String from = String.format(CnTrackingCodes.ESPACE_FICHE, idObjet);
			String on = String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet);
			CnCore.track(CnTrackingCodes.EVENT_AJOUT_CONTACT, from, on);
			try {
				// applyBatch returns one result per operation in order; element 0 is the raw
				// contact. Any exception makes the task report failure.
				contactURI = getContentResolver().applyBatch(ContactsContract.AUTHORITY,ops)[0].uri;
			}  catch(Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result == false) {
				Toast.makeText(fiche.getApplicationContext(), ResourceGetter.getString(fiche.getApplicationContext(), "wrd_ajout_contact_echec"), Toast.LENGTH_SHORT).show();
			} else {
				// On success the dialog is created once and reused; its buttons go to the
				// activity's dialog onClick, which tells it apart by identity with adContact.
				contactIntent =  new Intent(Intent.ACTION_EDIT, contactURI);
				
				// un dialogue
				if (adContact == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FicheActivity.this);
					builder.setTitle(R.string.wrd_contact_ajoute);
					builder.setPositiveButton(R.string.wrd_ouvrir_contact, FicheActivity.this);
					builder.setNegativeButton(R.string.wrd_continuer, FicheActivity.this);
					adContact = builder.create();
				}				
				 adContact.show();
			}
		}
	}
	
	/**
	 * Lets other components turn tracking off or on for this page through a broadcast whose action
	 * equals the filter action; a missing extra reads as false.
	 */
	private class FicheBroadcastReceiver extends BroadcastReceiver {
		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (INTENT_FILTER_ACTION_DO_NOT_TRACK.equals(intent.getAction())) {
				setDoNotTrack(intent.getBooleanExtra(BUNDLE_KEY_DO_NOT_TRACK, false));
			}
		}
	}

	/**
	 * Lance le processus de recherche de mises à jour.
	 */
	protected void launchSearchForUpdate() {
		Log.d(this.getClass().getSimpleName(), "Launching search for update");
		// The check runs only with a network connection; there is no forced-download flag here, so
		// the manager only reports whether an update exists.
		if(ConnectivityWatcher.isConnected(this)) {
			UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FICHE, this.objet.getId(), this);
		}
	}



	/**
	 * Lance le processus de mise à jour dans une Dialog Box.
	 */
	protected void launchUpdate() {
		Log.d(this.getClass().getSimpleName(), "Launching update");
		CnCore.track(CnTrackingCodes.EVENT_MAJ_DEBUT, String.format(CnTrackingCodes.ESPACE_FICHE, updateID), String.format(CnTrackingCodes.ELEMENT_MAJ, UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FICHE, this.updateID)));
		
		// Without a connection the start event is still tracked but nothing else happens.
		if(ConnectivityWatcher.isConnected(this)) {
			progressDialog = new ProgressDialog(this);
			progress = true;

			
			progressDialog.setTitle(wrd.get(this, "wrd_recherche_en_cours"));
			// Cancelling the dialog routes to cancelUpdate, which asks the manager to cancel the
			// FICHE update for updateID.
			progressDialog.setCancelable(true);
			progressDialog.setMessage(wrd.get(this, "wrd_veuillez_patienter"));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Indeterminate until the first progress notification arrives; update() then switches
			// it to a 0–100 bar.
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelUpdate(UpdateManager.CNUpdateCode.FICHE);
				}
			});

			progressDialog.setMax(100);
			progressDialog.show();

			// Setting isDownloadingUpdate before the launch lets
			// updateManagerShouldDownloadUpdateCodeWithId answer true for this object, and keeps a
			// check result from re-enabling the button.
			this.updateID = this.objet.getId();
			isDownloadingUpdate = true;
			UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FICHE, updateID, this, true);
		}
	}




	/**
	 * True when the notification's id key equals updateID; a map without that key makes the equals
	 * call fail.
	 */
	public boolean notificationConcernsInstance (Map<?, ?> hm) {
		boolean ok = false;
		if ((hm.get("updateManagerNotificationInfoKeyID")).equals(this.updateID)) {
			ok = true;
		}
		return ok;
	}


	/***************************************
	 * Update manager controller
	 ***************************************/

	/**
	 * update
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable obs, Object arg) {
		// The argument is cast before the type check below; the real test is the instanceof in the
		// following condition.
		final Map<?, ?> map = (Map<?, ?>)arg;
		if (obs == UpdateManager.getInstance(this)) {
			// Notifications arriving while the page is finishing are dropped, so no dialog or view
			// is touched on a closing activity.
			if (arg != null && arg instanceof Map && !this.isFinishing()) {
				boolean isError = (map.get(
						"updateManagerNotificationInfoKeyError") != null);
				boolean isUpToDate = Boolean.TRUE.equals(map.get(
						"updateManagerNotificationInfoKeyIsUpToDate"));
				final boolean isIntegrationNotification = "updateManagerIntegrationFinishedNotification".equals(map.get(
						"updateManagerNotificationInfoKeyNotification"));
				boolean isCheckNotification = "updateManagerCheckFinishedNotification".equals(map.get(
						"updateManagerNotificationInfoKeyNotification"));

				// Capture la notification déjà remontée pour l'objet
				if(notificationConcernsInstance(map) && (map.get("updateManagerNotificationInfoKeyID")).equals(this.getIdObjet()) ) {
					// A finished check only matters for a background search; during a user-started
					// download it is ignored.
					if (isCheckNotification) {
						// Si la recherche de mise à jour est terminée, on affiche un message
						// d'erreur ou on propose une mise à jour.
						if (!this.isDownloadingUpdate) {
							// Up to date or failed: the button stays disabled and only a log line
							// is written.
							if (isUpToDate || isError) {
								Log.d(this.getClass().getSimpleName(), "No update available, error=" + isError);
							} else {
								Log.d(this.getClass().getSimpleName(), "An update is available");
								// Mise à jour disponible
								// On active le bouton permettant à l'utilisateur de lancer la mise à jour.
								if (this.btnUpdate != null) {
									// Views are captured in finals for the Runnable, which
									// re-enables the button, clears its dark filter and whitens
									// the label on the main thread.
									final ImageButton btn = this.btnUpdate;
									final TextView txt = this.txtUpdate;
									this.runOnUiThread(new Runnable() {
										@SuppressWarnings("deprecation")
										@Override
										public void run() {
											btn.setEnabled(true);
											btn.setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
											txt.setTextColor(Color.WHITE);
											
										}
									});
								}
							}
						}
					} else if (isIntegrationNotification) {
						// Every dialog and view change below is posted with runOnUiThread, so it
						// runs on the main thread whatever thread delivered the notification.
						this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});

						// Cleared whether integration failed or succeeded, so later check results
						// can enable the button again.
						isDownloadingUpdate = false;

						if (isError) { 
							Log.d(this.getClass().getSimpleName(), "Update integration failed");
						} else {
							Log.d(this.getClass().getSimpleName(), "Update integration succeeded, reloading activity");
							
							// The id is taken before the Runnable runs; the object-changed trigger
							// is fired with it so others showing this object can refresh.
							final String idObjet = objet.getId();
							
							// When integration succeeds, the activity restarts itself as an object
							// page with the same extras, if any, plus the current doNotTrack value
							// and the object id (a pointer link has none), so the reloaded page
							// reads the updated data. Both transitions are disabled so the swap is
							// not animated.
							this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(FicheActivity.this, wrd.get(FicheActivity.this, "wrd_mise_a_jour_terminee"), Toast.LENGTH_SHORT).show();
									DTrigger.main().trigger(TRIG_OBJECT_CHANGED, 
											idObjet);
									Intent intent = new Intent(ResourceGetter.getString(FicheActivity.this, "intent_action_show_object_details"));
									intent.addCategory(ResourceGetter.getString(FicheActivity.this, "intent_filter_app_category"));
									// The original extras are copied first, then the new bundle
									// overrides the do-not-track and object-id keys.
									intent.putExtras(FicheActivity.this.getIntent());
									Bundle bundle = new Bundle();
									bundle.putBoolean(BUNDLE_KEY_DO_NOT_TRACK, doNotTrack);
									bundle.putString(BUNDLE_KEY_ID_OBJET, idObjet);
									intent.putExtras(bundle);
									
									 FicheActivity.this.startActivity(intent);
									 FicheActivity.this.overridePendingTransition(0, 0);
									 FicheActivity.this.finish();
									 FicheActivity.this.overridePendingTransition(0, 0);
								}
							});
						}

						// The completion event is tracked for both outcomes of the integration.
						CnCore.track(CnTrackingCodes.EVENT_MAJ_COMPLETE, String.format(CnTrackingCodes.ESPACE_FICHE, updateID), String.format(CnTrackingCodes.ELEMENT_MAJ, UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FICHE, this.updateID)));

					} else if ((map.get("updateManagerNotificationInfoKeyNotification")).equals("updateManagerNotificationInfoKeyCancel")) {
						// Check d'annulation
						this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(FicheActivity.this, wrd.get(FicheActivity.this, "wrd_mise_a_jour_annule"), Toast.LENGTH_SHORT).show();
							}
						});

						// After a cancellation a FULL update process is launched for the
						// notification's id, without the forced-download flag.
						isDownloadingUpdate = false;

						CnCore.track(CnTrackingCodes.EVENT_MAJ_ANNULE, String.format(CnTrackingCodes.ESPACE_FICHE, updateID), String.format(CnTrackingCodes.ELEMENT_MAJ, updateID));
						
						UpdateManager.getInstance(this).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.FULL, map.get("updateManagerNotificationInfoKeyID").toString(), this);
					} else if ((map.get("updateManagerNotificationInfoKeyNotification")).equals("updateManagerProgressChangedNotification")) {
						// The first progress notification of a download switches the dialog from
						// the searching title to a determinate download bar.
						if(progress == true) {
							// passe la barre de progression en mode déterminé
							this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setTitle(wrd.get(FicheActivity.this, "wrd_telechergement_en_cours"));
									progressDialog.setIndeterminate(false);
								}
							});
						}
						// For example, 40 sets the bar to 40; 100 or more switches to the
						// integration title, resets the bar to 0, makes the dialog non-cancelable
						// and clears progress.
						if((Integer)map.get("updateManagerNotificationInfoKeyProgress") >= 100) {
							this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setTitle(wrd.get(FicheActivity.this, "wrd_integration_des_donnees"));
									if(progress) {
										progressDialog.setProgress(0);
									}
									progressDialog.setCancelable(false);
									// Cleared on the main thread; until this Runnable runs,
									// another progress notification can still see it true.
									progress = false;
								}
							});
						} else {
							this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setProgress((Integer) map.get("updateManagerNotificationInfoKeyProgress"));
								}
							});
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(UpdateManager.CNUpdateCode updateCode, String id) {
		// Accepts a download only when the user started it, the code is FICHE and the id matches
		// the current object; for example, a FICHE request for another object's id gets false.
		return (this.isDownloadingUpdate && updateCode == UpdateManager.CNUpdateCode.FICHE && id != null && id.equals(this.objet.getId()));
	}

	// ----- Getters / Setters
	private Objet getObjet() {
		return objet;
	}
	private void setObjet(Objet objet) {
		this.objet = objet;
	}
	private boolean isFavoris() {
		return favoris;
	}
	private void setFavoris(boolean favoris) {
		this.favoris = favoris;
	}
	private boolean isTelOK() {
		return telOK;
	}
	private void setTelOK(boolean telOK) {
		this.telOK = telOK;
	}
	private boolean isEmailOK() {
		return emailOK;
	}
	private void setEmailOK(boolean emailOK) {
		this.emailOK = emailOK;
	}
	private boolean isEtape() {
		return etape;
	}
	private void setEtape(boolean etape) {
		this.etape = etape;
	}
	private String getIdObjet() {
		return idObjet;
	}
	private void setIdObjet(String idObjet) {
		this.idObjet = idObjet;
	}
	private Periode getPeriodeConcernee() {
		return periodeConcernee;
	}
	private void setPeriodeConcernee(Periode periodeConcernee) {
		this.periodeConcernee = periodeConcernee;
	}

	private int getIdVisite() {
		return idVisite;
	}

	private void setIdVisite(int idVisite) {
		this.idVisite = idVisite;
	}

	private boolean doNotTrack() {
		return doNotTrack;
	}

	private void setDoNotTrack(boolean doNotTrack) {
		this.doNotTrack = doNotTrack;
	}

	private boolean isDepuisLien() {
		// True when the flag is set or a linking object id was passed; an empty id counts as no
		// link.
		return this.depuisLien || (this.getObjetLie() != null && this.getObjetLie().length() != 0);
	}

	private void setObjetLie(String objetLie) {
		this.objetLie = objetLie;
	}
	
	private String getObjetLie() {
		return this.objetLie;
	}

	/**
	 * Public so other classes can read the zero-based step index; it is -1 until set from the
	 * Intent or the step list.
	 */
	public int getNumeroEtape() {
		return numeroEtape;
	}

	public void setNumeroEtape(int numeroEtape) {
		this.numeroEtape = numeroEtape;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	public void cancelUpdate(UpdateManager.CNUpdateCode upDateCode) {
		// Cancels using the id of the current update, not the object id read from the Intent.
		UpdateManager.getInstance(this).cancelUpdateWithUpdateCodeAndIdOnContext(upDateCode, this.updateID);
	}

	// liste des interfaces disponibles ----------------------------------------------------------------
	private class TabActionTagWording {
		
		// action pour le broadcast d'intention 
		public String action = null;
		
		// tag de l'onglet 
		public String tag = null;
		
		// libellé de l'onglet 
		public String wording = null;
		
		//Section
		public Section section = null;
		
		/**
		 * The action is resolved from the given string resource name, and the tab label is the
		 * section's own title, so every section must return a title.
		 */
		public TabActionTagWording(Section section, String tag, String intentAction) {
			this.action = ResourceGetter.getString(FicheActivity.this, intentAction);
			this.tag = tag;
			this.wording = section.getTitle();
			this.section = section;
		}
	}
}
