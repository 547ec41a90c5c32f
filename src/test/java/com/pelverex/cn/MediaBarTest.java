/*
 * Drives the media bar of one guide object's description tab under Robolectric. setUp loads the
 * data as after the first loading, adds the guide, makes every shadowed MediaPlayer report a
 * 60-second medium and keeps the newest player's shadow in lecteur, so the tests can read the
 * playback state. The first test clicks the cells of the activity's own layout and answers its
 * chooser dialogs. The second builds a MediaBar on the activity's decor view and calls its play
 * methods directly. Both wait on the main looper through attendre and take started intents one at
 * a time with demarree.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The description tab's media bar, on the guide integrated from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaBarTest {

	/**
	 * Object id that every assertion reads; the video's update key is built from it by appending
	 * ",V".
	 */
	private static final String CATHEDRALE = "LIEU-0000000001";

	/**
	 * Update server rule that the bar's MULTIMEDIA downloads in both tests talk to.
	 */
	@Rule
	public UpdateServerRule server = new UpdateServerRule();

	private Context ctx;
	/**
	 * Shadow of the most recently created MediaPlayer, set by the create listener in setUp; it
	 * stays null until the bar first plays audio, which is why each wait tests it for null before
	 * reading its state.
	 */
	private ShadowMediaPlayer lecteur;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		DonneesTest.commeApresChargement(ctx);
		FicheActivityTest.guide(ctx);
		// Every source reports a 60000 ms duration and a zero preparation delay, so prepare and
		// start succeed without a real media file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Runs for each new player, so a later play replaces lecteur with the new player's shadow.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lecteur = shadow);
	}

	/** Runs the main looper, its delayed tasks included, until the condition holds. */
	static void attendre(String quoi, BooleanSupplier condition) throws InterruptedException {
		DonneesTest.attendre(quoi, Duration.ofMillis(50), condition);
	}

	/**
	 * Peeks first so that the wait does not consume the intent, then takes it off the shadow's
	 * queue, so the next call only sees later starts.
	 */
	private Intent demarree(OngletFicheActivity a) throws InterruptedException {
		attendre("a started activity", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void mediaBarShowsImagesDownloadsThemForTheGalleryPlaysAudioAndOpensVideo() throws Exception {
		// The tab is opened with the same action and object extra the app uses, and setup() takes
		// it to resumed.
		Intent intent = new Intent(ctx.getString(R.string.intent_action_show_onglet_fiche));
		intent.putExtra(FicheActivity.BUNDLE_KEY_ID_OBJET, CATHEDRALE);
		final OngletFicheActivity a = Robolectric.buildActivity(OngletFicheActivity.class, intent).setup().get();
		final ViewGroup bar = (ViewGroup) a.findViewById(R.id.layMediaBar);
		// The bar fills asynchronously, so the cell count is only checked once at least one child
		// exists.
		attendre("the media bar", () -> bar.getChildCount() > 0);
		// Cells: the images (with their count), then audio and video (a separator between).
		assertEquals(3, bar.getChildCount());
		// The images cell shows the image count, three here, matching the three diapos found in
		// the database after the download below.
		assertEquals("3", ((TextView) bar.getChildAt(0).findViewById(R.id.txtMediaBarCell)).getText().toString());

		// Images not stored yet: they are downloaded (MULTIMEDIA update), then the gallery opens.
		bar.getChildAt(0).findViewById(R.id.imgMediaBarCell).performClick();
		// The click starts the download first, so the gallery intent only arrives after it;
		// demarree waits for it.
		Intent galerie = demarree(a);
		assertEquals(ctx.getString(R.string.intent_action_show_gallery), galerie.getAction());
		assertEquals(CATHEDRALE, galerie.getStringExtra("idObjet"));
		// Reads the database directly, to show that all three images were stored before the
		// gallery opened.
		BDAccess db = new BDAccess(ctx);
		db.open();
		assertEquals(3, db.getNbDiaposForObjet(CATHEDRALE, false, false));
		db.close();
		// Building the gallery from the bar's own intent shows that the intent carries enough for
		// the object's title and one row per image.
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, galerie).setup().get();
		assertEquals("Cathédrale Saint-Pierre-et-Saint-Paul", ((TextView) g.findViewById(R.id.txtTitre)).getText().toString());
		assertEquals(3, g.getListAdapter().getCount());
		assertNotNull(((android.widget.ImageView) g.getListAdapter().getView(0, null, g.getListView())).getDrawable());
		// Stored now: the next click opens the gallery again.
		bar.getChildAt(0).findViewById(R.id.imgMediaBarCell).performClick();
		assertEquals(ctx.getString(R.string.intent_action_show_gallery), demarree(a).getAction());

		// Audio (downloaded first) plays; a second click stops it.
		bar.getChildAt(2).findViewById(R.id.imgMediaBarCell).performClick();
		// The audio/video cell opens a chooser with two items; the later clicks rely on item 0
		// being the audio and item 1 the video.
		AlertDialog choix = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, choix.getListView().getAdapter().getCount());
		shadowOf(choix).clickOnItem(0);
		// The audio first has to download, so the wait needs both a created player and its STARTED
		// state.
		attendre("the audio", () -> lecteur != null && lecteur.getState() == ShadowMediaPlayer.State.STARTED);
		bar.getChildAt(2).findViewById(R.id.imgMediaBarCell).performClick();
		// END means that the bar released the player, not just paused it.
		assertEquals(ShadowMediaPlayer.State.END, lecteur.getState());

		// The video is a URL: it opens in a viewer.
		bar.getChildAt(2).findViewById(R.id.imgMediaBarCell).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent video = demarree(a);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://127.0.0.1:8765/media/cathedrale.mp4", video.getDataString());

		// A check of the video's key that finds it up to date launches it from the stored data:
		// audio and video are both stored now, so the chooser shows again.
		final AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
		// An up-to-date answer (true) for the video's key is expected to bring up a new chooser.
		UpdateManager.getInstance(ctx).updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(null, UpdateManager.CNUpdateCode.MULTIMEDIA, CATHEDRALE + ",V", true);
		attendre("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != avant);
	}

	/** Without a delegate the bar shows no dialog, yet downloads and opens each medium. */
	@Test
	public void barWithoutDelegateDownloadsThenOpensGalleryAudioAndVideo() throws Exception {
		Intent intent = new Intent(ctx.getString(R.string.intent_action_show_onglet_fiche));
		intent.putExtra(FicheActivity.BUNDLE_KEY_ID_OBJET, CATHEDRALE);
		final OngletFicheActivity a = Robolectric.buildActivity(OngletFicheActivity.class, intent).setup().get();
		BDAccess db = new BDAccess(ctx);
		db.open();
		// The object is read before the database is closed; the bar looks up its cells in the
		// activity's decor view.
		final MediaBar bar = new MediaBar(a, a.getWindow().getDecorView(), db.getObjetByID(CATHEDRALE));
		db.close();
		bar.refresh();
		// refresh fills idsMultimedia in the background, and the play calls below need it.
		attendre("the bar's media", () -> bar.idsMultimedia != null);
		bar.playDiaporama();
		assertEquals(ctx.getString(R.string.intent_action_show_gallery), demarree(a).getAction());
		bar.playAudioVideo();
		// playAudioVideo still opens the chooser, with item 0 as the audio.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		attendre("the audio", () -> lecteur != null && lecteur.getState() == ShadowMediaPlayer.State.STARTED);
		// Audio is stopped first so that the next playAudioVideo opens the chooser; with audio
		// playing, a click on the cell stopped it instead, as the first test shows.
		bar.stopAudio();
		bar.playAudioVideo();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Intent.ACTION_VIEW, demarree(a).getAction());
	}
}
