/*
 * Shows one Objet's media as a horizontal bar of up to four tappable cells: slideshow,
 * audio/video, game and special offer. The counts in the local database set each cell's state,
 * badge, opacity and picture, and preparerGrille inflates a cell for every element that is not
 * empty. A tap either starts the content at once or asks UpdateManager to download it, with a
 * progress dialog. The bar observes UpdateManager, reacts only to notifications whose ID equals
 * updatecodeID, and starts the pending media once waitingForLaunch is set. Call refresh after
 * construction (and setDelegate), and call destroy to stop audio and unregister the observer.
 */
package com.pelverex.cn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.pelverex.cn.UpdateManager.CNUpdateCode;
import com.pelverex.cn.UpdateManager.UpdateManagerController;
import com.pelverex.cn.business.Audio;
import com.pelverex.cn.business.Image;
import com.pelverex.cn.business.Lieu;
import com.pelverex.cn.business.Multimedia;
import com.pelverex.cn.business.Multimedia.AudioVideoState;
import com.pelverex.cn.business.Multimedia.DiaporamaState;
import com.pelverex.cn.business.Multimedia.JeuState;
import com.pelverex.cn.business.Multimedia.OffreSpecialeState;
import com.pelverex.cn.business.Multimedia.Type;
import com.pelverex.cn.business.Objet;
import com.pelverex.cn.business.Video;
import com.pelverex.cn.game.Game;
import com.pelverex.cn.game.Game.TypeJeu;
import com.pelverex.cn.game.GameItinerary;
import com.pelverex.cn.game.GameItineraryStep;
import com.fenlador.commons.AudioPlayer;
import com.fenlador.commons.AudioPlayer.AudioPlayerData;
import com.fenlador.commons.AudioPlayer.AudioPlayerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as three listeners at once: the audio player's listener (to animate the audio/video cell),
 * an Observer of UpdateManager notifications, and the controller UpdateManager asks before
 * downloading.
 */
public class MediaBar implements AudioPlayerListener, Observer, UpdateManagerController {

	/**
	 * Cell sizes are in dip; preparerGrille multiplies them by the screen density, so 80 dip at
	 * density 2.0 gives a 160 px cell.
	 */
	protected static final int MEDIABAR_DIAPO_WIDTH_NORMAL = 80;
	protected static final int MEDIABAR_DIAPO_HEIGHT_NORMAL = 80;
	/**
	 * Size used by cells with an icon, or by a slideshow that has no picture of its own to show.
	 */
	protected static final int MEDIABAR_DIAPO_WIDTH_EMPTY = 60;
	protected static final int MEDIABAR_DIAPO_HEIGHT_EMPTY = 60;
	/**
	 * Width of the spacer view placed between two visible cells; its height is 1 px.
	 */
	protected static final int MEDIABAR_ELEMENT_SEPARATOR_WIDTH = 37;
	
	/**
	 * Key in overrideParameters whose value must be a HashMap with an "idObjetVisite" String
	 * entry; getOverridingIdObjet reads it to run the game of another objet.
	 */
	public static final String OVERRIDE_PARAMETER_NAME_GAME_ITINERARY = "overrideItinerary";
	
	protected HorizontalScrollView scrollMediaBar = null;
	protected ViewGroup layMediaBar = null;
		
	protected Activity activity = null;
	protected View rootView = null;
	protected Objet objet = null;
	
	protected MediaBarDelegate delegate = null;
	protected ProgressDialog pd = null;
	
	/**
	 * Multimedia ids per Type, replaced on each refresh; launchDiaporama reads the first IMAGE id
	 * for tracking, so refresh must have run before a slideshow is launched.
	 */
	protected HashMap<Type, ArrayList<Integer>> idsMultimedia;
	
	/**
	 * Id and Type of the item the user picked; after a download is integrated, update() uses the
	 * id to fetch exactly that audio or video.
	 */
	protected String multimediaClickedId;
	protected Type multimediaClickedType;
	
	/**
	 * Built as "<objet id>,<Type>" by the play methods; notificationConcernsInstance compares each
	 * notification ID with it, and cancelUpdate sends it to UpdateManager.
	 */
	protected String updatecodeID = "";
	protected CNUpdateCode upDateCode;
	/**
	 * True while a download is running and false once progress has reached 100; update() picks how
	 * it fills the dialog's progress from this flag.
	 */
	protected boolean progress = true;

	/**
	 * Order of this list is the order of the cells on screen: DIAPO, AUDIOVIDEO, JEU, then OFFRE,
	 * as built by getMediaBarElements.
	 */
	protected List<MediaBarElement> elements = new ArrayList<MediaBarElement>();
		
	protected AudioPlayer audioPlayer = null;
	
	/**
	 * Created on the first addOverrideParameter call, so it stays null until something is added.
	 */
	private HashMap<String,Object> overrideParameters;
	
	/**
	 * Set by a tap that may need a download; each launch runnable in update() checks it and resets
	 * it to false before launching, so one tap starts the media at most once through those paths.
	 */
	private boolean waitingForLaunch = false;
	
	//----------------
	
	public interface MediaBarDelegate {
		/**
		 * Callbacks for download and launch events; only playDiaporama and the audio/video
		 * download paths make showing the progress dialog depend on a delegate being set.
		 */
		public void mediaBarDidStartDownloadingContent(MediaBar instance, String updateID);
		public void mediaBarDidFinishDownloadingContent(MediaBar instance, boolean isError);
		public void mediaBarWillLaunchDiaporama(MediaBar instance);
		public void mediaBarDidLaunchDiaporama(MediaBar instance);
		public void mediaBarWillLaunchAudio(MediaBar instance);
		public void mediaBarDidLaunchAudio(MediaBar instance);
		public void mediaBarWillLaunchVideo(MediaBar instance);
		public void mediaBarDidLaunchVideo(MediaBar instance);
		public void mediaBarWillLaunchJeu(MediaBar instance);
		public void mediaBarDidLaunchJeu(MediaBar instance);
		public void mediaBarWillLaunchOffreSpeciale(MediaBar instance);
		public void mediaBarDidLaunchOffreSpeciale(MediaBar instance);
		public boolean mediaBarShouldIncludeBlockedContent(MediaBar instance);	//les donnees bloquees doivent elles etre incluses
	}
	
	//----------------
	
	protected static class MediaBarElement {
		/**
		 * Display state of one cell; the set*State methods fill it and preparerGrille turns it
		 * into views.
		 */
		public Drawable drawable;
		/**
		 * Opacity from 0 to 255 applied to the cell picture; 178 is about 70 % of 255 and marks
		 * content whose data is not all local.
		 */
		public Integer alphaDrawable = 255;
		public boolean hasBadge = false;
		/**
		 * When true, the badge shows only for a count of 2 or more, so a single audio or video
		 * shows no number.
		 */
		public boolean hideBadgeIfZeroOrOne = false;
		public MediaBarElementType type = null;
		public int badge = 0;
		/**
		 * Text that replaces the numeric badge when set, as refresh does with a check mark for a
		 * completed itinerary step.
		 */
		public String textBadge = null;
		public Drawable drawableBadge = null;
		/**
		 * Empty elements get no cell; the set*State methods clear this flag only when at least one
		 * item exists.
		 */
		public boolean empty = false;
		/**
		 * Holds a DiaporamaState, AudioVideoState, JeuState or OffreSpecialeState matching the
		 * element type; isOkMedia compares it to decide whether content can start without
		 * downloading.
		 */
		public Object availabilityState = null;
		/**
		 * Cell view from the last preparerGrille run; used to animate the audio cell and to
		 * invalidate the buttons.
		 */
		public View rootView = null;
		public Integer widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
		public Integer heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
	}
	
	/**
	 * Kinds of cells; onMediaBarElementClicked maps each to its play method.
	 */
	protected enum MediaBarElementType {
		DIAPO,
		AUDIOVIDEO,
		JEU,
		OFFRE
	}
	
	// ###############################################################################
	
	public MediaBar(Activity activity, View rootView, Objet objet) {
		// Views are looked up before the elements are built, and this registers with the
		// UpdateManager singleton, which keeps a reference until destroy removes it.
		super();
		
		this.activity = activity;
		this.rootView = rootView;
		this.objet = objet;
		
		getLayoutElements();
		getMediaBarElements();
		
		this.audioPlayer = new AudioPlayer(activity	);
		this.audioPlayer.setListener(this);
		
		// From here on update() receives every UpdateManager notification;
		// notificationConcernsInstance filters the ones meant for this bar.
		UpdateManager.getInstance(activity).addObserver(this);
	}
	
	/**
	 * Overrides are not applied here; they take effect on the next refresh, playJeu or launchJeu,
	 * which read them through getOverridingIdObjet.
	 */
	public void addOverrideParameter(String name, Object value) {
		if(overrideParameters == null) {
			overrideParameters = new HashMap<String,Object>();
		}
		overrideParameters.put(name, value);
	}
	
	/**
	 * Keeps the map instance and only empties it, so later lookups find no override.
	 */
	public void clearOverrideParameters() {
		if(overrideParameters != null) {
			overrideParameters.clear();
		}
	}
	
	public void setDelegate(MediaBarDelegate delegate) {
		this.delegate = delegate;
	}

	public Objet getObjet() {
		return(this.objet);
	}

	/**
	 * Undoes the constructor's registration and stops any playing audio; no other notification
	 * reaches update() once this returns.
	 */
	public void destroy() {
		UpdateManager.getInstance(activity).deleteObserver(this);
		this.audioPlayer.stopPlaying();
	}
	
	protected void getLayoutElements() {
		// The root view must contain both ids, otherwise the later casts and calls on these fields
		// fail.
		this.layMediaBar = (ViewGroup) this.rootView.findViewById(R.id.layMediaBar);
		this.scrollMediaBar = (HorizontalScrollView) this.rootView.findViewById(R.id.scrollMediaBar);
	}
		
	private Drawable getDrawableWithBackgroundColor(int drawableResId, int color) {
		// Draws the colour first and the resource bitmap on top, so transparent pixels of the icon
		// show the colour; the result has the icon's own pixel size.
		Bitmap oriBitmap = BitmapFactory.decodeResource(this.activity.getResources(), drawableResId);
		Bitmap backgroundBitmap = Bitmap.createBitmap(oriBitmap.getWidth(), oriBitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBitmap);
		canvas.drawColor(color);
		canvas.drawBitmap(oriBitmap, 0, 0, null);
		BitmapDrawable bd = new BitmapDrawable(this.activity.getResources(), backgroundBitmap);
		return(bd);
	}
	
	protected void getMediaBarElements() {
		
		// Cleared first so that calling this again rebuilds the four elements instead of appending
		// duplicates.
		this.elements.clear();
		
		MediaBarElement element = null;
		
		
		
		// All four elements start empty and hidden; their real state, and the drawables of the
		// slideshow and audio/video cells, come later from calculateAndUpdateMultimediaStates.
		element = new MediaBarElement();
		element.type = MediaBarElementType.DIAPO;
		element.hasBadge = true;
		element.hideBadgeIfZeroOrOne = false;
		element.widthDip = MEDIABAR_DIAPO_WIDTH_NORMAL;
		element.heightDip = MEDIABAR_DIAPO_HEIGHT_NORMAL;
		element.empty = true;
		
		this.elements.add(element);
		
		// Unlike the slideshow badge, this badge hides for counts below 2.
		element = new MediaBarElement();
		element.type = MediaBarElementType.AUDIOVIDEO;
		element.hasBadge = true;
		element.hideBadgeIfZeroOrOne = true;
		element.widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
		element.heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
		element.empty = true;
		
		this.elements.add(element);
		
		// Game and offer icons are built once here on the "navBar" colour; refresh may swap the
		// game icon when an itinerary override is active.
		element = new MediaBarElement();
		element.type = MediaBarElementType.JEU;
		element.drawable = getDrawableWithBackgroundColor(R.drawable.jouer, ResourceGetter.getColor(activity, "navBar"));
		element.hasBadge = false;
		element.widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
		element.heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
		element.empty = true;
		
		this.elements.add(element);

		element = new MediaBarElement();
		element.type = MediaBarElementType.OFFRE;
		element.drawable = getDrawableWithBackgroundColor(R.drawable.offresspeciales, ResourceGetter.getColor(activity, "navBar"));
		element.hasBadge = false;
		element.widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
		element.heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
		element.empty = true;
		
		this.elements.add(element);
	}
	
	// ###############################################################################
	
	public void refresh() {
		
		// la barre n'est pas encore mise en page : on reessaie un peu plus tard
		if (this.scrollMediaBar.getWidth()<1)
		{
			// Until the scroll view has been laid out its width is 0, so refresh reposts itself
			// every 50 ms on the calling thread's Looper and does the work on the first pass after
			// layout.
			new Handler().postDelayed(new Runnable() {
				  @Override
				  public void run() {
					    refresh();
				  }
				}, 50);
		}
		else
		{
			// #####################################
			// RECUPERATION DES ID EXISTANTS POUR LES DIFFERENTS TYPES
			BDAccess db = new BDAccess(this.activity);
			// Fetches, per Type, the ids of the objet's multimedia, including blocked items only
			// when the delegate asks for them.
			db.open();
			
			boolean includeBlocked = false;
			if(delegate != null) {
				includeBlocked = delegate.mediaBarShouldIncludeBlockedContent(this);
			}
			
			this.idsMultimedia = db.getIdsMultimedia(this.objet.getId(), includeBlocked);
			db.close();
			
			//id objet overridé + jeu itinéraire => modifie image du jeu
			String idObjetForGame = getOverridingIdObjet();
			
			// Only when an itinerary override is set: the game cell then stands for the overriding
			// objet's game, and its list in idsMultimedia is replaced.
			if(idObjetForGame != null) {
				
				byte[] jeuData = null;
				db.open();
				// Any failure is printed and leaves jeuData null, which skips the whole override
				// step.
				try {
					jeuData = db.getJeuDataForIdObjet(idObjetForGame);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					db.close();
				}
				if(jeuData != null) {
					// The game type is read from the stored plist bytes; only an ITINERAIRE game
					// changes the game cell.
					TypeJeu jeuType = Game.getTypeJeuFromPList(jeuData);
					if(jeuType == TypeJeu.ITINERAIRE) {
						db.open();
						int idJeu = db.getIdJeuForIdObjet(idObjetForGame);
						db.close();
						
						// An id of 0 means no game was found for the overriding objet, so nothing
						// is changed.
						if(idJeu != 0) {
							// The JEU list ends up holding exactly this one id, whether it existed
							// before or not.
							if(this.idsMultimedia.containsKey(Type.JEU)) {
								this.idsMultimedia.get(Type.JEU).clear();
							}
							else {
								ArrayList<Integer> list = new ArrayList<Integer>();
								this.idsMultimedia.put(Type.JEU, list);
							}
							
							this.idsMultimedia.get(Type.JEU).add(idJeu);
							
							for(MediaBarElement element : this.elements) {
								if(element.type == MediaBarElementType.JEU) {
									
									// The flash icon replaces the default play icon only for the
									// JEU element.
									element.drawable = getDrawableWithBackgroundColor(R.drawable.flash,ResourceGetter.getColor(activity, "navBar"));
									
									if(this.objet instanceof Lieu) {
										
										// The itinerary is built only to read its steps; the step
										// whose id equals the Lieu's step for the overriding objet
										// decides the badge.
										GameItinerary gi = new GameItinerary(activity, idObjetForGame , String.valueOf(idJeu), jeuData, null, 0, null);
										
										//rechercher l'étape correspondant au jeu en cours
										GameItineraryStep currentGis = null;
										for(GameItineraryStep gis : gi.getSteps()) {
											if(gis.getIdEtape() == ((Lieu)this.objet).getIdEtape(idObjetForGame)) {
												currentGis = gis;
												break;
											}
										}
										
										// A checked step gets a green badge with a check mark;
										// hasBadge is forced true and hideBadgeIfZeroOrOne false,
										// so preparerGrille shows it even though the numeric badge
										// stays 0.
										if(currentGis != null && currentGis.isChecked()) {
											element.drawableBadge = this.activity.getResources().getDrawable(R.drawable.badge_green);
											element.textBadge = "\u2713";
											element.hideBadgeIfZeroOrOne = false;
											element.hasBadge = true;
										}
									}
									// There is only one JEU element, so the search stops at the
									// first match.
									break;
								}
							}
						}
					}
				}
			}
			
			calculateAndUpdateMultimediaStates();//la grille met a jours sur base des types de fichiers dispos
			
			
		}
	}

	/**
	 * Each cell's click listener calls this with its own element, and its type picks the matching
	 * play method.
	 */
	public void onMediaBarElementClicked(MediaBarElement element) {
		switch (element.type) {
			case DIAPO:
				playDiaporama();
				break;
			case AUDIOVIDEO:
				playAudioVideo();
				break;
			case JEU:
				playJeu();
				break;
			case OFFRE:
				playOffre();
				break;
			default:
				break;
		}
	}
	
	protected Object getAvailabilityState(MediaBarElementType type) {

		// Called with a non-null type, getElementForType always returns an element, so null comes
		// back only for a null type.
		MediaBarElement element = getElementForType(type);
	
		return(element == null ? null : element.availabilityState);
	}
	
	protected void calculateAndUpdateMultimediaStates() {
		
		// Totals count every item, while the "NotEmpty" counts count only items with local data; a
		// NotEmpty count stays 0 when its total is 0.
		int nbDiapos = 0;
		int nbDiapoNotEmpty = 0;
		int nbAudios = 0;
		int nbAudioNotEmpty = 0;
		int nbVideos = 0;
		int nbVideoNotEmpty = 0;
		int nbAudiosVideos = 0;
		int nbAudioVideoNotEmpty = 0;
		int nbJeux = 0;
		int nbJeuxNotEmpty = 0;
		int nbOffres = 0;
		int nbOffresNotEmpty = 0;
				
		boolean includeBlocked = false;
		if(delegate != null) {
			includeBlocked = delegate.mediaBarShouldIncludeBlockedContent(this);
		}
		
		// One connection serves all the count queries and is closed before any view work.
		BDAccess db = new BDAccess(this.activity);
		db.open();
		
		String idObjet = this.objet.getId();
		String idObjetForGame = getOverridingIdObjet();
		
		// #########################################
		// #########################################
		// récupération du nombre de diapos totales
		
		nbDiapos = db.getNbDiaposForObjet(idObjet, true, includeBlocked);
		// The second query runs only when items exist; with none, the element is marked empty
		// anyway.
		if(nbDiapos > 0) {
			nbDiapoNotEmpty = db.getNbDiaposForObjet(idObjet, false, includeBlocked);
		}
		
		// ################################################
		// ################################################
		// récupération du nombre d'audio/vidéo totales
		
		nbAudios = db.getNbAudiosForObjet(idObjet, true, includeBlocked);
		if(nbAudios > 0) {
			nbAudioNotEmpty = db.getNbAudiosForObjet(idObjet, false, includeBlocked);
		}
		
		nbVideos = db.getNbVideosForObjet(idObjet, true, includeBlocked);
		if(nbVideos > 0) {
			nbVideoNotEmpty = db.getNbVideosForObjet(idObjet, false, includeBlocked);
		}
		
		// Audio and video share one cell. For example, 3 audios (2 with data) and 1 video with
		// data give a total of 4 and 3 with data, which setAudioVideoState turns into partial
		// data.
		nbAudiosVideos = nbAudios + nbVideos;
		nbAudioVideoNotEmpty = nbAudioNotEmpty + nbVideoNotEmpty;
		
		// ################################################
		// ################################################
		// récupération du nombre de jeux totaux
		
		nbJeux = db.getNbJeuxForObjet((idObjetForGame != null ? idObjetForGame : idObjet), true);
		// Game counts use the overriding objet id when one is set, matching what refresh put into
		// idsMultimedia.
		if(nbJeux > 0) {
			nbJeuxNotEmpty = db.getNbJeuxForObjet((idObjetForGame != null ? idObjetForGame : idObjet));
		}
		
		// ################################################
		// ################################################
		// récupération du nombre d'offres totales
		
		nbOffres = db.getNbOffresForObjet(idObjet, true);
		// Offers always use this objet's own id and do not depend on the blocked-content setting.
		if(nbOffres > 0) {
			nbOffresNotEmpty = db.getNbOffresForObjet(idObjet);
		}
		
		db.close();
		
		// ################################################
		// ################################################
		
		setDiapoState(nbDiapos, nbDiapoNotEmpty);
		setAudioVideoState(nbAudiosVideos, nbAudioVideoNotEmpty, nbAudios, nbVideos);
		setJeuState(nbJeux, nbJeuxNotEmpty);
		setOffreState(nbOffres, nbOffresNotEmpty);
		
		// The grid is rebuilt after every state setter has run, because preparerGrille reads the
		// fresh empty flags, drawables and badges.
		preparerGrille();
		
		// With no visible cell the whole scroll view is removed from layout instead of showing an
		// empty strip.
		if(getNonEmptyElementsCount() == 0) {
			this.scrollMediaBar.setVisibility(View.GONE);
		}
		else {
			this.scrollMediaBar.setVisibility(View.VISIBLE);
		}

		invalidateGrilleButtons();
	}
	
	/**
	 * setBackground exists from API 16 on; preparerGrille calls this only when SDK_INT allows it
	 * and otherwise uses the older method below.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundDrawableOnView(View v, Drawable d) {
		v.setBackground(d);
	}
	
	private void setBackgroundDrawableOnViewBeforeJellyBean(View v, Drawable d) {
		v.setBackgroundDrawable(d);
	}
	
	protected void preparerGrille() {
		// The bar is rebuilt from scratch each time, so no view from a previous state remains.
		this.layMediaBar.removeAllViews();
		
		for(MediaBarElement element : this.elements) {
			if(!element.empty) {
				
				// A final copy is needed because the anonymous click listener captures it.
				final MediaBarElement el = element;
				
				ViewGroup lay =(ViewGroup) LayoutInflater.from(activity).inflate(R.layout.mediabarcell, null);
				ImageButton img = (ImageButton) lay.findViewById(R.id.imgMediaBarCell);
				TextView txt = (TextView) lay.findViewById(R.id.txtMediaBarCell);
				
				float factor = activity.getResources().getDisplayMetrics().density;
				
				// Stored so that the audio callbacks and invalidateGrilleButtons can find this
				// cell's image button later.
				element.rootView = lay;
				
				if(element.hasBadge) {
					// A text badge takes precedence over the numeric count.
					txt.setText(element.textBadge == null ? String.valueOf(element.badge) : element.textBadge);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						setBackgroundDrawableOnView(txt, element.drawableBadge);
					}
					else {
						setBackgroundDrawableOnViewBeforeJellyBean(txt, element.drawableBadge);
					}
					
					if(element.hideBadgeIfZeroOrOne) {
						// For example, one audio gives badge 1 and the number is hidden, while two
						// give badge 2 and it shows.
						txt.setVisibility((element.badge >= 2 ? View.VISIBLE : View.GONE));
					}
					else {
						txt.setVisibility(View.VISIBLE);
					}
				}
				else {
					txt.setVisibility(View.GONE);
				}
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(element.widthDip * factor), (int)(element.heightDip * factor));
				img.setLayoutParams(lp);
				
				// mutate() lets this drawable change its alpha without changing other drawables
				// that share the same constant state.
				Drawable mutableDrawable = (element.drawable != null ? element.drawable.mutate() : null);
				if(mutableDrawable != null) {
					mutableDrawable.setAlpha(element.alphaDrawable);
				}
				
				img.setImageDrawable(mutableDrawable);
				
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onMediaBarElementClicked(el);
					}
				});
				
				this.layMediaBar.addView(lay);
				
				View separator = new View(this.activity);
				// Every visible cell is followed by a separator; the trailing one is removed after
				// the loop.
				LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams((int)(MEDIABAR_ELEMENT_SEPARATOR_WIDTH * factor), 1);
				separator.setLayoutParams(separatorLayoutParams);
				
				this.layMediaBar.addView(separator);
			}
		}
		
		// For example, 3 visible cells add 6 children; removing index 5 leaves 5, with separators
		// only between cells. With no cell the count is 0, the index is -1 and nothing is removed.
		int lastSeparatorIndex = this.layMediaBar.getChildCount() - 1;
	
		if(lastSeparatorIndex >= 0) {
			this.layMediaBar.removeViewAt(lastSeparatorIndex);
		}
	}
	
	protected void invalidateGrilleButtons() {
		// Only elements that have been inflated at least once have a rootView to redraw.
		for(MediaBarElement element : this.elements) {
			if(element.rootView != null) {
				ImageButton img = (ImageButton) element.rootView.findViewById(R.id.imgMediaBarCell);
				img.invalidate();
			}
		}
		
		this.layMediaBar.invalidate();
	}
	
	protected MediaBarElement getElementForType(MediaBarElementType type) {
		
		// Returns the first element of the type; a null type returns null. When no element has the
		// type, a new default element is appended to elements and returned.
		if(type != null) {
			for(MediaBarElement element : this.elements) {
				if(element.type == type) {
					return(element);
				}
			}
		}
		else {
			return(null);
		}
		
		MediaBarElement element = new MediaBarElement();
		this.elements.add(element);
		return(element);
	}
	
	protected MediaBarElement getNonEmptyElement(int number) {
		
		// number is a zero-based index among non-empty elements: for [empty, full, full] and
		// number 1, the count reaches 2 at the third element, which is returned. Past the end it
		// returns null.
		int count = 0;
		
		for(MediaBarElement element : this.elements) {
			if(!element.empty) {
				count += 1;
			}
			
			if(count > number) {
				return(element);
			}
		}
		
		return(null);
	}
	
	protected int getNonEmptyElementsCount() {
		
		// Counts the elements that preparerGrille turns into cells.
		int count = 0;
		
		for(MediaBarElement element : this.elements) {
			if(!element.empty) {
				count += 1;
			}
		}
		
		return(count);
	}
	
	// ###############################################################################
	// ###############################################################################
	// ###############################################################################
	
	protected void glowButton(View view, int count) {
		// Fades from full to 30 % opacity over 700 ms; REVERSE makes each repeat fade back, and
		// count sets how many repeats follow, with INFINITE looping until cleared.
		AlphaAnimation glow = new AlphaAnimation(1.0f, 0.3f);
		glow.setDuration(700);
	    glow.setRepeatCount(count);
	    glow.setRepeatMode(Animation.REVERSE);
	    view.startAnimation(glow);
	}
	
	protected void unglowButton(View view) {
	    // Clearing the view's animation ends the glow started by glowButton.
	    view.setAnimation(null);
	}
	
	// ###############################################################################
	// ###############################################################################
	// ###############################################################################
	
	protected void playDiaporama() {
		// Check conn
		this.waitingForLaunch = true;
		// When online, the download request goes out even if images are already local; its last
		// argument is true only when no image data is local. Offline, the slideshow starts only if
		// some image data exists.
		boolean isConnected = ConnectivityWatcher.isConnected(this.activity);
		
		if(isConnected) {//Si connece mais on ne sait pas s'il y a les telechargement
			UpdateManager.getInstance(activity).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.MULTIMEDIA, String.format("%s,%s", this.objet.getId(), Type.IMAGE.toString()), this, !isOkMedia(Type.IMAGE));
			
			this.upDateCode = CNUpdateCode.MULTIMEDIA;			
			// Recorded so that update() accepts the notifications for this objet's IMAGE download
			// and so that cancelling the dialog cancels it.
			this.updatecodeID = String.format("%s,%s", this.objet.getId(), Type.IMAGE.toString());
			
			if(this.delegate != null) {
				pd = new ProgressDialog(this.activity);
				pd.setTitle(wrd.get(this.activity, "wrd_recherche_en_cours"));
				pd.setCancelable(true);
				pd.setMessage(wrd.get(this.activity, "wrd_veuillez_patienter"));
				pd.setProgressStyle(pd.STYLE_HORIZONTAL);
				pd.setIndeterminate(true);
				// Cancelling the dialog asks UpdateManager to cancel the update for the current
				// updatecodeID.
				pd.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						cancelUpdate(MediaBar.this.upDateCode);
					}

				});
				pd.setMax(100);
				pd.show();
			}
		}
		else if(isOkMedia(Type.IMAGE)) {
			launchDiaporama();
		}
		
	}
	
	protected void launchDiaporama() {
		//on signale de ne pas suivre
		Intent intentDoNotTracker = new Intent("doNotTrack");
		intentDoNotTracker.putExtra("doNotTrack", true);
	    this.activity.sendBroadcast(intentDoNotTracker);
	    
		if(this.delegate != null) {
			this.delegate.mediaBarWillLaunchDiaporama(this);
		}
		
		// The action and category are resource strings looked up by name through ResourceGetter.
		Intent intent = new Intent(ResourceGetter.getString(this.activity, "intent_action_show_gallery"));
		intent.addCategory(ResourceGetter.getString(this.activity, "intent_filter_app_category"));
		
		Bundle b = new Bundle();
		
		b.putString("idObjet",this.objet.getId());
		b.putString("galleryTitle", this.objet.getLibelle());
		// The gallery shows blocked images only when the delegate asks for blocked content;
		// without a delegate it does not.
		b.putBoolean("loadBlockedImages", (delegate == null ? false : delegate.mediaBarShouldIncludeBlockedContent(this)));		
		
		intent.putExtras(b);
		this.activity.startActivity(intent);
		
		if(this.delegate != null) {
			this.delegate.mediaBarDidLaunchDiaporama(this);
		}
		
		// Tracking uses the first IMAGE id collected by the last refresh.
		CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_FICHE, this.objet.getId()), String.format(CnTrackingCodes.ELEMENT_MULTIMEDIA, this.idsMultimedia.get(Type.IMAGE).get(0)));
	}

	protected void setDiapoState(int nbDiapos, int nbDiapoNotEmpty) {
		// For example, 5 slides with 2 holding data give a red badge showing 5, partial data and
		// opacity 178; 5 of 5 give the plain badge and full opacity.
		MediaBarElement element = getElementForType(MediaBarElementType.DIAPO);
		
		// The badge is chosen before the zero check; with 0 slides both counts are 0, so the plain
		// badge is set on a cell that stays hidden.
		element.drawableBadge = this.activity.getResources().getDrawable((nbDiapoNotEmpty != nbDiapos ? R.drawable.badge_red : R.drawable.badge));
		
		if(nbDiapos > 0) {
			element.empty = false;
			element.badge = nbDiapos;
			
			if(nbDiapos != nbDiapoNotEmpty) {
				if(nbDiapoNotEmpty > 0) {
					element.availabilityState = DiaporamaState.EXISTS_WITH_PARTIAL_DATA;
					element.alphaDrawable = 178;
				}
				else {
					element.availabilityState = DiaporamaState.EXISTS_WITHOUT_DATA;
					element.alphaDrawable = 178;
				}
			}
			else {
				element.availabilityState = DiaporamaState.EXISTS_WITH_DATA;
				element.alphaDrawable = 255;
			}
		}
		else {
			// Badge and drawable keep their previous values here; the empty flag hides the cell.
			element.availabilityState = DiaporamaState.DOES_NOT_EXIST;
			element.empty = true;
		}
		
		if(element.availabilityState != DiaporamaState.DOES_NOT_EXIST) {
			
			if(element.availabilityState == DiaporamaState.EXISTS_WITH_DATA || element.availabilityState == DiaporamaState.EXISTS_WITH_PARTIAL_DATA) {
				// When some slide has local data, the first slide, fetched with a limit of 1,
				// becomes the cell picture at the large size.
				boolean includeBlocked = (delegate == null ? false : delegate.mediaBarShouldIncludeBlockedContent(this));
				
				ArrayList<Image> listMultimedia = new ArrayList<Image>(1);
				BDAccess db = new BDAccess(this.activity);
				db.open();
				db.remplirListeDiapos(this.objet.getId(), listMultimedia, 1, includeBlocked);
				db.close();
				
				if(listMultimedia.size() > 0) {
					element.drawable = listMultimedia.get(0).getImageDrawable();
					element.widthDip = MEDIABAR_DIAPO_WIDTH_NORMAL;
					element.heightDip = MEDIABAR_DIAPO_HEIGHT_NORMAL;
				}
			}
			else {
				// Without any local slide data, the objet's own picture is used, or an empty
				// thumbnail at the small size.
				if(this.objet.getImageDrawable() != null) {
					element.drawable = this.objet.getImageDrawable();
					element.widthDip = MEDIABAR_DIAPO_WIDTH_NORMAL;
					element.heightDip = MEDIABAR_DIAPO_HEIGHT_NORMAL;
				}
				else {
					element.drawable = this.activity.getResources().getDrawable(R.drawable.vignette_vide);
					element.widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
					element.heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
				}
			}
		}
	}

	// ###############################################################################
	// ###############################################################################
	// ###############################################################################
		
	protected void playAudioVideo() {
		
		// The cell acts as a toggle: a tap while audio plays stops it instead of opening anything.
		if(this.audioPlayer.isPlaying()) {
			stopAudio();
			return;
		}
		else {
			prelaunchAudioVideo();
		}
	}
		
	protected void prelaunchAudioVideo() {
		
		boolean includeBlocked = false;
		if(delegate != null) {
			includeBlocked = delegate.mediaBarShouldIncludeBlockedContent(this);
		}
		
		final ArrayList<Audio> listAudio = new ArrayList<Audio>();
		final ArrayList<Video> listVideo = new ArrayList<Video>();
		
		final ArrayList<Multimedia> listAudioVideo = new ArrayList<Multimedia>();
		
		BDAccess db = new BDAccess(this.activity);
		db.open();
		// Audios are added before videos, and the chooser items are built in the same order, so
		// the index the dialog reports maps straight back into listAudioVideo.
		db.remplirListeAudios(this.objet.getId(), listAudio,0, true, includeBlocked);
		db.remplirListeVideos(this.objet.getId(), listVideo,0, true, includeBlocked);
		db.close();
		
		listAudioVideo.addAll(listAudio);
		listAudioVideo.addAll(listVideo);
		
		// With no audio or video, the tap does nothing.
		if(listAudioVideo.size() < 1) {
			return;
		}
		
		if(listAudioVideo.size() == 1){
			Multimedia multimedia = listAudioVideo.get(0);
			// A single item is opened directly, with no chooser.
			this.multimediaClickedId = multimedia.getIdMultimedia();
			this.multimediaClickedType = multimedia.getIdType();
			if(this.multimediaClickedType == Type.AUDIO) {
				Audio audio = (Audio)multimedia;
				downloadOrLaunchAudio(audio);
			} else if(this.multimediaClickedType == Type.VIDEO) {
				Video video = (Video)multimedia;
				downloadOrLaunchVideo(video);
			}
		} else {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(wrd.get(this.activity, "wrd_choix_audio"));
		
		ArrayList<String> itemsList = new ArrayList<String>();
		String nomAudioVideo = "";
		
		for(Multimedia media : listAudioVideo) {
			nomAudioVideo = media.getDescLang();
			// An item without a description gets a default label that depends on whether it is
			// audio or video.
			if(nomAudioVideo == null || nomAudioVideo.length() == 0) {
				nomAudioVideo = wrd.get(this.activity, media.getIdType() == Type.AUDIO ? "wrd_defaut_donnee_audio" : "wrd_defaut_donnee_video");
			}
			itemsList.add(nomAudioVideo);
		}
		
		String[] items = new String[itemsList.size()];
		for(int i = 0; i < itemsList.size(); i++) {
			items[i] = itemsList.get(i);
		}
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// which is the position of the tapped item in items, equal to its position in
				// listAudioVideo.
				Multimedia multimedia = listAudioVideo.get(which);
				
				MediaBar.this.multimediaClickedId = multimedia.getIdMultimedia();
				MediaBar.this.multimediaClickedType = multimedia.getIdType();
				
				if(MediaBar.this.multimediaClickedType == Type.AUDIO) {
					downloadOrLaunchAudio((Audio)multimedia);
				} else if(MediaBar.this.multimediaClickedType == Type.VIDEO) {
					downloadOrLaunchVideo((Video)multimedia);
				}
			}
		});
		
		// Cancel only closes the dialog; nothing is downloaded or played.
		builder.setNegativeButton(wrd.get(this.activity, "wrd_annuler"), null);
			
		builder.show();
		}
	}
	
	protected void downloadOrLaunchAudio(Audio audio) {
		
		// An audio without bytes must be downloaded first; offline, only waitingForLaunch is set
		// and nothing else happens.
		if(audio.getData() == null || audio.getData().length == 0) {
			waitingForLaunch = true;
			boolean isConnected = ConnectivityWatcher.isConnected(this.activity);
			if(isConnected) {
	       		// The last argument is true because this item has no local data; completion
	       		// arrives in update(), which fetches multimediaClickedId and plays it.
	       		UpdateManager.getInstance(activity).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.MULTIMEDIA, String.format("%s,%s", this.objet.getId(), Type.AUDIO.toString()), this, true);
	       		this.upDateCode = CNUpdateCode.MULTIMEDIA;
				this.updatecodeID = String.format("%s,%s", this.objet.getId(), Type.AUDIO.toString());
	       		if(this.delegate != null) {
	       			pd = new ProgressDialog(this.activity);
	       		
		       		pd.setTitle(wrd.get(this.activity, "wrd_recherche_en_cours"));
					pd.setCancelable(true);
					pd.setMessage(wrd.get(this.activity, "wrd_veuillez_patienter"));
					pd.setProgressStyle(pd.STYLE_HORIZONTAL);
					pd.setIndeterminate(true);
					pd.setOnCancelListener(new OnCancelListener() {
					
						@Override
						public void onCancel(DialogInterface dialog) {
						 	cancelUpdate(MediaBar.this.upDateCode);
						}
					
					});
					pd.setMax(100);
					pd.show();
	       		}
	       	}
		}
		else {
			launchAudio(audio);
		}
	}
	
	protected void downloadOrLaunchVideo(Video video) {
	
		// Same flow as downloadOrLaunchAudio, for the VIDEO type.
		if((video.getData() == null || video.getData().length == 0)) {
			waitingForLaunch = true;
			boolean isConnected = ConnectivityWatcher.isConnected(this.activity);
			if(isConnected) {
				UpdateManager.getInstance(activity).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.MULTIMEDIA, String.format("%s,%s", this.objet.getId(), Type.VIDEO.toString()), this, true);
       			this.upDateCode = CNUpdateCode.MULTIMEDIA;
				this.updatecodeID = String.format("%s,%s", this.objet.getId(), Type.VIDEO.toString());
				if(this.delegate != null) {
					 pd = new ProgressDialog(this.activity);
				
					pd.setTitle(wrd.get(this.activity, "wrd_recherche_en_cours"));
					pd.setCancelable(true);
					pd.setMessage(wrd.get(this.activity, "wrd_veuillez_patienter"));
					pd.setProgressStyle(pd.STYLE_HORIZONTAL);
					pd.setIndeterminate(true);
					pd.setOnCancelListener(new OnCancelListener() {
					
						@Override
						public void onCancel(DialogInterface dialog) {
							cancelUpdate(MediaBar.this.upDateCode);
						}
					
					});
					pd.setMax(100);
					pd.show();
				}
			}
		}
		else {
			launchVideo(video);
		}
	}
	
	protected void launchAudio(Audio audio) {
		
		try {
			
			byte[] mp3SoundByteArray = audio.getData();
			// AudioPlayerData is an inner class, so it is created through the player instance.
			AudioPlayer.AudioPlayerData content = this.audioPlayer.new AudioPlayerData();
			content.data = mp3SoundByteArray;
			
			if(this.delegate != null) {
				this.delegate.mediaBarWillLaunchAudio(this);
			}
			
			this.audioPlayer.setAudio(content);
			// Any exception from setAudio or startPlaying is printed, and the did-launch callback
			// below still runs because it sits outside the try.
			this.audioPlayer.startPlaying();	// Play audio
			
		}
		
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if(this.delegate != null) {
			this.delegate.mediaBarDidLaunchAudio(this);
		}
	}
	
	protected void launchVideo(Video video) {
		byte[] bytes = video.getData();
		String http = "http://";
		boolean videoIsUrl = true;
		if(bytes.length > http.length()) {
			for(int i = 0; i < http.length(); i++) {
				if(http.getBytes()[i] != bytes[i]) {
					videoIsUrl = false;
				}
			}
		}
		else {
			videoIsUrl = false;
		}
		if(videoIsUrl) {
			if(this.delegate != null) {
				this.delegate.mediaBarWillLaunchVideo(this);
			}
			// The bytes are decoded into the URL string and handed to whatever activity handles
			// ACTION_VIEW for it.
			Uri videoUri = Uri.parse(new String(bytes));
			Intent intent = new Intent(Intent.ACTION_VIEW,videoUri);
			this.activity.startActivity(intent);
			if(this.delegate != null) {
				this.delegate.mediaBarDidLaunchVideo(this);
			}
		}
		else {
			Log.e("LaunchVideo", "Video à contenu direct non supporté actuellement");
			// Content that is not an http URL is not played; an error dialog is shown instead.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setTitle(wrd.get(this.activity, "wrd_erreur"));
			builder.setMessage("Nous sommes désolés, l'application ne peut pas lire ce type de contenu.");
			builder.setPositiveButton(wrd.get(this.activity, "wrd_ok"), null);
			builder.show();
		}
	}
	
	protected void setAudioVideoState(int nbAudioVideo, int nbAudioVideoNotEmpty, int nbAudios, int nbVideos) {
		MediaBarElement element = getElementForType(MediaBarElementType.AUDIOVIDEO);
		
		// The badge is set even when the total is 0; that cell stays hidden.
		element.drawableBadge = this.activity.getResources().getDrawable((nbAudioVideoNotEmpty != nbAudioVideo ? R.drawable.badge_red : R.drawable.badge));
		
		element.badge = nbAudioVideo;
		
		if(nbAudioVideo > 0) {
			element.empty = false;
			
			if(nbAudioVideo != nbAudioVideoNotEmpty) {
				if(nbAudioVideoNotEmpty > 0) {
					element.availabilityState = AudioVideoState.EXISTS_WITH_PARTIAL_DATA;
					element.alphaDrawable = 178;
				}
				else {
					element.availabilityState = AudioVideoState.EXISTS_WITHOUT_DATA;
					element.alphaDrawable = 178;
				}
			}
			else {
				element.availabilityState = AudioVideoState.EXISTS_WITH_DATA;
				element.alphaDrawable = 255;
			}
			
			// The icon reflects the mix: both kinds give the sound-and-film icon, audio only the
			// sound icon, and anything else the film icon.
			if(nbAudios > 0 && nbVideos > 0) {
				element.drawable = getDrawableWithBackgroundColor(R.drawable.icofichelieusonfilm,ResourceGetter.getColor(activity, "navBar"));
			}
			else if(nbAudios > 0) {
				element.drawable = getDrawableWithBackgroundColor(R.drawable.icofichelieuson,ResourceGetter.getColor(activity, "navBar"));
			}
			else {
				element.drawable = getDrawableWithBackgroundColor(R.drawable.icofichelieufilm,ResourceGetter.getColor(activity, "navBar"));
			}
		}
		else {
			element.availabilityState = AudioVideoState.DOES_NOT_EXIST;
			element.empty = true;
		}
	}
	
	// ###############################################################################
	// ###############################################################################
	// ###############################################################################
	
	protected void playJeu() {
		// With an itinerary override, games are read for the overriding objet id instead of this
		// objet's id.
		this.waitingForLaunch = true;		
		Type types = Type.JEU;
		String idObjet = this.objet.getId();
		//le paramettre doit prendre la valeur original par defaut si son override != null
		String idObjetForGame = getOverridingIdObjet();
		
		
		if(idObjetForGame != null) {
			idObjet = idObjetForGame;
		}
		
		BDAccess db = new BDAccess(this.activity);
		db.open();
		ArrayList<Game> listeJeux = new ArrayList<Game>();
		// Only the first game is used, both here and in launchJeu.
		db.remplirListeJeux(idObjet, listeJeux, 0, true);
		db.close();
		
		multimediaClickedId = listeJeux.get(0).getIdMultimedia();
		multimediaClickedType = listeJeux.get(0).getIdType();
		boolean isConnected = ConnectivityWatcher.isConnected(this.activity);
		// The ID is built from this objet's id even when the game comes from the overriding objet,
		// so update() accepts notifications carrying this objet's id.
		this.updatecodeID = String.format("%s,%s", this.objet.getId() , Type.JEU.toString());
		if(isConnected) {
			UpdateManager.getInstance(activity).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.MULTIMEDIA, String.format("%s,%s", idObjet, types.toString()), this, !isOkMedia(types));
			
			// With an override set, a second request covers this objet's own games as well as the
			// overriding objet's.
			if(getOverridingIdObjet() != null) {
				UpdateManager.getInstance(activity).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.MULTIMEDIA, String.format("%s,%s", this.objet.getId(), types.toString()), this, !isOkMedia(types));
			}
			if(this.delegate != null) {
				this.updatecodeID = String.format("%s,%s", this.objet.getId(), Type.JEU.toString());	
			}
			
			this.upDateCode = CNUpdateCode.MULTIMEDIA;
			// Unlike the slideshow and audio/video paths, this dialog is shown whether or not a
			// delegate is set.
			pd = new ProgressDialog(this.activity);
			pd.setTitle(wrd.get(this.activity, "wrd_recherche_en_cours"));
			pd.setCancelable(true);
			pd.setMessage(wrd.get(this.activity, "wrd_veuillez_patienter"));
			pd.setProgressStyle(pd.STYLE_HORIZONTAL);
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelUpdate(MediaBar.this.upDateCode);
				}
				
			});
			pd.setMax(100);
			pd.show();
		}
		else if(isOkMedia(types)) {
			launchJeu();
		}
	}
	
	
	protected void launchJeu() {
		String idObjet = this.objet.getId();
		String idObjetForGame = getOverridingIdObjet();
		if(idObjetForGame != null) {
			idObjet = idObjetForGame;
		}
		
		BDAccess db = new BDAccess(this.activity);
		db.open();
		ArrayList<Game> listeJeux = new ArrayList<Game>();
		// This overload takes no limit or flag; the first game found decides which screen opens.
		db.remplirListeJeux(idObjet, listeJeux);
		db.close();

		Game jeu = listeJeux.get(0);
		
		if(this.delegate != null) {
			this.delegate.mediaBarWillLaunchJeu(this);
		}
		
		Bundle b = null;
		String intentAction = null;
		
		// Each game type maps to the name of a string resource holding the intent action; a type
		// not listed leaves intentAction null and nothing is launched.
		switch(jeu.typeJeu) {
			case ERREURS:
				intentAction = "intent_action_show_jeu_erreursimages";
				break;
			case ORDRE:
				intentAction = "intent_action_show_jeu_ordreimages";
				break;
			case QCM:
				intentAction = "intent_action_show_jeu_qcm";
				break;
			case PUZZLE:
				intentAction = "intent_action_show_jeu_puzzle";
				break;
			case ITINERAIRE:
				intentAction = "intent_action_show_jeu_itineraire";
				break;
			default:
				break;
		}
		
		if(intentAction != null) {
			Intent intent = null;
			// An itinerary game opened for a Lieu with an override starts a QR scan instead of the
			// game screen.
			if(this.objet instanceof Lieu && idObjetForGame != null && intentAction.equals("intent_action_show_jeu_itineraire"))
			{
				// From API 15 the scan uses the app's own "com.pelverex.cn.SCAN" action; below it,
				// IntentIntegrator starts its own scan, leaving intent null so nothing else is
				// started here.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent = new Intent("com.pelverex.cn.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					intent.putExtra("PROMPT_MESSAGE", "Placez le code à scanner dans le cadre");
					intent.putExtra("RESULT_MESSAGE", "Scan réussi, redirection...");
					intent.addCategory(ResourceGetter.getString(this.activity, "intent_filter_app_category"));
				}
				else {
					IntentIntegrator integrator = new IntentIntegrator(this.activity);
					integrator.addExtra("PROMPT_MESSAGE", "Placez le code à scanner dans le cadre");
					integrator.setTitle("Installer \"Barcode Scanner\" ?");
					integrator.setMessage("Cette fonction nécessite l'installation de l'application gratuite \"Barcode Scanner\". Voulez vous l'installer maintenant ?");
					integrator.setButtonYes("Oui");
					integrator.setButtonNo("Non");
					integrator.initiateScan();
				}
			}
			else {
				intent = new Intent(ResourceGetter.getString(this.activity, intentAction));
			}
			
			if(intent != null) {
				b = new Bundle();
				b.putString("idObjet", idObjet);
				b.putString("titleText",this.objet.getLibelle());
				b.putString("idJeu", jeu.getIdMultimedia());
				intent.putExtras(b);
				intent.addCategory(ResourceGetter.getString(this.activity, "intent_filter_app_category"));
				// Started for a result with request code 100, which the hosting activity receives.
				this.activity.startActivityForResult(intent,100);
			}
			
			// This runs whenever a game type was recognised, including the IntentIntegrator path.
			if(this.delegate != null) {
				this.delegate.mediaBarDidLaunchJeu(this);
			}
		}
	}
	
	protected void setJeuState(int nbJeux, int nbJeuxNotEmpty) {
		// Games have no partial state: for example, 2 games with 1 holding data give
		// EXISTS_WITHOUT_DATA at opacity 178.
		MediaBarElement element = getElementForType(MediaBarElementType.JEU);
		
		if(nbJeux > 0) {
			element.empty = false;
			
			if(nbJeux != nbJeuxNotEmpty) {
				element.availabilityState = JeuState.EXISTS_WITHOUT_DATA;
				element.alphaDrawable = 178;
			}
			else {
				element.availabilityState = JeuState.EXISTS_WITH_DATA;
				element.alphaDrawable = 255;
			}
		}
		else {
			element.availabilityState = JeuState.DOES_NOT_EXIST;
			element.empty = true;
		}
	}
	
	// ###############################################################################
	// ###############################################################################
	// ###############################################################################
	
	protected void playOffre() {
		this.waitingForLaunch = true;
		BDAccess db = new BDAccess(this.activity);
		db.open();
		// The offer id becomes multimediaClickedId, and the offer is then handled like the other
		// downloads.
		String idOffre = db.getOffreSpecialeID(this.objet.getId());
		db.close();
		
		multimediaClickedId = idOffre;
		multimediaClickedType = Type.OFFRE;
		boolean isConnected = ConnectivityWatcher.isConnected(this.activity);
		this.updatecodeID = String.format("%s,%s", this.objet.getId() , Type.OFFRE.toString());
		if(isConnected) {
			// The last argument is true unless the offer's state is full local data.
			UpdateManager.getInstance(activity).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.MULTIMEDIA, String.format("%s,%s", this.objet.getId(), Type.OFFRE.toString()), this, getAvailabilityState(MediaBarElementType.OFFRE) != OffreSpecialeState.EXISTS_WITH_DATA);
			if(this.delegate != null) {
				this.updatecodeID = String.format("%s,%s", this.objet.getId(), Type.OFFRE.toString());
				
			}
			this.upDateCode = CNUpdateCode.MULTIMEDIA;
			// As in playJeu, the dialog does not depend on the delegate.
			pd = new ProgressDialog(this.activity);
			pd.setTitle(wrd.get(this.activity, "wrd_recherche_en_cours"));
			pd.setCancelable(true);
			pd.setMessage(wrd.get(this.activity, "wrd_veuillez_patienter"));
			pd.setProgressStyle(pd.STYLE_HORIZONTAL);
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				 cancelUpdate(MediaBar.this.upDateCode);
			}
			
			});
			pd.setMax(100);
			pd.show();
		}
		else if(getElementForType(MediaBarElementType.OFFRE).availabilityState == OffreSpecialeState.EXISTS_WITH_DATA) {
			launchOffre();
		}
		
	}
	
	protected void launchOffre() {
		if(this.delegate != null) {
			this.delegate.mediaBarWillLaunchOffreSpeciale(this);
		}
		
		// Only the objet id is passed; the offer screen looks up the rest itself.
		Intent intent = new Intent(ResourceGetter.getString(this.activity, "intent_action_show_offrespeciale"));
		
		Bundle b = new Bundle();
		
		b.putString("idObjet",this.objet.getId());
		
		intent.putExtras(b);
		
		intent.addCategory(ResourceGetter.getString(this.activity, "intent_filter_app_category"));
		
		this.activity.startActivity(intent);
		
		if(this.delegate != null) {
			this.delegate.mediaBarDidLaunchOffreSpeciale(this);
		}
	}

	protected void setOffreState(int nbOffres, int nbOffresNotEmpty) {
		// Same scheme as setJeuState: any offer missing data makes the whole cell
		// EXISTS_WITHOUT_DATA.
		MediaBarElement element = getElementForType(MediaBarElementType.OFFRE);
		
		if(nbOffres > 0) {
			element.empty = false;
			
			if(nbOffres != nbOffresNotEmpty) {
				element.availabilityState = OffreSpecialeState.EXISTS_WITHOUT_DATA;
				element.alphaDrawable = 178;
			}
			else {
				element.availabilityState = OffreSpecialeState.EXISTS_WITH_DATA;
				element.alphaDrawable = 255;
			}
		}
		else {
			element.availabilityState = OffreSpecialeState.DOES_NOT_EXIST;
			element.empty = true;
		}
	}
	private void launchMedia(Type type) {
		// AUDIO and VIDEO reopen the audio/video flow through prelaunchAudioVideo, so several
		// items again show the chooser.
		switch(type) {
			case IMAGE:
				launchDiaporama();
				break;
			case AUDIO:
			case VIDEO:
				prelaunchAudioVideo();
				break;
			case JEU:
				launchJeu();
				break;
			case OFFRE:
				launchOffre();
				break;
			default: break;
		}
	
	}
	private boolean isOkMedia(Type type) {
		// IMAGE counts as ready with full or partial data, while the other types need full data; a
		// type not handled by the switch returns false.
		boolean ok = false;
		switch(type) {
		case IMAGE:
			DiaporamaState diReturn = (DiaporamaState) getAvailabilityState(MediaBarElementType.DIAPO);
			ok = !(diReturn != DiaporamaState.EXISTS_WITH_DATA && diReturn!= DiaporamaState.EXISTS_WITH_PARTIAL_DATA);
			break;
		case AUDIO:
		case VIDEO:
			ok = !(getAvailabilityState(MediaBarElementType.AUDIOVIDEO)!= AudioVideoState.EXISTS_WITH_DATA);
			break;
		case JEU:
			ok = !(getAvailabilityState(MediaBarElementType.JEU)!= JeuState.EXISTS_WITH_DATA);
			break;
		case OFFRE:
			ok = !(getAvailabilityState(MediaBarElementType.OFFRE)!= OffreSpecialeState.EXISTS_WITH_DATA);
			break;
		}
		return ok;
	}
	
	// ###############################################################################
	// ###############################################################################
	// ###############################################################################
	
	public void stopAudio() {
		// Stopping fires onAudioStop, which ends the glow on the audio/video cell.
		this.audioPlayer.stopPlaying();
	}
	
	@Override
	public void onAudioStart(AudioPlayer player, AudioPlayerData content) {
		// While audio plays, the audio/video cell glows without end; a cell that was never
		// inflated has no rootView and is skipped.
		MediaBarElement element = getElementForType(MediaBarElementType.AUDIOVIDEO);
		
		if(element.rootView != null && element.rootView instanceof View) {
			glowButton(element.rootView.findViewById(R.id.imgMediaBarCell), AlphaAnimation.INFINITE);
		}
	}

	@Override
	public void onAudioStop(AudioPlayer player, AudioPlayerData content) {
		MediaBarElement element = getElementForType(MediaBarElementType.AUDIOVIDEO);
				
		if(element.rootView != null && element.rootView instanceof View) {
			unglowButton(element.rootView.findViewById(R.id.imgMediaBarCell));
		}
	}
	
	@Override
	public void onAudioFinish(AudioPlayer player, AudioPlayerData content) {
		// A finished track is handled like a stop, so the glow ends either way.
		onAudioStop(player, content);
	}

		@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(CNUpdateCode updateCode, String ID) {
	    Log.i("CNUpdateManager", "updateManagerShouldDownloadUpdateCodeWithId");
		// Only MULTIMEDIA updates are allowed to download through this bar.
		return(updateCode == CNUpdateCode.MULTIMEDIA);
	}
	
	public boolean notificationConcernsInstance(HashMap<?, ?> info) {
		boolean ok = false;
		// Only an exact match with updatecodeID counts, so notifications for other objets or other
		// media types are ignored.
		if((info.get("updateManagerNotificationInfoKeyID")).equals(updatecodeID)) ok = true;
		return ok;
	}

	@Override
	public void update(final Observable observable, final Object data) {
		// Only HashMap payloads are read. UI work in this method is posted through runOnUiThread,
		// so it runs on the main thread whatever thread delivers the notification.
		if (data instanceof HashMap<?, ?>) {
			final HashMap<?, ?> info = (HashMap<?, ?>) data;
			String idObjet = this.objet.getId();
			if(this.notificationConcernsInstance(info)) {
				if(info.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")||
						info.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
					
					Log.i("CNUpdateManager", "CN : "+info.get("updateManagerNotificationInfoKeyNotification")+ " - terminé");
					// On error the delegate is told the download failed, but media whose local
					// data is already sufficient still starts if a tap is waiting.
					if (info.get("updateManagerNotificationInfoKeyError") != null){
						Log.e("CNUpdateManager", (String) info.get("updateManagerNotificationInfoKeyError"));
						if(this.delegate != null) {
							final MediaBarDelegate tmpDelegate = this.delegate; 
							this.activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  tmpDelegate.mediaBarDidFinishDownloadingContent(MediaBar.this, true);
								  }
								});
						}
						
						String updateId = (String)info.get("updateManagerNotificationInfoKeyID");
						// The Type is taken from the text after the last comma of the ID, which is
						// the Type string the play methods wrote there.
						Type type =  Type.valueOfByCode(updateId.substring(updateId.lastIndexOf(',')+1));
						if(type != null && isOkMedia(type)) {
							this.activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  if(MediaBar.this.waitingForLaunch) {
										  waitingForLaunch = false;
										  launchMedia(type);
									  }
									  
								  }
							});
						}
					}
					else if (info.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")&&info.get("updateManagerNotificationInfoKeyIsUpToDate").equals(true)){
						
						// Up to date: nothing needs downloading, so the dialog closes and the
						// pending media starts from local data.
						if(this.delegate != null) {
							final MediaBarDelegate tmpDelegate = this.delegate;
							this.activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  tmpDelegate.mediaBarDidFinishDownloadingContent(MediaBar.this, false);
									  // This dialog runnable is posted only when a delegate is
									  // set.
									  pd.setTitle(wrd.get(activity, "wrd_ouverture_en_cours"));
									  pd.dismiss();
								  }
							});
						}
						String updateId = (String)info.get("updateManagerNotificationInfoKeyID");
						Type type =  Type.valueOfByCode(updateId.substring(updateId.lastIndexOf(',')+1));
						if(type != null && isOkMedia(type)) {
							this.activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  if(MediaBar.this.waitingForLaunch) {
										  waitingForLaunch = false;
										  launchMedia(type);
									  }
								  }
							});
						}
					}
					else if (info.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")&&info.get("updateManagerNotificationInfoKeyIsUpToDate").equals(false)) {							
						// The check found updates, so a download begins; progress goes back to
						// true so progress values are shown raw.
						this.progress = true;//un nouveau download commence
						CnCore.track(CnTrackingCodes.EVENT_MAJ_DEBUT, String.format(CnTrackingCodes.ESPACE_FICHE,this.objet.getId()),String.format(CnTrackingCodes.ELEMENT_MAJ, UpdateManager.getStringForUpdateCodeWithId(this.upDateCode, updatecodeID)));
					}
					else if(info.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
						
						// Integration finished: the second comma-separated field of the ID gives
						// the media type.
						final Type typeMultimedia = Type.valueOfByCode(info.get("updateManagerNotificationInfoKeyID").toString().split(",")[1]);
						
						if(this.delegate != null) {
							final MediaBarDelegate tmpDelegate = this.delegate;
							this.activity.runOnUiThread(new Runnable() {
								@Override
								  public void run() {
									// Refreshing first recomputes the states, so isOkMedia and the
									// cells reflect the data just written.
									MediaBar.this.refresh();
									tmpDelegate.mediaBarDidFinishDownloadingContent(MediaBar.this, false);
									pd.dismiss();
								  }
							});							
						}
						
						BDAccess db = new BDAccess(this.activity);
						// Images, games and offers start through launchMedia and only while a tap
						// is waiting; audio and video instead fetch the clicked item and play it
						// directly.
						if(typeMultimedia == Type.IMAGE) {
							
							activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  if(MediaBar.this.waitingForLaunch) {
										  waitingForLaunch = false;
										  launchMedia(Type.IMAGE);
									  }
								  }
							});
						}
						else {
							boolean includeBlocked = false;
							
							if(delegate != null) {
								includeBlocked = delegate.mediaBarShouldIncludeBlockedContent(this);
							}
							
							if(typeMultimedia == Type.AUDIO) {
								ArrayList<Audio> downloadedList = new ArrayList<Audio>();
								db.open();
								// Fetches at most one audio, limited to the id picked on the last
								// tap.
								db.remplirListeAudios(idObjet, downloadedList, 1, false, includeBlocked, this.multimediaClickedId);
								db.close();
								
								if(downloadedList.size() > 0) {
									final Audio firstAudio = downloadedList.get(0);
									
									this.activity.runOnUiThread(new Runnable() {
										  @Override
										  public void run() {
											  launchAudio(firstAudio);
										  }
									});
								}
								
							}
							else if(typeMultimedia == Type.JEU) {
								activity.runOnUiThread(new Runnable() {
									  @Override
									  public void run() {
										  if(MediaBar.this.waitingForLaunch) {
											  waitingForLaunch = false;
											  launchMedia(Type.JEU);
										  }
									  }
								});
							}
							else if(typeMultimedia == Type.OFFRE) {
								activity.runOnUiThread(new Runnable() {
									  @Override
									  public void run() {
										  if(MediaBar.this.waitingForLaunch) {
											  waitingForLaunch = false;
											  launchMedia(Type.OFFRE);
										  }
									  }
								});
							}
							else if(typeMultimedia == Type.VIDEO) {
								ArrayList<Video> downloadedList = new ArrayList<Video>();
								db.open();
								db.remplirListeVideos(idObjet, downloadedList, 1, false, includeBlocked, this.multimediaClickedId);
								db.close();
								
								if(downloadedList.size() > 0) {
									final Video firstVideo = downloadedList.get(0);
									this.activity.runOnUiThread(new Runnable() {
										  @Override
										  public void run() {
											  launchVideo(firstVideo);
										  }
									});
								}
							}
						}
		
						// Tracking records the end of the update under the same label that was
						// tracked when it started.
						CnCore.track(CnTrackingCodes.EVENT_MAJ_COMPLETE, String.format(CnTrackingCodes.ESPACE_FICHE, this.objet.getId()), String.format(CnTrackingCodes.ELEMENT_MAJ, UpdateManager.getStringForUpdateCodeWithId(this.upDateCode, updatecodeID)));
					}
				}
				else if (info.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerProgressChangedNotification")){
					// A download started without a delegate may have no dialog to show its progress in.
					if (this.pd != null) {
						activity.runOnUiThread(new Runnable() {
							  @Override
							  public void run() {
								   MediaBar.this.pd.setIndeterminate(false);
							  }
							});
						// At 100 the download is over and integration starts: the dialog can no
						// longer be cancelled, and progress turns false.
						if (((Integer) info.get("updateManagerNotificationInfoKeyProgress")) >= 100){
							activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  MediaBar.this.pd.setTitle(wrd.get(MediaBar.this.activity, "wrd_integration_des_donnees"));
									  MediaBar.this.pd.setCancelable(false);
									  MediaBar.this.progress = false;//indique que le download est terminé
									  MediaBar.this.refresh();
								  }
								});
						}
						else if (!this.progress){
							activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  // After the download has finished, values are scaled by 14
									  // and shifted by 2; a reported 5, for example, sets the bar
									  // to 72.
									  MediaBar.this.pd.setProgress((((Integer) info
										.get("updateManagerNotificationInfoKeyProgress")) * 14) + 2);
								  }
								});
						}
						else{							
							activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
								 
									// While downloading, the title says so and the value is shown
									// as received.
									MediaBar.this.pd.setTitle(wrd.get(MediaBar.this.activity, "wrd_telechergement_en_cours"));
									}
								});
							activity.runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									MediaBar.this.pd.setProgress((((Integer) info
											.get("updateManagerNotificationInfoKeyProgress"))));
								  }
								});
						  }
					}
				}
				else if (info.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerNotificationInfoKeyCancel")){							 
					// A cancelled update shows a short toast and redraws the bar from the data
					// that is local.
					activity.runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  Toast.makeText(MediaBar.this.activity, wrd.get(MediaBar.this.activity, "wrd_mise_a_jour_annule"), Toast.LENGTH_SHORT).show();
							  MediaBar.this.refresh();
						 }
					});
				}
				else if (info.get("updateManagerNotificationInfoKeyIsUpToDate").equals(false)) {
					// Another notification that reports the content is not up to date is tracked
					// as the start of an update.
					CnCore.track(CnTrackingCodes.EVENT_MAJ_DEBUT, String.format(CnTrackingCodes.ESPACE_FICHE, this.objet.getId()), String.format(CnTrackingCodes.ELEMENT_MAJ, UpdateManager.getStringForUpdateCodeWithId(this.upDateCode, updatecodeID)));
				}
			}
		}
		
	}

	private String getOverridingIdObjet() {
		String overridingId = null;
		
		// The override is found only when the "overrideItinerary" value is a HashMap with an
		// "idObjetVisite" entry; any other shape returns null, which callers treat as no override.
		if(overrideParameters != null && overrideParameters.get(OVERRIDE_PARAMETER_NAME_GAME_ITINERARY) != null) {
			Object o = overrideParameters.get(OVERRIDE_PARAMETER_NAME_GAME_ITINERARY);
			
			if(o instanceof HashMap<?,?>) {
				HashMap<?,?> subMap = (HashMap<?,?>)o;
				if(subMap.containsKey("idObjetVisite")) {
					overridingId = (String)subMap.get("idObjetVisite");
				}
			}
		}
		
		// Every lookup is logged, with an empty string standing for no override.
		Log.d("CN-DEBUG", "overridingId='" + (overridingId == null ? "" : overridingId) + "'");
		return(overridingId);
	}
	public void cancelUpdate(CNUpdateCode upDateCode) {
		// The update code comes from the caller, while the ID is always the current updatecodeID
		// field, which may have changed since the dialog was opened.
		UpdateManager.getInstance(activity).cancelUpdateWithUpdateCodeAndIdOnContext(upDateCode, updatecodeID);
	}
}
