/*
 * Starts the loading screen under Robolectric and follows it to home: online against the
 * rule-managed update server, or offline with an ad and data written through DonneesTest.
 * attendreActivite advances the main looper's clock in 100 ms steps while real time passes for
 * background work, runs a test's hook once when the loading ad appears, and returns the first
 * started intent. accueil then builds home from that intent and lists its labels. setUp forgets
 * the UpdateManager singleton so that no test sees an earlier test's application. The ad tests
 * check that the ad stays for its full delay, that a click darkens it and holds back its action
 * until home has started, and that an unknown ad type shows nothing.
 */
package com.pelverex.cn;

import static com.pelverex.cn.DonneesTest.ligne;
import static com.pelverex.cn.DonneesTest.rubrique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverex.cn.UpdateManager.CNUpdateCode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher as a user starts it: the loading screen, its updates and its loading ad, then
 * home. Online runs talk to the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PageChargementActivityTest {

	@Rule
	public UpdateServerRule server = new UpdateServerRule();

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		// UpdateManager is a singleton holding the first test's application: each test starts anew.
		DonneesTest.oublierUpdateManager();
		ctx = RuntimeEnvironment.getApplication();
		DonneesTest.ouvrir(ctx, true).close();
	}

	private void sansReseau() {
		// Without an active network the app is offline; the offline tests call this before
		// building the screen.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** A stored CHRG ad (id 0: before the stand-in's), a small image with the given click action. */
	private static void pubChargement(String urlAction) {
		// A 4x2 PNG, Base64-encoded into json_pub as an image_file whose w and h match the bitmap,
		// so that the screen can decode and show it.
		Bitmap b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		SQLiteDatabase pub = DonneesTest.ouvrir(BDAccess.getDbPubPath());
		// ligne takes column and value pairs after the table name; url_action may be null for an
		// ad with no click action.
		ligne(pub, "publicite", "id_pub", 0, "espace", "CHRG", "url_action", urlAction,
				"json_pub", "{\"img\":{\"type\":\"image_file\",\"w\":4,\"h\":2,\"value\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}}");
		pub.close();
	}

	private static ImageView pubAffichee(Activity a) {
		ViewGroup layPub = (ViewGroup) a.findViewById(R.id.layPub);
		// The ad is the last child of layPub. Any other view there, or an empty layout
		// (getChildAt(-1) gives null), counts as no ad.
		Object v = layPub.getChildAt(layPub.getChildCount() - 1);
		return v instanceof ImageView ? (ImageView) v : null;
	}

	/**
	 * Runs the app (main looper, its clock, background tasks and the network) until the activity
	 * starts another one; the first time the loading ad shows, pub.run() is called. The main
	 * looper is run every few milliseconds, as a device's would be.
	 */
	private static Intent attendreActivite(Activity a, Runnable pub) throws InterruptedException {
		// At most 30 seconds of real time; after that, null is returned.
		long fin = System.currentTimeMillis() + 30000;
		Intent i = null;
		while (i == null && System.currentTimeMillis() < fin) {
			// Each pass moves the looper's clock by 100 ms, so the ad's delay runs out after
			// DELAY_PUBLICITE / 100 passes.
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			if (pub != null && pubAffichee(a) != null) {
				pub.run();
				// Cleared so that the hook runs only once.
				pub = null;
			}
			i = shadowOf(a).getNextStartedActivity();
			// A short real sleep lets background threads and the server make progress between
			// passes.
			if (i == null) Thread.sleep(2);
		}
		return i;
	}

	/** The labels home lists once started with the intent the loading screen sent. */
	private static List<String> accueil(Intent home) {
		Activity a = Robolectric.buildActivity(CnHomeActivity.class, home).setup().get();
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		List<String> l = new ArrayList<String>();
		// Each adapter item is cast to String, in display order.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add((String) lv.getAdapter().getItem(i));
		return l;
	}

	@Test
	public void avecServeurMisesAJourPubPendantSonDelaiPuisAccueil() throws Exception {
		Activity a = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		final long[] affichee = new long[1];
		Intent home = attendreActivite(a, new Runnable() {
			public void run() {
				affichee[0] = SystemClock.uptimeMillis();
			}
		});

		// affichee stays 0 if the ad never showed, since the hook alone writes it.
		assertTrue(affichee[0] > 0);
		// The loop sees the ad up to two of its steps late.
		assertTrue(SystemClock.uptimeMillis() - affichee[0] >= PageChargementActivity.DELAY_PUBLICITE - 200);
		assertEquals(ctx.getString(R.string.intent_action_return_to_home), home.getAction());
		// The CHARGEMENT update recorded a date, the server's objects were integrated, and home
		// lists the server's four rubriques.
		assertNotNull(UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.CHARGEMENT, ""));
		BDAccess db = new BDAccess(ctx);
		db.open();
		assertTrue(db.existeObjet("EVMT-0000000001"));
		db.close();
		assertEquals(Arrays.asList("Visiter", "Agenda", "Balades", "Restaurants"), accueil(home));
	}

	@Test
	public void sansReseauPubStockeePuisAccueil() throws Exception {
		sansReseau();
		pubChargement(null);
		// Three rubriques: two at the top level and one under rubrique 1.
		SQLiteDatabase main = DonneesTest.ouvrir(BDAccess.getDbPath());
		rubrique(main, 1, 0, "Patrimoine", 2);
		rubrique(main, 2, 0, "Culture", 1);
		rubrique(main, 11, 1, "Églises", 3);
		main.close();
		final List<Object> notifications = new ArrayList<Object>();
		UpdateManager.getInstance(ctx).addObserver(new Observer() {
			public void update(Observable o, Object data) {
				notifications.add(data);
			}
		});

		Activity a = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		final long[] affichee = new long[1];
		Intent home = attendreActivite(a, () -> affichee[0] = SystemClock.uptimeMillis());

		assertTrue(affichee[0] > 0);
		assertTrue(SystemClock.uptimeMillis() - affichee[0] >= PageChargementActivity.DELAY_PUBLICITE - 200);
		assertEquals(ctx.getString(R.string.intent_action_return_to_home), home.getAction());
		assertTrue(a.isFinishing());
		// No notification at all: offline, the loading screen starts no update.
		assertTrue(notifications.isEmpty());
		// Home lists only the top-level rubriques, ordered by their last argument: Culture (1)
		// comes before Patrimoine (2), and Églises, under rubrique 1, is left out.
		assertEquals(Arrays.asList("Culture", "Patrimoine"), accueil(home));
		// A rubrique of home opens its object list,
		Activity accueil = Robolectric.buildActivity(CnHomeActivity.class, home).setup().get();
		// Item 0 is Culture, rubrique 2, and the list intent carries that id.
		shadowOf((ListView) accueil.findViewById(android.R.id.list)).performItemClick(0);
		Intent liste = shadowOf(accueil).getNextStartedActivity();
		assertEquals(ListesActivity2.class.getName(), ctx.getPackageManager().resolveActivity(liste, 0).activityInfo.name);
		assertEquals(2, liste.getIntExtra(ListesActivity2.BUNDLE_KEY_ID_RUBRIQUE, 0));
		// and its button the update screen.
		accueil.findViewById(R.id.btnUpdate).performClick();
		assertEquals(MiseAJourActivity.class.getName(), shadowOf(accueil).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clicSurLaPubAssombritPuisOuvreSonActionApresAccueil() throws Exception {
		// Two ids, only the first in the (freshly updated) database: its fiche opens.
		pubChargement("cnv-pub://application/list_objets/EVMT-0000000001,LIEU-0000000999");
		final Activity a = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		final List<Object> apresClic = new ArrayList<Object>();
		Intent home = attendreActivite(a, new Runnable() {
			public void run() {
				// Read inside the hook, right after the click: the image already has a colour
				// filter and nothing has started yet, since the action waits for home.
				ImageView img = pubAffichee(a);
				img.performClick();
				apresClic.add(img.getDrawable().getColorFilter());
				apresClic.add(shadowOf(a).getNextStartedActivity());
			}
		});

		assertNotNull(apresClic.get(0));
		assertNull(apresClic.get(1));
		// One more step lets the held-back action start.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		Intent action = shadowOf(a).getNextStartedActivity();
		// Home first, then the action (the shadow hands back the latest start first).
		if (home.getAction().equals(ctx.getString(R.string.intent_action_pub_clicked))) {
			Intent i = home;
			home = action;
			action = i;
		}
		assertEquals(ctx.getString(R.string.intent_action_return_to_home), home.getAction());
		assertEquals(ctx.getString(R.string.intent_action_pub_clicked), action.getAction());
		assertEquals("cnv-pub://application/list_objets_fiche", action.getDataString());
		assertEquals("EVMT-0000000001", action.getStringExtra("idObjet"));
		assertEquals(FicheActivity.class.getName(), ctx.getPackageManager().resolveActivity(action, 0).activityInfo.name);
	}

	@Test
	public void clicSurUnePubHtmlOuvreSaPageApresAccueil() throws Exception {
		pubChargement("cnv-pub://application/html");
		SQLiteDatabase pub = DonneesTest.ouvrir(BDAccess.getDbPubPath());
		// The page content of the html action is stored in json_action, as an element of type
		// html.
		pub.execSQL("UPDATE publicite SET json_action = ? WHERE id_pub = 0", new Object[] { "{\"p\":{\"type\":\"html\",\"value\":\"<p>Offre</p>\"}}" });
		pub.close();
		final Activity a = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		Intent home = attendreActivite(a, new Runnable() {
			public void run() {
				pubAffichee(a).performClick();
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		Intent page = shadowOf(a).getNextStartedActivity();
		// The home intent is expected to carry no component, so an intent that has one is the
		// WebViewActivity page; either of the two may come back first.
		if (home.getComponent() != null) {
			page = home;
		}

		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		Activity w = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		// The page loads the html value as data, under the ad's title word.
		assertEquals("<p>Offre</p>", shadowOf((WebView) w.findViewById(R.id.wvDescription)).getLastLoadDataWithBaseURL().data);
		assertEquals(wrd.get(ctx, "wrd_publicite"), ((TextView) w.findViewById(R.id.txtTitre)).getText().toString());
	}

	@Test
	public void pubDeTypeInconnuNeDonneAucunePub() throws Exception {
		sansReseau();
		SQLiteDatabase pub = DonneesTest.ouvrir(BDAccess.getDbPubPath());
		// A CHRG ad whose only element has type video, which the screen does not show.
		ligne(pub, "publicite", "id_pub", 8, "espace", "CHRG", "json_pub", "{\"v\":{\"type\":\"video\",\"value\":\"x\"}}");
		pub.close();

		Activity a = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		Intent home = attendreActivite(a, null);

		// With no ImageView shown, the screen still goes on to home.
		assertNull(pubAffichee(a));
		assertEquals(ctx.getString(R.string.intent_action_return_to_home), home.getAction());
	}
}
