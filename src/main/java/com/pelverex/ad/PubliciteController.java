package com.pelverex.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelverex.cn.BDAccess;
import com.pelverex.cn.CnCore;
import com.pelverex.cn.CnTrackingCodes;
import com.pelverex.cn.R;
import com.pelverex.cn.ResourceGetter;
import com.pelverex.cn.WebViewActivity;
import com.pelverex.cn.wrd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

///
/// Classe associée au controle d'une publicité (AFFICH, MASQUE, CLIQUE)
///
public class PubliciteController extends Observable implements View.OnClickListener {
	
	/// Énumération des changements d'états possibles auxquels s'attendent les observateurs
	public enum PubliciteControllerChange {
		PUBLICITE_AFFICHEE,
		PUBLICITE_MASQUEE,
		PUBLICITE_CLIQUEE
	}
	
	/// Instance de la publicité
	protected Publicite publicite = null;
	/// Vue dans laquelle la publicité doit s'afficher
	protected ViewGroup espace = null;
	/// Nombre de millisecondes pendant lesquelles la publicité doit afficher
	/// (valeur négative pour que la publicité reste affichée indéfiniment)
	protected int delay = -1;
	/// Activité associée à la vitrine de l'objet (pour passer en contexte pour la gestion du clic publicitaire)
	protected Activity ctx = null;
	/// Instance de la vue affichée
	protected View viewPub = null;
	/// Cette variable permet de savoir si la publicité est actuellement affichée
	protected boolean affichee = false;
	/// Cette variable permet au développeur d'annuler l'action par défaut de 
	/// la vue publicitaire associée à cette instance de l'objet lorsque l'utilisateur clique
	/// dessus (limitée aux vues webview et Imageview)
    protected boolean disableClickAction = false;
    
    
    private Integer _idRubriqueContext = null;

    /**
     * Créer une instance de PubliciteController
     * @param publicite Instance de la publicité
     * @param espace Vue dans laquelle la publicité doit s'afficher
     * @param ctx Activité associée à la vitrine de l'objet (pour passer en contexte pour la gestion du clic publicitaire)
     */
    public PubliciteController(Publicite publicite, ViewGroup espace, Activity ctx) {
    	setPublicite(publicite);
    	setEspace(espace);
    	setContext(ctx);
    }
    
    
    /// Accesseur sur la propriété publicite
	public Publicite getPublicite() { return publicite; }
	/// Mutateur sur la propriété publicite
    protected void setPublicite(Publicite valeur) { publicite = valeur; }
    
    /// Accesseur sur la propriété espace
	public ViewGroup getEspace() { return espace; }
	/// Mutateur sur la propriété espace
    protected void setEspace(ViewGroup valeur) { espace = valeur; }
    
    /// Accesseur sur la propriété delay
	public int getDelay() { return delay; }
	/// Mutateur sur la propriété delay
    public void setDelay(int valeur) { delay = valeur; }
    
    /// Accesseur sur la propriété ctx
	public Activity getContext() { return ctx; }
	/// Mutateur sur la propriété ctx
    protected void setContext(Activity valeur) { ctx = valeur; }
    
    /// Accesseur sur la propriété viewPub
	public View getViewPub() { return viewPub; }
	/// Mutateur sur la propriété viewPub
    protected void setViewPub(View valeur) { viewPub = valeur; }
    
    /// Accesseur sur la propriété affichee
	public boolean isPubliciteAffichee() { return affichee; }
	/// Mutateur sur la propriété affichee
    protected void setPubliciteAffichee(boolean valeur) { affichee = valeur; }
    
    /// Accesseur sur la propriété disableClickAction
	public boolean isClickActionDisabled() { return disableClickAction; }
	/// Mutateur sur la propriété disableClickAction
    public void setClickActionDisabled(boolean valeur) { disableClickAction = valeur; }
    
    /**
     * Afficher la publicité
     */
    public void afficherPublicite() {
    	
    	// A displayed ad is hidden first, so the space never holds two ad views from this
    	// controller.
    	if (isPubliciteAffichee())
    		masquerPublicite();
    	
    	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	if (Publicite.Type.IMAGE == getPublicite().getType()) {
    		ImageView imgPub = (ImageView)inflater.inflate(R.layout.pub_image, null);
    		Drawable drawable = ((PubliciteImage)getPublicite()).getDrawable();
    		imgPub.setImageDrawable(drawable);
    		
    		float pubHeight = ((PubliciteImage)getPublicite()).getHeight();
    		float pubWidth = ((PubliciteImage)getPublicite()).getWidth();	
    		int width, height;
    		
    		// The longer side fills the space and the other keeps the ratio: a 300x100 image in a
    		// 600-wide space gets 600x200; a 100x200 image in a 400-high space gets 200x400.
    		if (pubWidth > pubHeight) {
    			width = getEspace().getWidth();
    			height = (int)((width * pubHeight) / pubWidth);;
    		} else {
    			height = getEspace().getHeight();
    			// With a zero size the float division gives NaN, and casting it gives 0, so the
    			// test below skips the layout parameters.
    			width = (int)((height * pubWidth) / pubHeight);
    		}
    		
    		// The space reports 0 before it is laid out; the inflated layout's own size is then
    		// kept.
    		if ((width > 0) && (height > 0)) {
    			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        		imgPub.setLayoutParams(lp);
    		}
    		
    		imgPub.setOnClickListener(this);
    		setViewPub(imgPub);
    	} else if (Publicite.Type.HTML == getPublicite().getType()) {
    		WebView wvPub = (WebView)inflater.inflate(R.layout.pub_html, null);
    		// The XML header is prepended to the HTML and the data declared as UTF-8 so that
    		// accented text decodes correctly.
    		wvPub.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + ((PubliciteHTML)getPublicite()).getHTML(), "text/html; charset=utf-8", "utf-8");
    		wvPub.setOnClickListener(this);
    		setViewPub(wvPub);
       }else if (getPublicite() instanceof PubliciteGAD && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) ==  ConnectionResult.SUCCESS) {
            AdView av = new AdView(getContext());
            
            // A fixed ad unit id comes from the JSON; in auto mode it is looked up from the
            // context rubrique and saved with setAutoCaId.
            if (!((PubliciteGAD)getPublicite()).isAuto())
                av.setAdUnitId(((PubliciteGAD)getPublicite()).getCaId());
        
            else if (getIdRubriqueContext() != null) {
                String auid = PubliciteParameters.getInstance(getContext()).getAdUnitID(getIdRubriqueContext().toString());
                if (auid != null) {
                    av.setAdUnitId(auid);
                    ((PubliciteGAD)getPublicite()).setAutoCaId(auid);
                }
            }

            av.setAdSize(AdSize.BANNER);
            av.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Observers are notified here, once AdMob has an ad, and not at the end of
                        // afficherPublicite.
                        ProgressBar pb = (ProgressBar)viewPub.findViewById(R.id.pbLayPub);
                        if (pb != null)
                            pb.setVisibility(View.GONE);

                        setChanged();
                        notifyObservers(PubliciteControllerChange.PUBLICITE_AFFICHEE);
                    }
        
                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        setChanged();
                        // Both leaving the app and opening an overlay count as a click for
                        // observers.
                        notifyObservers(PubliciteControllerChange.PUBLICITE_CLIQUEE);
                    }
        
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        setChanged();
                        notifyObservers(PubliciteControllerChange.PUBLICITE_CLIQUEE);
                    }
                });
            setViewPub(av);

            // Colours are RGB hex strings without '#', sent as AdMob network extras.
            Bundle extras = new Bundle();
            extras.putString("color_bg", "FFFFFF");
            extras.putString("color_bg_top", "FFFFFF");
            extras.putString("color_border", "FFFFFF");
            extras.putString("color_link", "C83507");
            extras.putString("color_text", "000000");
            extras.putString("color_url", "C83507");

            AdMobExtras ae = new AdMobExtras(extras);
                
            AdRequest.Builder arb = new AdRequest.Builder();
            // Requests from these devices are served test ads.
            arb.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            arb.addTestDevice("B578C70683F5388210473E88AC9F3109");
            arb.addNetworkExtras(ae);

            // On transmet la position de l'appareil à la requête, si elle est disponible :
            CnCore core = CnCore.getInstance(getContext());
            if (core.isGeolocalised())
                {
                    Location l = core.getCurrentSDKLocation();
                    if (l != null)
                        arb.setLocation(l);
                }
            
            // loadAd only runs once an ad unit id has been set; in auto mode with no context
            // rubrique or no mapping, the banner stays empty.
            if (av.getAdUnitId() != null)
                av.loadAd(arb.build());
    	}

    	// A Google ad without Play services has no view: the space then shows empty, as when
    	// AdMob loads nothing.
    	if (getViewPub() != null)
    		getEspace().addView(getViewPub());
    	getEspace().setVisibility(View.VISIBLE);
    	ProgressBar pbLayPub = (ProgressBar)getEspace().findViewById(R.id.pbLayPub);
    	if (pbLayPub != null)
    		pbLayPub.setVisibility(View.GONE);
    	setPubliciteAffichee(true);
    	
    	// A negative delay keeps the ad shown. new Handler() binds to the calling thread's Looper,
    	// so this method must run on a thread that has one, such as the UI thread.
    	if (getDelay() >= 0)
    		new Handler().postDelayed(new Runnable() {
				public void run() {
					masquerPublicite();
				}
			}, getDelay());
    	
        // On ne prévient les observateurs que si la pub n'est pas pubGAD (gérée en asynchrone)
        // la notification se fait alors dans la callback d'AdMob
        if  (!(getPublicite() instanceof PubliciteGAD)){
            setChanged();
            notifyObservers(PubliciteControllerChange.PUBLICITE_AFFICHEE);
        }
    }
    
    /**
     * Masquer la publicité
     */
    public void masquerPublicite() {
    	// The view is removed on the UI thread so this can be called from any thread. The flag and
    	// the notification change at once, before the removal has run.
    	if (isPubliciteAffichee()) {
    		getContext().runOnUiThread(new Runnable() {
        		public void run() {
        			getEspace().removeView(getViewPub());
        			getEspace().setVisibility(View.GONE);
        		}
        	});
        	setPubliciteAffichee(false);
        	
        	setChanged();
            notifyObservers(PubliciteControllerChange.PUBLICITE_MASQUEE);
    	}
    }
    
    /**
     * Simuler un clic sur la vue associée à la publicité
     */
    public void simulateClick() {
    	// Goes through the same view check, so nothing happens unless a view is displayed.
    	onClick(getViewPub());
    }
    
    /**
     * Fonction de gestion du clic sur la publicité
     */
	@Override
	public void onClick(View v) {
		// Observers are told about the click even when the default action is disabled.
		if (v == getViewPub()) {
			setChanged();
			notifyObservers(PubliciteControllerChange.PUBLICITE_CLIQUEE);
		
			if (!isClickActionDisabled()) {
				try {
					// On lance l'action associée au clic
					if ((getPublicite().getUrlAction() != null) && 
						(getPublicite().getUrlAction().length() > 0)) {
						
                        // On analyse l'URL d'action pour déterminer le module visé
                        String url = getPublicite().getUrlAction();
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        String host = uri.getHost();
                        List<String> pathSegments = uri.getPathSegments();
                        // get(0) throws when the URL has no path; the outer catch absorbs it and
                        // no action runs.
                        String module = pathSegments.get(0);

                        if (Publicite.JSON_LIST_OBJETS.equals(module))
                            {
                                // cas d'une liste d'objets contenue dans le pathSegment 1 (voir exemple suivant)
    						
                                // ex url => capt://application.iphone/list_objets/TPE_4785,COM_5879,TPE_4508
                                // pathSegments => [list_objets, 'TPE_4785,COM_5879,TPE_4508']
                                List<String> listIds = pathSegments.subList(1, pathSegments.size());
						
                                // Only the first segment after the module is read; later segments
                                // are ignored.
                                if (listIds.size() > 0){
							
                                    String strListIds = listIds.get(0);
                                    String[] arrIds = TextUtils.split(strListIds,",");
                                    List<String> listIdsToCheck = Arrays.asList(arrIds);
                                    // Ids missing from the local database are dropped, so nothing
                                    // opens when none of them are found.
                                    ArrayList<String> objetsVerifies = checkListeIdsObjet(listIdsToCheck);

                                    if (objetsVerifies.size() > 0){
                                        // One remaining id gives
                                        // "<scheme>://<host>/list_objets_fiche" with idObjet.
                                        // Several give ".../list_objets" with idObjets and a back
                                        // button label.
                                        String uristring = scheme + "://" + host + "/" + module;
                                        Bundle bundle = new Bundle();
                                        if (objetsVerifies.size() == 1)
                                            {
                                                // ouvrir une woutrine sur cet objet
                                                uristring += "_fiche";
                                                bundle.putString("idObjet", objetsVerifies.get(0));
                                            }
                                        else
                                            {
                                                // ouvrir une liste des objets 
                                                bundle.putStringArrayList("idObjets", objetsVerifies);
                                                bundle.putString("backButtonText", wrd.get(this.ctx, "wrd_precedent"));
                                            }
                                        Intent intent = new Intent(ResourceGetter.getString(this.ctx,"intent_action_pub_clicked"), Uri.parse(uristring));
                                        intent.putExtras(bundle);
                                        ctx.startActivity(intent);                                        
						
                                    }
						
						
                                }
                            }
                        else if (Publicite.JSON_TYPE_HTML.equals(module))
                            {
                                try {
                                    JSONObject jsonAction = getPublicite().getJsonActionAsJson();
                                    // The action JSON must have exactly one member, whose "type"
                                    // is "html" and whose "value" holds the page.
                                    if (jsonAction != null && jsonAction.length() == 1){
                                        String firstKey = null;
                                        if (jsonAction.keys().hasNext())
                                            {
                                                firstKey = jsonAction.keys().next().toString();
                                            }
                                        String type = jsonAction.getJSONObject(firstKey).getString("type");
                                        if (Publicite.JSON_TYPE_HTML.equals(type)){
                                            // charger cette html dans une woutrine web

                                            String html = jsonAction.getJSONObject(firstKey).getString("value");
                                            Intent intent = new Intent(this.ctx,WebViewActivity.class);
                                            intent.putExtra("html", html);
                                            intent.putExtra("titleText", wrd.get(this.ctx, "wrd_publicite"));
                                            // The tracking code is the ESPACE_PUB format filled
                                            // with this ad's database id.
                                            intent.putExtra("trckFromEspace", String.format(CnTrackingCodes.ESPACE_PUB, Integer.valueOf(publicite.getIdPub()).toString()));
                                            ctx.startActivity(intent);
                                        }

                                    }
                                }
                                catch (Exception ex){
                                    ex.printStackTrace(); // possible si problème de décodage
                                }

                            }
						
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


    /**
     * Order and duplicates of the input ids are kept. The database is opened and closed on each
     * call.
     */
    private ArrayList<String> checkListeIdsObjet(List<String> listeIds){
        ArrayList<String> retour = new ArrayList<String>();
        // On ne garde que les identifiants des objets présents en base
        BDAccess db = new BDAccess(this.ctx);
        db.open();

        for (String id : listeIds){

            if (db.existeObjet(id))
                retour.add(id);
        }

        db.close();
        return retour;

    }


    private Integer getIdRubriqueContext(){
        return _idRubriqueContext;
    }

    public void setIdRubriqueContext(Integer idRubriqueContext){
        this._idRubriqueContext = idRubriqueContext;
    }

}
