/*
 * Runs the app's loading screen: it prepares the local database, shows a loading-space advert,
 * waits for event, programme and user updates, and then opens the home screen. onCreate registers
 * the activity with the UpdateManager and starts ApplicationInitializer in the background. Online,
 * that task launches the advert update and then the content updates. Offline, it prepares the
 * stored advert instead. update() receives both PubliciteController changes and UpdateManager
 * notifications and clears four shared "in progress" flags. Once the event, programme, user and
 * advert flags are all false, InitializationFinisherTask reloads the rubriques, opens home and, if
 * the advert was clicked, replays that click.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelverex.ad.Publicite;
import com.pelverex.ad.Publicite.Type;
import com.pelverex.ad.PubliciteController;
import com.pelverex.ad.PubliciteImage;
import com.pelverex.cn.UpdateManager.CNUpdateCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipException;

/**
 * Acts as an Observer for two sources: the advert controller and the UpdateManager. It also
 * answers updateManagerShouldDownloadUpdateCodeWithId as the UpdateManagerController passed to
 * each launch.
 */
public class PageChargementActivity extends CnActivity implements Observer, UpdateManager.UpdateManagerController  {
    /**
     * Created by ApplicationInitializer on its background thread. The "already up to date" advert
     * branch of update() reads it, so that branch relies on the initializer having run first.
     */
    private BDAccess db = null;

    /**
     * Set during initialisation; MiscConfigFileDownload builds its own JSONFileGetter instead of
     * using this one.
     */
    private JSONFileGetter jsonData;

    /**
     * Booléens vrais si une mise à jour des évènements, programmes ou utilisateurs est en cours
     */
    private boolean pubEnCours = false;
    /**
     * Each update flag is set just before its update is launched and cleared in update() when that
     * update finishes. Home opens only when all of them, plus pubEnCours, are false.
     */
    private boolean majEvmtEnCours = false;
    private boolean majProgEnCours = false;
    private boolean majUserEnCours = false;
    /**
     * Ensures the home intent starts at most once, even if the finishing path is reached twice.
     */
    private boolean accueilAffiche = false;
    /**
     * Set on the first click notification. It makes later click notifications ignored, and it
     * tells afficheAccueilListePub to replay the click after home is shown.
     */
    private boolean pubCliquee = false;
    
    /**
     * Stays null until a stored advert is found. update() compares the observable against it by
     * identity to tell advert events apart from update notifications.
     */
    private PubliciteController publiciteController = null;
    /**
     * Stays null when no dialog was ever shown, for example offline or while an advert covered the
     * screen.
     */
    private ProgressDialog pd;
    private ImageView imgvChargement;
    private FrameLayout layPub = null;

    /**
     * Passed to setDelay on every PubliciteController created here, both offline and after an
     * advert update.
     */
    public static final int DELAY_PUBLICITE = 4000;

    private boolean isMajEvmtEnCours() {
		return majEvmtEnCours;
	}

	private void setMajEvmtEnCours(boolean majEvmtEnCours) {
		this.majEvmtEnCours = majEvmtEnCours;
	}
	
	private boolean isPubEnCours() {
		return pubEnCours;
	}
	
	private void setMajProgEnCours(boolean majProgEnCours) {
		this.majProgEnCours = majProgEnCours;
	}

	private boolean isMajUserEnCours() {
		return majUserEnCours;
	}
	
	private void setMajUserEnCours(boolean majUserEnCours) {
		this.majUserEnCours = majUserEnCours;
	}

	private boolean isMajProgEnCours() {
		return majProgEnCours;
	}

	/**
     * Lance la mise à jour de la publicité de la page de chargement
     */

    protected void lancerUpdatePublicite() {
    	// The loading-space id is computed the same way, with an empty second argument, here, in
    	// updateManagerShouldDownloadUpdateCodeWithId and in update(). This lets the ids compare
    	// equal.
    	String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.CHARGEMENT, "");
    	// Set before the launch, which runs before onPostExecute. This stops
    	// setContentActualiseEvenementsProgrammes from showing the progress dialog and keeps home
    	// from opening while the advert is pending.
    	setPubEnCours(true);
		UpdateManager um = UpdateManager.getInstance(this);
		um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.ESPACE_PUBLICITE, pubid, this, false);
    }

    private void setPubEnCours(boolean pubEnCours) {
		this.pubEnCours = pubEnCours;
	}
	
	/**
	 * The deprecation warning comes from CookieSyncManager, which is still created here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen awake for the whole loading phase.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    CookieSyncManager.createInstance(getApplicationContext());
	    // The core singleton is first built with the application context, so session tracking
	    // starts on an initialised core.
	    CnCore.getInstance(getApplicationContext());
    	CnCore.startTrackingSession();

	    UpdateManager um = UpdateManager.getInstance(this);
	    if (um == null) {
	    	um = UpdateManager.getInstance(this);
	    }
	    // Registered before any update can be launched, so no notification is missed. The observer
	    // is removed again in afficheAccueilListePub.
	    um.addObserver(this);
        // Android only accepts requestWindowFeature before setContentView, which getLayoutElements
        // calls on the next line.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    getLayoutElements();
	    // The string argument is not read by doInBackground.
	    new ApplicationInitializer().execute("");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void getLayoutElements() {
		setContentView(R.layout.chargement);
        imgvChargement = (ImageView) findViewById(R.id.imgvChargement);
        layPub = (FrameLayout) findViewById(R.id.layPub);
	}
	
    /**
     * Lance une demande de mise à jour des évènements et, si les utilisateurs sont actifs, des
     * programmes et de l'utilisateur connecté. Si aucune publicité n'est en cours d'affichage,
     * une boîte de progression est affichée.
     */

	public synchronized void setContentActualiseEvenementsProgrammes() {
		// Each flag is raised before its launch so that a quick completion notification finds it
		// set and clears it.
		setMajEvmtEnCours(true);
		UpdateManager um = UpdateManager.getInstance(this);
		um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.CHARGEMENT, "", this, false);
		// Programme and user updates only run when the CNUtilisateursActif resource is true. The
		// user update also needs a connection and a logged-in user, and it passes the login email
		// as its id.
		if (ResourceGetter.getBoolean(this, "CNUtilisateursActif")) {
			setMajProgEnCours(true);
			um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.PROGRAMME, "", this, false);
			if ((CnCore.getInstance(this).isConnected()) && (UserManager.getInstance(this).isLoggedIn())) {
				setMajUserEnCours(true);
				um.launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.UTILISATEUR, UserManager.getInstance(this).loginEmail, this, false);
			}
		}
		// With an advert on screen the dialog is skipped. PubHandler shows it once the advert
		// hides, if updates are still pending.
		if (!isPubEnCours() && !isFinishing()) {
			pd = ProgressDialog.show(this, "", wrd.get(this, "wrd_actualisation_des_evenements_en_cours"), true);
		}
	}

    /**
     * Autorise les mises à jour du chargement, des programmes, de l'utilisateur et de la publicité de chargement
     */
    
    public boolean updateManagerShouldDownloadUpdateCodeWithId(CNUpdateCode updateCode, String ID) {
    	Log.i("CNUpdateManager", "updateManagerShouldDownloadUpdateCodeWithId");
    	// Event, programme and user updates are always accepted. Any other code is accepted only
    	// when it is ESPACE_PUBLICITE with exactly the loading-space id; everything else returns
    	// false.
    	if (updateCode == UpdateManager.CNUpdateCode.CHARGEMENT || updateCode == UpdateManager.CNUpdateCode.PROGRAMME || updateCode == UpdateManager.CNUpdateCode.UTILISATEUR) {
    		return true;
    	} else {
    		String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.CHARGEMENT, "");
    		return (updateCode == UpdateManager.CNUpdateCode.ESPACE_PUBLICITE && pubid.equals(ID));
    	}
    }
    
    /**
     * Réagit aux changements de la publicité (affichage, masquage, clic) et aux notifications du
     * gestionnaire de mises à jour. Pour la publicité de chargement, la charge depuis la base une
     * fois la mise à jour terminée ou inutile ; pour les autres mises à jour, affiche l'accueil
     * lorsque toutes sont terminées.
     */

    public synchronized void update(Observable observable, Object data) {
    	// All notifications are dropped once the activity is finishing, so nothing reopens home or
    	// shows dialogs after finish().
    	if (!isFinishing()) {
    		// Final copies are needed so the anonymous Runnables below can read the fields.
    		final FrameLayout layPub2 = layPub;
    		if (observable == publiciteController) {
    			// While the advert is shown, the loading image is hidden and a display event is
    			// tracked with the advert id.
    			if (PubliciteController.PubliciteControllerChange.PUBLICITE_AFFICHEE.equals(data)) {
    				setPubEnCours(true);
    				final ImageView img = imgvChargement;
    		        runOnUiThread(new Runnable() {
    		     	   public void run() {
    		     			img.setVisibility(View.GONE);
    		     	   }
    		     	});
    				
    				String from = CnTrackingCodes.ESPACE_CHARGEMENT;
    				String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
    				CnCore.track(CnTrackingCodes.EVENT_AFFICHE, from, on);
    			} else if (PubliciteController.PubliciteControllerChange.PUBLICITE_MASQUEE.equals(data)) {
    				// Hiding the advert brings back the loading image. The posted PubHandler then
    				// decides between going home and showing the progress dialog.
    				setPubEnCours(false);
    				final ImageView img = imgvChargement;
    		        runOnUiThread(new Runnable() {
    		     	   public void run() {
    		     			img.setVisibility(View.VISIBLE);
    		        		new PubHandler(PageChargementActivity.this).sendEmptyMessage(0);
    		     	   }
    		     	});
	        	} else if (PubliciteController.PubliciteControllerChange.PUBLICITE_CLIQUEE.equals(data) && !isPubCliquee()) {
    				setPubCliquee(true);
    				final Publicite p = publiciteController.getPublicite();
    		        runOnUiThread(new Runnable() {
    		     	   public void run() {
    		     			if (p.getType() == Type.IMAGE) {
    		     				((PubliciteImage)p).getDrawable().setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
    		     			}
    		     			layPub2.invalidate();
    		     	   }
    		     	});
    				
    				String from = CnTrackingCodes.ESPACE_CHARGEMENT;
    				String on = String.format(CnTrackingCodes.ELEMENT_PUB, String.valueOf(publiciteController.getPublicite().getIdPub()));
    				CnCore.track(CnTrackingCodes.EVENT_CLIC, from, on);
	        	}
    		} else if (data instanceof HashMap<?,?>){
    	    	// The loading-advert branch needs both the update code ESPACE_PUBLICITE and the
    	    	// matching id. Every other notification falls to the final else.
    	    	HashMap<?, ?> hm = (HashMap<?, ?>)data;
    	    	String pubid = UpdateManager.getIdForEspacePublicite(UpdateManager.CNEspacePublicite.CHARGEMENT, "");
    	    	if ((hm.containsKey("updateManagerNotificationInfoKeyUpdateCode")) && (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.ESPACE_PUBLICITE)) && (hm.containsKey("updateManagerNotificationInfoKeyID")) && (hm.get("updateManagerNotificationInfoKeyID").equals(pubid))) {
        			// The advert integration has finished: completion is tracked and the advert
        			// for space "CHRG" is read from the advert database.
        			if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
        				String updateCodeAndId = UpdateManager.getStringForUpdateCodeWithId((CNUpdateCode)hm.get("updateManagerNotificationInfoKeyUpdateCode"), hm.get("updateManagerNotificationInfoKeyID").toString());
        				String on = String.format(CnTrackingCodes.ELEMENT_MAJ, updateCodeAndId);
        				CnCore.track(CnTrackingCodes.EVENT_MAJ_COMPLETE, CnTrackingCodes.ESPACE_CHARGEMENT, on);
        				Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification")+" - Mise à jour pub chargement terminée");
            			// This local BDAccess shadows the field; the up-to-date branch below uses
            			// the field instead.
            			BDAccess db = new BDAccess(this);
       				 	db.openDbPub();
        				Publicite publicite = db.getPublicitePourEspace("CHRG");
        				db.closeDbPub();
        				// Once an advert is found, its controller is configured, observed and
        				// shown on the UI thread, and pubEnCours stays true. With no advert, the
        				// flag is cleared and PubHandler takes over.
        				if (publicite != null) {
	    					publiciteController = new PubliciteController(publicite, layPub2, this);
	    					final PubliciteController pc = publiciteController;
	    					runOnUiThread(new Runnable() {
	    						public void run() {
	    							pc.setDelay(DELAY_PUBLICITE);
	    							pc.setClickActionDisabled(true);
	    							pc.addObserver(PageChargementActivity.this);
	    							pc.afficherPublicite();
	    							setPubEnCours(true);
	    						}
	    					});
    					} else {
    						setPubEnCours(false);
    		            	runOnUiThread(new Runnable() {
    		     	    	   public void run() {
		        					new PubHandler(PageChargementActivity.this).sendEmptyMessage(0);
    		     	    	   }
    		     	    	});
    		            }
        			} else if (hm.containsKey("updateManagerNotificationInfoKeyIsUpToDate") && (hm.get("updateManagerNotificationInfoKeyIsUpToDate").equals(true))) {
        				Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - Mise à jour pub chargement non nécessaire");
        				Publicite publicite = null;
			            // The read is serialised on the advert database path object, the same lock
			            // the offline initializer uses.
			            synchronized(BDAccess.getDbPubPath()) {
			            	db.openDbPub();
	    				 	publicite = db.getPublicitePourEspace("CHRG");
	    				 	db.closeDbPub();
	    				}
	    				if (publicite != null) {
	    					publiciteController = new PubliciteController(publicite, layPub2, this);
	    					final PubliciteController pc = publiciteController;
	    					runOnUiThread(new Runnable() {
	    						public void run() {
	    							pc.setDelay(DELAY_PUBLICITE);
	    							pc.setClickActionDisabled(true);
	    							pc.addObserver(PageChargementActivity.this);
	    							pc.afficherPublicite();
	    							setPubEnCours(true);
	    						}
	    					});
	    				} else {
	    					setPubEnCours(false);
		    		        runOnUiThread(new Runnable() {
				     	    	   public void run() {
		        					new PubHandler(PageChargementActivity.this).sendEmptyMessage(0);
				     	    	   }
				     	    	});
	    	            }
        			}  else if (hm.containsKey("updateManagerNotificationInfoKeyIsUpToDate") && (hm.get("updateManagerNotificationInfoKeyIsUpToDate").equals(false)) && (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification"))) {
        				Log.i("Test_à_jour", "Pas à jour, on lance le tracking de debut de téléchargement");
        				String updateCodeAndId = UpdateManager.getStringForUpdateCodeWithId((CNUpdateCode)hm.get("updateManagerNotificationInfoKeyUpdateCode"), hm.get("updateManagerNotificationInfoKeyID").toString());
        				String on = String.format(CnTrackingCodes.ELEMENT_MAJ, updateCodeAndId);
	        			CnCore.track(CnTrackingCodes.EVENT_MAJ_DEBUT, CnTrackingCodes.ESPACE_CHARGEMENT, on);
        		
	        	  	} else {
	        	  		Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification")+" - Mise à jour pub chargement : "+hm.toString());
	        	  	}
	        	} else {
	        	// The update is considered done when either of two things holds. One is an event,
	        	// programme or user code with updateManagerCheckFinishedNotification. The other is
	        	// any updateManagerIntegrationFinishedNotification reaching this branch.
	        	if (((hm.containsKey("updateManagerNotificationInfoKeyUpdateCode")) && ((hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.CHARGEMENT)) || (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.PROGRAMME)) || (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.UTILISATEUR))) && (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification"))) ||
	        			(hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification"))) {
	        		Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification")+" - Mise à jour chargement terminée");
	        		if (hm.get("updateManagerNotificationInfoKeyError") != null) {
	        			Log.e("CNUpdateManager", (String)hm.get("updateManagerNotificationInfoKeyError"));
	            	}
	        		// If the up-to-date key is missing, the update is treated as up to date. For
	        		// example, PROGRAMME with check finished and IsUpToDate false enters here but
	        		// clears nothing; its integration notification clears it later.
	        		boolean upToDate = true;
	        		if (hm.get("updateManagerNotificationInfoKeyIsUpToDate") != null) {
	        			upToDate = (Boolean)hm.get("updateManagerNotificationInfoKeyIsUpToDate");
	        		}
		        	if ((upToDate) || (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification"))) {
		        		if (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.PROGRAMME)) {
		        			setMajProgEnCours(false);
		    				Log.i("CNUpdateManager", "Mise à jour des programmes terminée");
		    			} else if (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.CHARGEMENT)) {
		    				setMajEvmtEnCours(false);
		    				Log.i("CNUpdateManager", "Mise à jour des évènements terminée");
		    				Log.i("CNUpdateManager", "Mise à jour des programmes terminée");
		    			} else if ((hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.UTILISATEUR))) {
		    				// Local user changes are uploaded only when the user data needed no
		    				// download. The flag is cleared in both cases.
		    				if (upToDate) {
		    					Log.i("CNUpdateManager", "Mise à jour utilisateur non nécessaire, envoi des éventuelles modifs");
		    					UpdateUploader uu = new UpdateUploader(this);
		    					uu.sendModifications();
		    				}
		    				setMajUserEnCours(false);
		    				Log.i("CNUpdateManager", "Mise à jour utilisateur terminée");
		    				
		    			}
		    			// The last update to finish, with no advert pending, triggers the
		    			// finishing task on the UI thread.
		    			if ((!isMajEvmtEnCours()) && (!isMajProgEnCours()) && (!isMajUserEnCours()) && (!isPubEnCours()) && !isFinishing()) {
		    				runOnUiThread(new Runnable() {
		    		     	   public void run() {
		    		     		  finishAndAfficheAccueilListePub();
		    		     	   }
		    		     	});
		    			}
		    		}
		        	
	        	}
    	    	// A check that found data out of date tracks the download start, but only for
    	    	// event and programme updates.
    	    	if ((hm.containsKey("updateManagerNotificationInfoKeyIsUpToDate")) && (hm.get("updateManagerNotificationInfoKeyIsUpToDate").equals(false)) && (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification"))) {
	        		Log.i("Test_à_jour", "Pas à jour, on lance le tracking de debut de téléchargement");
    				String updateCodeAndId = UpdateManager.getStringForUpdateCodeWithId((CNUpdateCode)hm.get("updateManagerNotificationInfoKeyUpdateCode"), hm.get("updateManagerNotificationInfoKeyID").toString());
    				String on = String.format(CnTrackingCodes.ELEMENT_MAJ, updateCodeAndId);
	        		if ((hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.CHARGEMENT)) || (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.PROGRAMME))){
	        			CnCore.track(CnTrackingCodes.EVENT_MAJ_DEBUT, CnTrackingCodes.ESPACE_CHARGEMENT, on);
	        		}
        		} if ((hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification"))) {
    	    		Log.i("Test_à_jour", "Pas à jour, on lance le tracking de debut de téléchargement");
    				String updateCodeAndId = UpdateManager.getStringForUpdateCodeWithId((CNUpdateCode)hm.get("updateManagerNotificationInfoKeyUpdateCode"), hm.get("updateManagerNotificationInfoKeyID").toString());
    				String on = String.format(CnTrackingCodes.ELEMENT_MAJ, updateCodeAndId);
	        		if ((hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.CHARGEMENT)) || (hm.get("updateManagerNotificationInfoKeyUpdateCode").equals(UpdateManager.CNUpdateCode.PROGRAMME))){
	        			CnCore.track(CnTrackingCodes.EVENT_MAJ_COMPLETE, CnTrackingCodes.ESPACE_CHARGEMENT, on);
	        		}
        		}
	        	}
	        }
    	}
	}

	/**
	 * Callers reach this on the UI thread, through runOnUiThread or PubHandler, as
	 * AsyncTask.execute expects.
	 */
	protected void finishAndAfficheAccueilListePub() {
		// À la fin des mises à jour, recharger les rubriques, puis afficher l'accueil et la liste des publicités si la publicité a été cliquée
		new InitializationFinisherTask().execute();
	}
	
	/**
	 * Classe permettant de recharger les rubriques en arrière-plan, et d'afficher ensuite l'accueil/la liste des publicités
	 */
	
	protected class InitializationFinisherTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The rubriques are reloaded off the UI thread. onPostExecute then runs on the UI
			// thread, where the views and intents are handled.
			CnCore.getInstance(PageChargementActivity.this).rechargerListeRubriques();
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			afficheAccueilListePub();
		}
	}
	
	private void afficheAccueilListePub() {
		if (pd != null) {
			pd.dismiss();
		}
		afficheAccueil();
		// The click is replayed 20 ms later, after the home intent has been started, so the advert
		// list appears on top of home.
		if (isPubCliquee()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					afficheListePub();
				}
			}, 20);
			
		}
		// Unregistering before finish() stops further update notifications from reaching this
		// activity.
		UpdateManager.getInstance(this).deleteObserver(this);
		this.finish();
	}

	/**
	 * Affiche la liste déroulante des publicités
	 */
	
	private void afficheListePub() {
		System.out.println("Affiche liste pub");
		// Enabling the click action lets simulateClick open the advert list. Removing this
		// observer first keeps that simulated click from reaching update().
		publiciteController.setClickActionDisabled(false);
		publiciteController.deleteObserver(this);
		publiciteController.simulateClick();
	}
	
	/**
	 * Affiche la page d'accueil
	 */
	
	private void afficheAccueil() {
		// The action and category are read from resources. CLEAR_TOP with SINGLE_TOP reuses an
		// existing home instance and removes the activities above it.
		if (! accueilAffiche) {
			accueilAffiche = true;
			Log.d("PageChargementActivity", "Affiche accueil");
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	private void setPubCliquee(boolean valeur) {
		this.pubCliquee = valeur;
	}

	private boolean isPubCliquee() {
		return this.pubCliquee;
	}

	/**
	 * Every instance here is created on the UI thread (inside runOnUiThread or onPostExecute), so
	 * the no-argument Handler binds to the main looper and handleMessage runs there.
	 */
	private static class PubHandler extends Handler {
		
		PageChargementActivity outerClass = null;
		
		public PubHandler(PageChargementActivity context)
		{
			outerClass = context;
		}
	     @Override
	     public void handleMessage(Message msg) {
	    	 if (outerClass != null) {
	    		// The advert is over whenever this message arrives, so the flag is cleared before
	    		// the pending updates are checked.
	    		outerClass.setPubEnCours(false);
	    		
	    		if (!outerClass.isFinishing()) {
	    		 	// With no updates pending, the finishing path runs. Otherwise the progress
	    		 	// dialog covers the wait, and update() opens home when the last update
	    		 	// finishes.
	    		 	if ((!outerClass.isMajEvmtEnCours()) && (!outerClass.isMajProgEnCours()) && (!outerClass.isMajUserEnCours()) ) {
	    		 		outerClass.runOnUiThread(new Runnable() {
		     	    	   public void run() {
		     	    		  outerClass.finishAndAfficheAccueilListePub();
		     	    	   }
		     	    	});
	    		 	} else {
	    		 		outerClass.runOnUiThread(new Runnable() {
		     	    	   public void run() {
		     	    		  outerClass.pd = ProgressDialog.show(outerClass, "", wrd.get(outerClass, "wrd_actualisation_des_evenements_en_cours"), true);
		     	    	   }
		     	    	});
	    		 	}
	    		}
	    		outerClass.imgvChargement.setVisibility(View.VISIBLE);
	    	 }
		 }
	}
	
	private class ApplicationInitializer extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// The database schema is updated in the background before any advert database read
			// below.
			final PageChargementActivity ctx = PageChargementActivity.this;
			ctx.db = new BDAccess(PageChargementActivity.this);
			ctx.db.updateDataBaseIfNeeded();
	        ctx.jsonData = new JSONFileGetter(PageChargementActivity.this);
	        // The connectivity result is stored in CnCore; onPostExecute reads it back to choose
	        // between the online and offline paths.
	        ConnectivityWatcher cw = ConnectivityWatcher.getInstance(PageChargementActivity.this.getApplicationContext());
	        boolean isConnected = cw.isConnected();
	        CnCore.getInstance(PageChargementActivity.this).setConnected(isConnected);
	        if (isConnected) {
	        	// Online, the misc config download runs as its own task alongside the advert
	        	// update. lancerUpdatePublicite sets pubEnCours before onPostExecute checks it.
	        	new MiscConfigFileDownload().execute("misc.zip");
	        	ctx.lancerUpdatePublicite();
	        } else {
	        	Publicite publicite = null;
	            // Offline, the stored "CHRG" advert is read under the same lock as in update().
	            // Its controller is only built here, and it is shown later in onPostExecute.
	            synchronized(BDAccess.getDbPubPath()) {
	            	ctx.db.openDbPub();
	            	publicite = ctx.db.getPublicitePourEspace("CHRG");
	            	ctx.db.closeDbPub();
	            }
	            
	            if (publicite != null) {
					publiciteController = new PubliciteController(publicite, layPub, PageChargementActivity.this);
					publiciteController.setDelay(DELAY_PUBLICITE);
				 	publiciteController.setClickActionDisabled(true);
					publiciteController.addObserver(ctx);
					setPubEnCours(true);
				}
	        }
	        
	        // The UserManager singleton is created with the application context only when users
	        // are enabled.
	        if (ResourceGetter.getBoolean(PageChargementActivity.this, "CNUtilisateursActif")) {
	        	UserManager.getInstance(PageChargementActivity.this.getApplicationContext());
	        }
			return null;
		}
		
		 @Override
	     protected void onPostExecute(Boolean result) {
	    	 // Only the controller prepared offline: online, the ad update may already have made
	    	 // and shown its own.
	    	 if (publiciteController != null && !CnCore.getInstance(PageChargementActivity.this).isConnected()) {
	    		 publiciteController.afficherPublicite();
	    	 }
	    	 // Offline, no update is launched, so the update flags stay false and PubHandler
	    	 // proceeds to home: once the ad hides after its delay (PUBLICITE_MASQUEE), or straight
	    	 // away when there is none.
	    	 if (CnCore.getInstance(PageChargementActivity.this).isConnected()) {
	    		 setContentActualiseEvenementsProgrammes();
	    	 } else if (publiciteController == null) {
	    		 new PubHandler(PageChargementActivity.this).sendEmptyMessage(0);
	    	 }
		 }
	}
	
	private class MiscConfigFileDownload extends AsyncTask <String, Integer, String>
	 {
		 @Override
	      protected String doInBackground(String...arg) {
			 Context ctx = PageChargementActivity.this;
	        // The URL is built by appending the file name and then the p and av parameters. For
	        // "misc.zip" it becomes cnUpdateURL + "misc.zip&p=" + platform id + "&av=" + current
	        // version.
	        String cnUpdateURL = ResourceGetter.getString(ctx, "CNUpdateURL", ResourceGetter.getInteger(ctx, "idApplication"), ResourceGetter.getString(ctx, "versionBdd"));
	        JSONFileGetter jsonData = new JSONFileGetter(PageChargementActivity.this);
	        String ret = null;
	        String url = cnUpdateURL+arg[0]+"&p="+ResourceGetter.getString(ctx, "idPlateforme")+"&av="+ResourceGetter.getString(ctx, "current_version");
	        if ("misc.zip".equals(arg[0])) {
	        	try {
	        		// The zip goes into the cache directory, with any stale copy deleted first. It
	        		// is extracted and then deleted. On an exception the stack trace is printed
	        		// and the file may remain.
	        		File out = new File(getCacheDir(), arg[0]);
	        		if (out.exists()) {
	        			out.delete();
	        		}
					jsonData.getHttp(url, new FileOutputStream(out));
					jsonData.extractMiscFiles(PageChargementActivity.this, out);
	        		out.delete();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        } else {
	        	// Other names are fetched as text. cn.json is written even if empty, while the two
	        	// plist files are written only when the response is non-empty. The zip path
	        	// returns null.
	        	ret = jsonData.getHttp(url);
	        	if ("cn.json".equals(arg[0])) {
	        		jsonData.WriteCreditsVersion(ctx, "cn", ret);
				} else if ("home-buttons.plist".equals(arg[0]) && !TextUtils.isEmpty(ret)) {
					jsonData.WriteHomeButtonsPLIST(ctx, ret);
				} else if ("home-config.plist".equals(arg[0]) && !TextUtils.isEmpty(ret)) {
					jsonData.WriteHomeButtonsPLIST(ctx, ret);
				}
	        }
	        return ret;
	      }
	 }
}
