/*
 * Exercises the update screen and UpdateManager against the rule-managed update server. It covers
 * the guide (FULL with id "") and diaporama (FULL with id "I") buttons, the offline state,
 * cancelling through the progress dialog, refusing a second run for the same key, and how
 * last-update dates are derived from the stored dates file. setUp puts the data in its state after
 * the first loading. tearDown waits until no downloader or integrator remains, removes the
 * observers and forgets the UpdateManager singleton, so neither background work nor listeners
 * carry over into the next test. frein holds a download on its worker thread with latches, so a
 * test can act on the screen while the update is between steps.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.pelverex.cn.UpdateManager.CNUpdateCode;
import com.pelverex.cn.UpdateManager.UpdateManagerController;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The update screen against the update server stand-in (stubs/update-server). */
@RunWith(RobolectricTestRunner.class)
public class MiseAJourActivityTest {

	/**
	 * Update server rule that the checks and downloads of these tests talk to.
	 */
	@Rule
	public UpdateServerRule server = new UpdateServerRule();

	private Application app;
	/**
	 * Controller of the screen built by ecranAvecGuidePerime, kept so that a test can drive that
	 * screen's lifecycle.
	 */
	private ActivityController<MiseAJourActivity> ecran;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DonneesTest.commeApresChargement(app);
	}

	@After
	public void tearDown() throws Exception {
		// The singleton may never have been created in a test, and then there is nothing to wait
		// for.
		final UpdateManager um = UpdateManager.getInstance();
		if (um != null) {
			// No check of this test may reach this test's screens once the next test runs.
			attendre("updates to end", () -> um.updateDownloaders.isEmpty() && um.updateIntegrators.isEmpty());
			// Observers added by the tests, frein among them, are removed so that a later test's
			// notifications never run them.
			um.deleteObservers();
		}
		// The singleton is dropped so that the next test builds it on its own application.
		DonneesTest.oublierUpdateManager();
	}

	private static void attendre(String quoi, BooleanSupplier condition) throws InterruptedException {
		DonneesTest.attendre(quoi, Duration.ZERO, condition);
	}

	private String texte(MiseAJourActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the screen and waits until both checks have answered that a download exists: both
	 * buttons show the download word and are enabled, and the guide's date reads as never. Every
	 * downloading test starts from this state.
	 */
	private MiseAJourActivity ecranAvecGuidePerime() throws InterruptedException {
		final MiseAJourActivity a = (ecran = Robolectric.buildActivity(MiseAJourActivity.class)).setup().get();
		final String telecharger = wrd.get(a, "wrd_telecharger");
		attendre("both checks", () -> telecharger.equals(texte(a, R.id.btnMajGuide)) && telecharger.equals(texte(a, R.id.btnMajDiaporama)));
		assertTrue(a.findViewById(R.id.btnMajGuide).isEnabled());
		assertTrue(a.findViewById(R.id.btnMajDiaporama).isEnabled());
		assertEquals(wrd.get(a, "wrd_jamais"), texte(a, R.id.txtMajGuide));
		return a;
	}

	/** Holds the guide's download just after the server's answer, on its own thread, until reprise. */
	private static Observer frein(CountDownLatch verifie, CountDownLatch reprise) {
		// Acts only on the check-finished notification for id "" that arrives off the main looper,
		// i.e. on the guide's worker; notifications on the main thread go through, so the test's
		// own waits keep progressing.
		return (o, data) -> {
			HashMap<?, ?> hm = (HashMap<?, ?>) data;
			if (UpdateManager.NOTIFICATION_CHECK_FINISHED.equals(hm.get(UpdateManager.KEY_NOTIFICATION))
					&& "".equals(hm.get(UpdateManager.KEY_ID)) && Looper.myLooper() != Looper.getMainLooper()) {
				// The test is signalled first, then the worker blocks until reprise is counted
				// down.
				verifie.countDown();
				boolean interrompu = false;
				// Keeps waiting through interrupts so that the worker cannot resume early; once
				// released, the interrupt flag is restored so the worker still sees it.
				while (true) {
					try {
						reprise.await();
						break;
					} catch (InterruptedException e) {
						interrompu = true;
					}
				}
				if (interrompu) Thread.currentThread().interrupt();
			}
		};
	}

	@Test
	public void guideDownloadedIntegratedThenUpToDate() throws Exception {
		final MiseAJourActivity a = ecranAvecGuidePerime();
		final String aJour = wrd.get(a, "wrd_contenu_a_jour");

		// The user leaves the screen and comes back while the download dialog shows.
		final CountDownLatch verifie = new CountDownLatch(1), reprise = new CountDownLatch(1);
		UpdateManager.getInstance(app).addObserver(frein(verifie, reprise));
		a.findViewById(R.id.btnMajGuide).performClick();
		// A ten-second bound, so that a server that never answers fails the test instead of
		// hanging it.
		assertTrue(verifie.await(10, TimeUnit.SECONDS));
		// The dialog shown before the restart is kept, so that the assertion below checks that
		// dialog and not whatever a.pd holds afterwards.
		final ProgressDialog pd = a.pd;
		// The full lifecycle runs while the worker is held, so the screen comes back with the
		// update still in progress.
		ecran.pause().stop().restart().start().resume();
		reprise.countDown();
		// The button only reads up to date after integration and a new check, so this wait covers
		// the whole run.
		attendre("guide integrated and checked again", () -> aJour.equals(texte(a, R.id.btnMajGuide)));
		assertFalse(pd.isShowing());

		// An up-to-date guide leaves its button disabled.
		assertFalse(a.findViewById(R.id.btnMajGuide).isEnabled());
		assertNotEquals(wrd.get(a, "wrd_jamais"), texte(a, R.id.txtMajGuide));
		// The diaporama (G_I) is still to download.
		assertEquals(wrd.get(a, "wrd_jamais"), texte(a, R.id.txtMajDiapo));
		assertEquals(wrd.get(a, "wrd_telecharger"), texte(a, R.id.btnMajDiaporama));
		assertEquals(wrd.get(a, "wrd_mise_a_jour_terminee"), ShadowToast.getTextOfLatestToast());
		// The databases the screens read are filled.
		BDAccess db = new BDAccess(app);
		db.open();
		assertTrue(db.existeObjet("LIEU-0000000001"));
		db.close();
		// CnCore's rubriques now come from the integrated data, so rubrique 4 is known by its
		// label.
		assertEquals("Restaurants", CnCore.getInstance(app).getRubriqueById(4).getLibelle());
	}

	/** The diaporama (G_I) is the complete guide: alone, it brings the objects and the images' data. */
	@Test
	public void diaporamaAloneBringsTheGuideWithItsImagesThenBothUpToDate() throws Exception {
		final MiseAJourActivity a = ecranAvecGuidePerime();
		final String aJour = wrd.get(a, "wrd_contenu_a_jour");

		a.findViewById(R.id.btnMajDiaporama).performClick();
		attendre("both up to date", () -> aJour.equals(texte(a, R.id.btnMajDiaporama)) && aJour.equals(texte(a, R.id.btnMajGuide)));
		assertFalse(a.findViewById(R.id.btnMajGuide).isEnabled());
		// Reads the main database directly: the diaporama alone has to have brought more than 30
		// objects and stored the data of multimedia row 1.
		SQLiteDatabase main = DonneesTest.ouvrir(BDAccess.getDbPath());
		// One row: the object count from a subquery, then 1 when that multimedia has data. If the
		// row is missing, moveToFirst fails, meaning the multimedia was never stored.
		try (android.database.Cursor c = main.rawQuery("SELECT (SELECT count(*) FROM objet), data IS NOT NULL FROM multimedia WHERE id_multimedia = 1", null)) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getInt(0) > 30);
			assertEquals(1, c.getInt(1));
		} finally {
			main.close();
		}
	}

	@Test
	public void offlineButtonsDisabled() {
		// Both the app's flag and the system's active network are cleared before the screen is
		// built, so it starts offline.
		CnCore.getInstance(app).setConnected(false);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MiseAJourActivity a = Robolectric.buildActivity(MiseAJourActivity.class).setup().get();
		assertEquals(wrd.get(a, "wrd_aucune_connexion_disponible"), texte(a, R.id.txtState));
		assertFalse(a.findViewById(R.id.btnMajGuide).isEnabled());
		assertFalse(a.findViewById(R.id.btnMajDiaporama).isEnabled());
	}

	@Test
	public void cancellingTheProgressDialogCancels() throws Exception {
		final MiseAJourActivity a = ecranAvecGuidePerime();
		// Holds the download just after the server's answer, so the user can cancel meanwhile.
		final CountDownLatch verifie = new CountDownLatch(1), reprise = new CountDownLatch(1);
		Observer frein = frein(verifie, reprise);
		UpdateManager.getInstance(app).addObserver(frein);
		a.findViewById(R.id.btnMajGuide).performClick();
		assertTrue(verifie.await(10, TimeUnit.SECONDS));
		// The dialog is showing while the worker is held after its check.
		assertTrue(a.pd.isShowing());
		// Cancelling the dialog and idling the main looper runs the cancel handling before the
		// worker resumes, so the cancel lands between the check and the download.
		a.pd.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		reprise.countDown();
		// Removed at once, so that no later notification for id "" blocks again.
		UpdateManager.getInstance(app).deleteObserver(frein);

		final String annule = wrd.get(a, "wrd_mise_a_jour_annule");
		attendre("the cancel notice", () -> annule.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(wrd.get(a, "wrd_jamais"), texte(a, R.id.txtMajGuide));
		// A missing FULL "" date shows that the cancelled run recorded nothing, just as the object
		// is absent below.
		assertNull(UpdateManager.getLastUpdateDateForUpdateCodeAndId(app, CNUpdateCode.FULL, ""));
		BDAccess db = new BDAccess(app);
		db.open();
		assertFalse(db.existeObjet("LIEU-0000000001"));
		db.close();
	}

	@Test
	public void secondLaunchForSameKeyRefusedWhileOneRuns() throws Exception {
		UpdateManager um = UpdateManager.getInstance(app);
		final CountDownLatch fin = new CountDownLatch(1);
		// Blocks its run's worker for up to ten seconds until fin is counted down, which keeps the
		// first run alive while the next launches are tried; it returns false once released.
		UpdateManagerController enAttente = (code, id) -> {
			try {
				fin.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return false;
		};
		assertTrue(um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, "", enAttente, true));
		// The same code and id while the first run is still going: refused.
		assertFalse(um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, "", enAttente, true));
		// Queued behind the first, this one has no connection yet when it is cancelled.
		assertTrue(um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, "I", enAttente, true));
		// Cancelled before fin is released, so the queued run never reaches the server.
		um.cancelUpdateWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, "I");
		fin.countDown();
		// Only an empty downloader map shows that both runs are gone, the queued one included;
		// after that, the same key can be launched again.
		attendre("the first run to end", () -> um.updateDownloaders.isEmpty());
		assertTrue(um.launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, "", (code, id) -> false, true));
	}

	@Test
	public void lastUpdateDateRules() throws Exception {
		// Writes a minimal tree, two rubriques and one object in rubrique 11, then reloads
		// CnCore's rubrique list so the fallbacks below can walk it.
		SQLiteDatabase main = DonneesTest.ouvrir(app, true);
		DonneesTest.rubrique(main, 1, 0, "Visiter", 1);
		DonneesTest.rubrique(main, 11, 1, "Monuments", 1);
		DonneesTest.objet(main, "LIEU-0000000001", "Cathédrale", 48.2989, 4.0797, 11);
		main.close();
		CnCore.getInstance(app).rechargerListeRubriques();

		// Same pattern as the strings written into the dates file, with Locale.US so that parsing
		// does not depend on the device locale.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Properties dates = new Properties();
		dates.setProperty("G_", "2024-01-10 10:00:00");
		dates.setProperty("G_I", "2024-01-05 10:00:00");
		dates.setProperty("R_1", "2024-02-01 10:00:00");
		// The dates file is Properties XML keyed by update key: G_ for the guide, G_I for the
		// diaporama, R_ plus an id for a rubrique. Here G_ is later than G_I, so the guide takes
		// G_'s date.
		dates.storeToXML(new FileOutputStream(BDAccess.getMajFilePath()), "");

		// The guide takes the later of its own date and the global (G_I) one; G_I only its own.
		assertEquals(f.parse("2024-01-10 10:00:00"), UpdateManager.getLastUpdateDateForUpdateCodeAndId(app, CNUpdateCode.FULL, ""));
		assertEquals(f.parse("2024-01-05 10:00:00"), UpdateManager.getLastUpdateDateForUpdateCodeAndId(app, CNUpdateCode.FULL, "I"));
		// A fiche without a date of its own falls back to its rubrique, which climbs to rubrique 1.
		assertEquals(f.parse("2024-02-01 10:00:00"), UpdateManager.getLastUpdateDateForUpdateCodeAndId(app, CNUpdateCode.FICHE, "LIEU-0000000001"));
		// An unknown fiche falls back to the guide's date.
		assertEquals(f.parse("2024-01-10 10:00:00"), UpdateManager.getLastUpdateDateForUpdateCodeAndId(app, CNUpdateCode.FICHE, "LIEU-0000000099"));

		// Moving G_I past G_ makes the guide take G_I's date instead, the other half of the
		// later-of rule.
		dates.setProperty("G_I", "2024-03-01 10:00:00");
		dates.storeToXML(new FileOutputStream(BDAccess.getMajFilePath()), "");
		assertEquals(f.parse("2024-03-01 10:00:00"), UpdateManager.getLastUpdateDateForUpdateCodeAndId(app, CNUpdateCode.FULL, ""));
		// Rubrique 11 has no key of its own, yet still gets a date through its fallbacks.
		assertNotNull(UpdateManager.getLastUpdateDateForUpdateCodeAndId(app, CNUpdateCode.RUBRIQUE, "11"));
	}
}
