/*
 * Screen that checks for and downloads two content sets through the UpdateManager singleton: one
 * identified by an empty ID and one by Multimedia.Type.IMAGE.toString(), both with
 * CNUpdateCode.FULL. onStart registers the activity as an Observer, launches a check for each set
 * when connected, and builds a progress dialog. A button click sets a download flag and relaunches
 * the process, and updateManagerShouldDownloadUpdateCodeWithId answers from those flags.
 * Notifications reach update as HashMaps and become button states, dialog progress, toasts and
 * tracking events, with UI work posted through runOnUiThread. The observer is removed by the back
 * button and in onDestroy.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.cn.UpdateManager.CNUpdateCode;
import com.pelverex.cn.UpdateManager.UpdateManagerController;
import com.pelverex.cn.business.Multimedia;
import com.pelverex.cn.business.Multimedia.Type;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class MiseAJourActivity extends CnActivity implements OnClickListener, Observer, UpdateManagerController {
    
    protected Button btnGuide;
    protected Button btnDiaporama;
    protected Button btnRetour;
    protected TextView txtState;
    protected TextView txtMajGuide;
    protected TextView txtMajDiapos;
    
    protected ProgressDialog pd = null;
    /**
     * Read by updateManagerShouldDownloadUpdateCodeWithId; set to true on a button click, and
     * reset to false when the launch is refused, on an error, at the end of integration, or on
     * cancel.
     */
    protected boolean shouldDownloadGuide = false;
    protected boolean shouldDownloadDiapo = false;

    /**
     * Code and ID of the last download started from a button, used for tracking labels;
     * updatecodeID is also what cancelUpdate passes, so a cancel before any click targets the
     * empty-ID set.
     */
    protected CNUpdateCode Updatecode;
    /**
     * Stays true until a progress notification reaches 100; it gates the switch to a determinate
     * bar and the single reset of the bar to 0.
     */
    protected boolean progress=true;
    /**
     * Never assigned in this class, so it keeps the int default 0 and each pd.show() call restarts
     * the bar at 0.
     */
    protected int resetProgress;
    protected String updatecodeID="";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.miseajour);
        btnGuide = (Button) findViewById(R.id.btnMajGuide);
        btnDiaporama = (Button) findViewById(R.id.btnMajDiaporama);
        btnRetour = (Button) findViewById(R.id.btnRetour);
        txtState = (TextView) findViewById(R.id.txtState);
        txtMajGuide = (TextView) findViewById(R.id.txtMajGuide);
        txtMajDiapos = (TextView) findViewById(R.id.txtMajDiapo);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        
        // The buttons are disabled only when CnCore reports no connection and no active network
        // (-1); with mobile data the type is ConnectivityManager.TYPE_MOBILE (0) and the
        // operator-network warning is shown, while Wi-Fi (1) clears the text.
        boolean isConnected = CnCore.getInstance(MiseAJourActivity.this).isConnected();
        int network = this.isNetworkOrWifiAvailable();
        if(!isConnected && network == -1){
            this.txtState.setText(wrd.get(MiseAJourActivity.this, "wrd_aucune_connexion_disponible"));
            this.btnGuide.setEnabled(false);
            this.btnDiaporama.setEnabled(false);            
        } else if (network == 0) {
            this.txtState.setText(wrd.get(MiseAJourActivity.this, "wrd_application_utilise_reseau_operateur"));
        } else {
            this.txtState.setText("");
        }
        
        // Registered before the launches below so that their completion notifications reach
        // update.
        UpdateManager.getInstance(MiseAJourActivity.this).addObserver(this);
        if (isConnected) {
            this.btnDiaporama.setText(wrd.get(MiseAJourActivity.this, "wrd_recherche_en_cours"));
            this.btnGuide.setText(wrd.get(MiseAJourActivity.this, "wrd_recherche_en_cours"));
            // One check is launched per content set, so each button gets its own later
            // check-finished notification.
            UpdateManager.getInstance(MiseAJourActivity.this).launchUpdateProcessWithUpdateCodeAndIdOnContext( CNUpdateCode.FULL, "",MiseAJourActivity.this, true);
            UpdateManager.getInstance(MiseAJourActivity.this).launchUpdateProcessWithUpdateCodeAndIdOnContext( CNUpdateCode.FULL, Multimedia.Type.IMAGE.toString(), MiseAJourActivity.this, true);
        }
        
        // Initializing progress dialog
        // Made once: a dialog still showing when the user comes back stays the one updated.
        if (this.pd == null) {
            this.pd = new ProgressDialog(MiseAJourActivity.this);
            this.pd.setIndeterminate(true);
            this.pd.setCancelable(true);
            this.pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog, for example with the back key, forwards to
                    // cancelUpdate; the cancel notification is then handled in update.
                    cancelUpdate();
                }
            });
            this.pd.setMessage(wrd.get(MiseAJourActivity.this, "wrd_veuillez_patienter"));
            // The horizontal bar spans 0 to 100, the same range as the progress values read in
            // update.
            this.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.pd.setMax(100);
        }
        
        // Shows the stored last-update dates right away, before any notification arrives.
        refreshUI();
    }
    
    @Override
    public void onClick(View v) {
        UpdateManager um = UpdateManager.getInstance(MiseAJourActivity.this);
        // Compares view identity to tell which of the three buttons was pressed.
        if (v == this.btnGuide) {
            this.shouldDownloadGuide = true;
            // The ID, code, progress state and dialog are set up only when the manager accepts the
            // launch; otherwise the flag goes back to false so a later query answers no.
            if (um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, "",MiseAJourActivity.this, true)) {
            	updatecodeID="";
            	Updatecode = CNUpdateCode.FULL;
                progress=true;
            	// onClick already runs on the UI thread, so this runnable runs at once and the
            	// dialog opens in indeterminate mode until the first progress notification.
            	runOnUiThread(new Runnable() {
    		    public void run() {
    		    	pd.setIndeterminate(true);
    		    	pd.setTitle(wrd.get(MiseAJourActivity.this, "wrd_recherche_en_cours"));
    		    	pd.setCancelable(true);
    		    	pd.show();
    				pd.setProgress(resetProgress);
    		    }
    		});
            	        	
            // The tracking label is built from Updatecode and updatecodeID, which were set just
            // above for this download.
            CnCore.track(CnTrackingCodes.EVENT_MAJ_DEBUT,
            		  CnTrackingCodes.ESPACE_MAJ,
         	          String.format(CnTrackingCodes.ELEMENT_MAJ,
            		 		  UpdateManager.getStringForUpdateCodeWithId(Updatecode,updatecodeID)));
            } else {
                this.shouldDownloadGuide = false;
            }
        } else if (v == this.btnDiaporama) {
            this.shouldDownloadDiapo = true;
            // Same flow as the other button, but with the IMAGE type string as ID, so updatecodeID
            // then targets that set in cancelUpdate and tracking.
            if (um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, Multimedia.Type.IMAGE.toString(), MiseAJourActivity.this, true)) {
            	updatecodeID=Type.IMAGE.toString();
            	Updatecode =CNUpdateCode.FULL;
                progress=true;
            	runOnUiThread(new Runnable() {
    		    public void run() {
    		    	pd.setIndeterminate(true);
    		    	pd.setTitle(wrd.get(MiseAJourActivity.this, "wrd_recherche_en_cours"));
    		    	pd.setCancelable(true);
    		    	pd.show();
    				pd.setProgress(resetProgress);
    		    }
    		});
            	        	
            CnCore.track(CnTrackingCodes.EVENT_MAJ_DEBUT,
                    CnTrackingCodes.ESPACE_MAJ,
         	          String.format(CnTrackingCodes.ELEMENT_MAJ,
         	        		  UpdateManager.getStringForUpdateCodeWithId(Updatecode,updatecodeID)));
            } else {
                this.shouldDownloadDiapo = false;
            }
        } else if (v == this.btnRetour) {
            if(um != null) {
                // Unregisters before finish so this activity gets no further notifications on its
                // way out.
                um.deleteObserver(this);
            }
            finish();
            overridePendingTransition(R.anim.slide_top_to_bottom, R.anim.hold);
        }
    }
    
    @SuppressWarnings("deprecation")
	public void cancelUpdate() {
        // Always cancels with CNUpdateCode.FULL and the ID recorded at the last accepted click.
        UpdateManager.getInstance(MiseAJourActivity.this).cancelUpdateWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, this.updatecodeID);
    }
    
    
    
    /**
     * Returns the active network's type constant, or -1 when the connectivity service or an active
     * network is unavailable.
     */
    public int isNetworkOrWifiAvailable() {
        int result = -1;
        ConnectivityManager conManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conManager != null) {
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

            if (networkInfo != null) {
                result = networkInfo.getType();
            }
        }

        return result;
    }
    
    @Override
    public boolean updateManagerShouldDownloadUpdateCodeWithId(CNUpdateCode updateCode, String ID) {
        Log.i("CNUpdateManager", "updateManagerShouldDownloadUpdateCodeWithId");
        // The ID "I" with FULL returns the diaporama flag, the empty ID with FULL returns the
        // guide flag, and any other pair returns false.
        return ID.equals("I") && updateCode == CNUpdateCode.FULL ? this.shouldDownloadDiapo : ID.equals("") && updateCode == CNUpdateCode.FULL ? this.shouldDownloadGuide : false;
    }
    
    @Override
    public void update(Observable observable, Object data) {
        // Only HashMap payloads are handled; each is dispatched on the value under the
        // notification key.
        if(data instanceof HashMap) {
            final HashMap<?, ?> hm = (HashMap<?, ?>) data;
            // Check-finished and integration-finished share this branch: the error path comes
            // first, then the integration or check handling, and refreshUI runs at the end in
            // every case.
            if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")
                    || hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
                
                Log.i("CNUpdateManager", "CN : " + hm.get("updateManagerNotificationInfoKeyNotification") + " - terminé");
                
                if (hm.get("updateManagerNotificationInfoKeyError") != null) {
                    Log.e("CNUpdateManager", (String) hm.get("updateManagerNotificationInfoKeyError"));
                    // Captures the dialog now, so the runnable dismisses this instance.
                    final ProgressDialog pd      = this.pd;
                    final CNUpdateCode   updateCode  = (CNUpdateCode) hm.get("updateManagerNotificationInfoKeyUpdateCode");
                    // FULL with an empty ID picks btnGuide; every other code or ID falls to
                    // btnDiaporama, which is then disabled and greyed.
                    final Button         btn     = updateCode == CNUpdateCode.FULL && hm.get("updateManagerNotificationInfoKeyID").equals("") ? this.btnGuide : this.btnDiaporama;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            btn.setEnabled(false);
                            btn.setText(wrd.get(MiseAJourActivity.this, "wrd_telecharger"));
                            btn.setTextColor(Color.rgb(190, 190, 190));
                            if(pd != null){
                                pd.dismiss();
                            }
                        }
                    });
                    // Both flags are cleared even though the error concerns only one content set.
                    this.shouldDownloadDiapo = false;
                    this.shouldDownloadGuide = false;
                } else if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
                    // Mise à jour des rubriques.
                    CnCore.getInstance(MiseAJourActivity.this).rechargerListeRubriques();
                    
                    // Cleared before the checks below are relaunched, so their answers to the
                    // download query are false.
                    this.shouldDownloadDiapo = false;
                    this.shouldDownloadGuide = false;
                    
                    if (this.pd != null) {
                        // A local copy is captured so the runnable dismisses the dialog that
                        // existed when the notification came in.
                        final ProgressDialog pd = this.pd;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MiseAJourActivity.this, wrd.get(MiseAJourActivity.this, "wrd_mise_a_jour_terminee"), Toast.LENGTH_SHORT).show();
                                pd.dismiss();
                            } });
                    }
                    

                    // The completion event reuses the code and ID recorded by the last accepted
                    // click.
                    CnCore.track(CnTrackingCodes.EVENT_MAJ_COMPLETE,
           	        		  CnTrackingCodes.ESPACE_MAJ,
            	        	  String.format(CnTrackingCodes.ELEMENT_MAJ,
            	        			  UpdateManager.getStringForUpdateCodeWithId(Updatecode,updatecodeID)));
                        
                    // Relancer une vérification
                    UpdateManager.getInstance(MiseAJourActivity.this).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, "",this);
                    UpdateManager.getInstance(MiseAJourActivity.this).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, Multimedia.Type.IMAGE.toString(), this);                    
                } else {
                	if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")) {
                        
                		// Values are read on the notifying thread and captured as finals for the
                		// UI runnable below.
                		final boolean isUpToDate = (Boolean) hm.get("updateManagerNotificationInfoKeyIsUpToDate");
                		final CNUpdateCode           uptCode = (CNUpdateCode) hm.get("updateManagerNotificationInfoKeyUpdateCode");
                		final String               updateId  = (String) hm.get("updateManagerNotificationInfoKeyID");
                		final Button                  btnG    = this.btnGuide;
                		final Button                  btnD    = this.btnDiaporama;
                		Log.i("debugmsg", "Check_finished");
                    	runOnUiThread(new Runnable() {
                            public void run() {
                            	if (isUpToDate) {
                            		String wrdAJour = wrd.get(MiseAJourActivity.this, "wrd_contenu_a_jour");
                            		// When up to date, the empty-ID check disables only btnG,
                            		// while any other check disables both buttons; when not up to
                            		// date, only the matching button is enabled with the download
                            		// text.
                            		if(uptCode == CNUpdateCode.FULL  && "".equals(updateId)) {
                            			btnG.setEnabled(false);
                                		btnG.setText(wrdAJour);
                                	} else {
                                		btnG.setEnabled(false);
                                		btnG.setText(wrdAJour);
                                		btnD.setEnabled(false);
                                		btnD.setText(wrdAJour);
                                	}	
                                } else {
                                	String wrdTel = wrd.get(MiseAJourActivity.this, "wrd_telecharger");
                                	if(uptCode == CNUpdateCode.FULL  && "".equals(updateId)) {
                                		btnG.setEnabled(true);
                                		btnG.setText(wrdTel);
                                	} else {
                                		btnD.setEnabled(true);
                                		btnD.setText(wrdTel);
                                	}
                                }
                            }       		
                        });	
                	}
                }
                
                
                // Runs after every finished notification so the date labels show any date just
                // stored.
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshUI();
                    }
                });
            } else if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerNotificationInfoKeyCancel")) {
            	// Cancel path: a toast, a new check for the ID carried by the notification, a
            	// tracking event, then both flags reset.
            	runOnUiThread(new Runnable() {		
                public void run() {
            			  Toast.makeText(MiseAJourActivity.this, wrd.get(MiseAJourActivity.this, "wrd_mise_a_jour_annule"), Toast.LENGTH_SHORT).show();
            		  }
            	});
            	
           
          	//Relancement du check 
            UpdateManager.getInstance(MiseAJourActivity.this).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, hm.get("updateManagerNotificationInfoKeyID").toString(),MiseAJourActivity.this);  
            CnCore.track(CnTrackingCodes.EVENT_MAJ_ANNULE,
             	           CnTrackingCodes.ESPACE_MAJ,
            	           String.format(CnTrackingCodes.ELEMENT_MAJ,
            	        		   UpdateManager.getStringForUpdateCodeWithId(Updatecode,updatecodeID)));
                 	this.shouldDownloadDiapo = false;
                this.shouldDownloadGuide = false;
            		}else if (hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerProgressChangedNotification")) {
                // While progress is true, each progress notification posts a switch to a
                // determinate bar with the downloading title.
                if (this.progress) {
                	runOnUiThread(new Runnable() {
					public void run() {
                        MiseAJourActivity.this.pd.setIndeterminate(false);
                        MiseAJourActivity.this.pd.setTitle(wrd.get(MiseAJourActivity.this, "wrd_telechergement_en_cours"));
					}
                	});
                    
                }
                // Example: at 40 the bar shows 40; at 100 the title changes to integration, the
                // bar drops to 0 once, cancelling is blocked and progress becomes false, so later
                // values under 100 only move the bar.
                if (((Integer) hm.get("updateManagerNotificationInfoKeyProgress")).intValue() >= 100) {
                	runOnUiThread(new Runnable() {
					public void run() {
                        MiseAJourActivity.this.pd.setTitle(wrd.get(MiseAJourActivity.this, "wrd_integration_des_donnees"));
                        if (MiseAJourActivity.this.progress) {
                        	MiseAJourActivity.this.pd.setProgress(0);
                        	}
                        MiseAJourActivity.this.pd.setCancelable(false);
                        MiseAJourActivity.this.progress=false;
					}});
                } else {
                	runOnUiThread(new Runnable() {
					public void run() {
                	MiseAJourActivity.this.pd.setProgress((Integer) hm.get("updateManagerNotificationInfoKeyProgress"));
					}});
                }   
            }
        }
    }
    
    protected void refreshUI() {
        // Long date and medium time in the device locale, applied to both stored dates.
        DateFormat       f      = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault());
        Date             dGuide = UpdateManager.getLastUpdateDateForUpdateCodeAndId(this, CNUpdateCode.FULL, "");
        Date             dDiapos = UpdateManager.getLastUpdateDateForUpdateCodeAndId(this, CNUpdateCode.FULL, Type.IMAGE.toString());        
        // A null date, meaning none is stored for that set, shows the wrd_jamais text instead.
        this.txtMajGuide.setText(dGuide != null ? f.format(dGuide) : wrd.get(this, "wrd_jamais"));
        this.txtMajDiapos.setText(dDiapos != null ? f.format(dDiapos) : wrd.get(this, "wrd_jamais"));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        UpdateManager selfUpdateManager = UpdateManager.getInstance(MiseAJourActivity.this);
        if (selfUpdateManager != null) {
            // Removing the observer here stops notifications from reaching this activity's views
            // after it is destroyed.
            selfUpdateManager.deleteObserver(this);
        }
    }

}
