/*
 * Robolectric tests of the object page FicheActivity and the tab activities it hosts. Before each
 * test the app is put in its post-loading state and a writable handle on the main database is
 * kept, so a test can insert rows before it opens a page. guide() instead fills the databases
 * through a full UpdateManager integration and then reloads CnCore's rubrique list. A page is
 * opened from an intent, its TabHost specs are read by tag (OF, OC, OPRA, OPRO, OL, OE), and
 * onglet() starts a tab's activity from that spec's intent so its content can be checked. Clicks
 * that start other pages are checked through the next started intent.
 */
package com.pelverex.cn;

import static com.pelverex.cn.DonneesTest.ligne;
import static com.pelverex.cn.DonneesTest.objet;
import static com.pelverex.cn.DonneesTest.rubrique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelverex.cn.UpdateManager.CNUpdateCode;
import com.pelverex.cn.business.Objet;

import java.util.Map;
import java.util.Observer;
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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FicheActivityTest {

	/**
	 * Writable handle on the main database, opened after setUp has made the files. Tests insert
	 * fixtures through it, and tearDown closes it.
	 */
	private Context ctx;
	private SQLiteDatabase main;

	/**
	 * guide() and the update tests download their data through this rule, which wraps each test.
	 */
	@Rule
	public UpdateServerRule server = new UpdateServerRule();

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Order matters: the databases must exist before the handle below is opened, since it is
		// opened without the create flag.
		DonneesTest.commeApresChargement(ctx);
		main = DonneesTest.ouvrir(BDAccess.getDbPath());
	}

	/**
	 * Duration.ZERO leaves the looper clock where it is, so each turn runs only main-looper tasks
	 * already due. Results posted by background threads are caught on the next turn, after the 25
	 * ms sleep.
	 */
	static void attendre(String quoi, BooleanSupplier condition) throws InterruptedException {
		DonneesTest.attendre(quoi, Duration.ZERO, condition);
	}

	@After
	public void tearDown() {
		main.close();
	}

	static String lieu(int n) {
		return Objet.getIdFromTypeAndId(Objet.Type.LIEU, n);
	}

	static String evmt(int n) {
		return Objet.getIdFromTypeAndId(Objet.Type.EVENEMENT, n);
	}

	static String visi(int n) {
		return Objet.getIdFromTypeAndId(Objet.Type.VISITE, n);
	}

	/**
	 * Action and category come from the app's resources, so the intent matches the one the app's
	 * own links build.
	 */
	static Intent intentFiche(Context ctx, Bundle extras) {
		Intent intent = new Intent(ctx.getString(R.string.intent_action_show_object_details));
		intent.addCategory(ctx.getString(R.string.intent_filter_app_category));
		intent.putExtras(extras);
		return intent;
	}

	static FicheActivity ouvrir(Context ctx, String idObjet) {
		Bundle b = new Bundle();
		b.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, idObjet);
		return ouvrir(intentFiche(ctx, b));
	}

	/**
	 * setup() drives the activity through create, start and resume. The extra idle then runs any
	 * work those steps posted, so views are filled before the caller checks them. The activity is
	 * returned even if it finished during setup.
	 */
	static FicheActivity ouvrir(Intent intent) {
		ActivityController<FicheActivity> c = Robolectric.buildActivity(FicheActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** The guide without its media data (key G_) from the update server stand-in, as the update screen brings it. */
	static void guide(Context ctx) throws InterruptedException {
		// A one-element array lets the lambda set a flag from inside, where a local boolean would
		// have to be effectively final.
		final boolean[] fini = { false };
		Observer o = (obs, data) -> {
			Map<?, ?> m = (Map<?, ?>) data;
			// |= keeps the flag true once the finishing notification for this same id has been
			// seen, whatever notifications arrive after it.
			fini[0] |= "".equals(m.get(UpdateManager.KEY_ID)) && UpdateManager.NOTIFICATION_INTEGRATION_FINISHED.equals(m.get(UpdateManager.KEY_NOTIFICATION));
		};
		UpdateManager.getInstance(ctx).addObserver(o);
		// A FULL update with the callback always answering true. The test then waits, on its own,
		// for the integration to finish.
		UpdateManager.getInstance(ctx).launchUpdateProcessWithUpdateCodeAndIdOnContext(CNUpdateCode.FULL, "", (code, id) -> true, true);
		attendre("the guide", () -> fini[0]);
		// The observer is removed so it holds no reference into the next test. The rubrique list
		// is reloaded because the integration changed the rubrique table under CnCore.
		UpdateManager.getInstance(ctx).deleteObserver(o);
		CnCore.getInstance(ctx).rechargerListeRubriques();
	}

	@Test
	public void placeOpensOnDescriptionWithMapPracticalAndNearbyTabs() throws Exception {
		guide(ctx);
		FicheActivity fiche = ouvrir(ctx, lieu(1));

		TabHost tabHost = fiche.getTabHost();
		assertEquals(View.VISIBLE, tabHost.getTabWidget().getVisibility());
		// A plain place with no free section and no steps has no OL or OE tab.
		assertNull(shadowOf(tabHost).getSpecByTag("OL"));
		assertNull(shadowOf(tabHost).getSpecByTag("OE"));
		assertEquals("OF", tabHost.getCurrentTabTag());
		assertEquals("Cathédrale Saint-Pierre-et-Saint-Paul", ((TextView) fiche.findViewById(R.id.txtTitreFiche)).getText().toString());
		String[] tags = { "OF", "OC", "OPRA", "OPRO" };
		int[] actions = { R.string.intent_action_show_onglet_fiche, R.string.intent_action_show_onglet_carte,
				R.string.intent_action_show_onglet_pratique, R.string.intent_action_show_onglet_proche };
		for (int i = 0; i < tags.length; i++) {
			// Every tab's content intent carries its own action and the same object id, which is
			// how each tab activity knows what to show.
			Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(ctx.getString(actions[i]), content.getAction());
			assertEquals(lieu(1), content.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		}
		// The description and practical tabs show their texts; the map tab pins the object.
		assertEquals("<p>Gothique, bâtie du XIIIe au XVIIe siècle, célèbre pour ses 1500 m² de vitraux.</p>", shadowOf((WebView) onglet(OngletFicheActivity.class, tabHost, "OF").findViewById(R.id.wvDescription))
				.getLastLoadDataWithBaseURL().data);
		assertEquals("Ouvert tous les jours de 9h à 18h. Entrée libre.", shadowOf((WebView) onglet(OngletPratiqueActivity.class, tabHost, "OPRA")
				.findViewById(R.id.wvDescription)).getLastLoadDataWithBaseURL().data);
		OngletCarteActivity carte = (OngletCarteActivity) onglet(OngletCarteActivity.class, tabHost, "OC");
		// The pins are the last overlay the map tab adds. getLatitudeE6 is degrees times one
		// million, so 48298900 stands for 48.2989 degrees.
		CNItemizedOverlay pins = (CNItemizedOverlay) carte.mapView.getOverlays().get(carte.mapView.getOverlays().size() - 1);
		assertEquals(1, pins.size());
		assertEquals(lieu(1), pins.getItem(0).getTitle());
		assertEquals(48298900, pins.getItem(0).getPoint().getLatitudeE6());
	}

	/** Starts a tab's activity with the intent of its spec, as the TabHost does on a device. */
	static android.app.Activity onglet(Class<? extends android.app.Activity> cls, TabHost tabHost, String tag) {
		// The activity built here is separate from the TabHost. The idle lets the content it
		// posted, such as WebView data, be loaded before it is returned.
		Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		android.app.Activity a = Robolectric.buildActivity(cls, content).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void objectWithoutTextNorSlideshowGetsTheLightMapAloneWithoutTabBar() {
		objet(main, lieu(2), "Fontaine", 48.30, 4.07);
		objet(main, evmt(1), "Fête de la fontaine", 48.30, 4.07);
		ligne(main, "evenement_objet", "id_evenement", evmt(1), "id_objet", lieu(2));
		// The rubrique list is reloaded after the direct inserts, so CnCore sees the same data as
		// the page.
		CnCore.getInstance(ctx).rechargerListeRubriques();
		// Opened from the event it is linked to, as its linked-place link does.
		Bundle b = new Bundle();
		b.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, lieu(2));
		b.putString(FicheActivity.BUNDLE_KEY_DEPUIS_LIEN, evmt(1));
		TabHost tabHost = ouvrir(intentFiche(ctx, b)).getTabHost();

		// With nothing else to show, the first tab is the light map under the OF tag. Every other
		// tab is missing, and the one-tab bar is hidden.
		assertEquals(ctx.getString(R.string.intent_action_show_onglet_cartelight),
				shadowOf(shadowOf(tabHost).getSpecByTag("OF")).getContentAsIntent().getAction());
		for (String tag : new String[] { "OC", "OPRA", "OPRO", "OL", "OE" }) {
			assertNull(tag, shadowOf(tabHost).getSpecByTag(tag));
		}
		assertEquals(View.GONE, tabHost.getTabWidget().getVisibility());
	}

	@Test
	public void freeSectionReplacingPracticalInfoGetsItsOwnTab() {
		objet(main, lieu(3), "Abbaye", 48.31, 4.09);
		// The informations column holds an HTML comment with an extradata JSON block. Its single
		// LIBRE section has replace_pratique true, and override_onglet_auto false keeps the
		// automatic tabs. The text after the comment, Horaires, is practical info that the section
		// replaces.
		main.execSQL("UPDATE objet SET description_detaillee = ?, informations = ? WHERE id_objet = ?", new Object[] { "<p>Romane</p>",
				"<!-- [[extradata]]{\"sections\":[{\"meta\":{\"type\":\"LIBRE\"},\"content\":{\"title\":\"Histoire\",\"text\":\"<p>Fondée en 1140</p>\","
						+ "\"replace_pratique\":true}}],\"override_onglet_auto\":false}[[/extradata]] -->Horaires", lieu(3) });
		TabHost tabHost = ouvrir(ctx, lieu(3)).getTabHost();

		assertNull(shadowOf(tabHost).getSpecByTag("OPRA"));
		Intent content = shadowOf(shadowOf(tabHost).getSpecByTag("OL")).getContentAsIntent();
		assertEquals(ctx.getString(R.string.intent_action_show_onglet_section_libre), content.getAction());
		assertEquals("Histoire", ((TextView) shadowOf(shadowOf(tabHost).getSpecByTag("OL")).getIndicatorAsView()
				.findViewById(R.id.tab_text)).getText().toString());
		WebView wv = (WebView) onglet(OngletSectionLibreActivity.class, tabHost, "OL").findViewById(R.id.wvDescription);
		// endsWith rather than equals, as the tab may put markup before the section's text.
		assertTrue(shadowOf(wv).getLastLoadData().data.endsWith("<p>Fondée en 1140</p>"));
	}

	@Test
	public void objectSectionsOverridingTheAutomaticTabsMakeTheTabsInTheirOrder() {
		objet(main, lieu(3), "Musée", 48.31, 4.09);
		// With override_onglet_auto true, the sections alone make the tabs. FICHE, LIBRE and CARTE
		// give OF, OL and OC in that order, each titled from its section's title.
		main.execSQL("UPDATE objet SET description_detaillee = ?, informations = ? WHERE id_objet = ?", new Object[] { "<p>Musée</p>",
				"<!-- [[extradata]]{\"sections\":[{\"meta\":{\"type\":\"FICHE\"},\"content\":{\"title\":\"Le musee\"}},"
						+ "{\"meta\":{\"type\":\"LIBRE\"},\"content\":{\"title\":\"Ateliers\",\"text\":\"<p>Bois</p>\"}},"
						+ "{\"meta\":{\"type\":\"CARTE\"},\"content\":{\"title\":\"Plan\"}}],\"override_onglet_auto\":true}[[/extradata]] -->", lieu(3) });
		TabHost tabHost = ouvrir(ctx, lieu(3)).getTabHost();

		assertEquals(View.VISIBLE, tabHost.getTabWidget().getVisibility());
		// No automatic tab besides them: the object is located, yet has no nearby tab.
		assertNull(shadowOf(tabHost).getSpecByTag("OPRO"));
		String[] tags = { "OF", "OL", "OC" };
		String[] titres = { "Le musee", "Ateliers", "Plan" };
		int[] actions = { R.string.intent_action_show_onglet_fiche, R.string.intent_action_show_onglet_section_libre,
				R.string.intent_action_show_onglet_carte };
		for (int i = 0; i < tags.length; i++) {
			// setCurrentTab takes the index, so index i must hold the tag at the same place in the
			// sections' order.
			tabHost.setCurrentTab(i);
			assertEquals(tags[i], tabHost.getCurrentTabTag());
			assertEquals(titres[i], ((TextView) shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getIndicatorAsView()
					.findViewById(R.id.tab_text)).getText().toString());
			assertEquals(ctx.getString(actions[i]), shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent().getAction());
		}
	}

	@Test
	public void visitGetsStepsTabAndStepFicheMovesBetweenSteps() throws Exception {
		guide(ctx);
		TabHost tabHost = ouvrir(ctx, visi(1)).getTabHost();
		assertNull(shadowOf(tabHost).getSpecByTag("OPRO"));
		Intent carte = shadowOf(shadowOf(tabHost).getSpecByTag("OC")).getContentAsIntent();
		// The visit's map tab gets the ids of its five steps' objects as an extra.
		assertEquals(5, carte.getStringArrayListExtra(CNMapActivity.BUNDLE_KEY_LISTE_IDS_OBJETS).size());

		// The steps tab opens the second step's fiche as a step of the visit.
		OngletEtapesActivity etapes = (OngletEtapesActivity) onglet(OngletEtapesActivity.class, tabHost, "OE");
		assertEquals(5, etapes.getListAdapter().getCount());
		// Position 1 is the second step. Its click starts a fiche for lieu(4) marked as a step of
		// the visit, as checked through the intent.
		shadowOf(etapes.getListView()).performItemClick(1);
		Intent step = shadowOf(etapes).getNextStartedActivity();
		assertEquals(lieu(4), step.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));

		FicheActivity fiche = ouvrir(step);
		assertEquals("2/5", ((TextView) fiche.findViewById(R.id.txtEtapeCourante)).getText().toString());
		assertEquals("Le musée d'Art moderne", ((TextView) fiche.findViewById(R.id.txtTitreFiche)).getText().toString());
		fiche.findViewById(R.id.btnEtapeSuivante).performClick();
		// Next goes to the third step, lieu(3), and this page finishes instead of stacking. That
		// is why the step intent is opened again below before the previous button is tested.
		assertEquals(lieu(3), shadowOf(fiche).getNextStartedActivity().getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		assertTrue(fiche.isFinishing());
		fiche = ouvrir(step);
		fiche.findViewById(R.id.btnEtapePrecedente).performClick();
		Intent precedente = shadowOf(fiche).getNextStartedActivity();
		assertEquals(lieu(1), precedente.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		// lieu(1) is the first step, so its previous button is disabled.
		assertFalse(ouvrir(precedente).findViewById(R.id.btnEtapePrecedente).isEnabled());
	}

	@Test
	public void stepNextToAStepWithoutObjectOpensWithThatButtonDisabled() throws Exception {
		guide(ctx);
		// A step with no object and ordre 0 comes before the cathedral. The cathedral then reads
		// as 2/6, and its previous step has nothing to open.
		ligne(main, "etape", "id_visite", 1, "id_etape", 6, "id_objet", null, "libelle", "Le parvis", "ordre", 0);
		Bundle b = new Bundle();
		b.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, lieu(1));
		b.putBoolean(FicheActivity.BUNDLE_KEY_IS_ETAPE, true);
		b.putInt(FicheActivity.BUNDLE_KEY_ID_VISITE, 1);
		FicheActivity fiche = ouvrir(intentFiche(ctx, b));
		assertEquals("2/6", ((TextView) fiche.findViewById(R.id.txtEtapeCourante)).getText().toString());
		assertFalse(fiche.findViewById(R.id.btnEtapePrecedente).isEnabled());
		assertTrue(fiche.findViewById(R.id.btnEtapeSuivante).isEnabled());
		// A step page looks for no update: its label stays grey.
		assertEquals(0xFF777777, ((TextView) fiche.findViewById(R.id.txtUpdate)).getCurrentTextColor());
	}

	@Test
	public void favouritesToggleAddsThenRemoves() throws InterruptedException {
		guide(ctx);
		FicheActivity fiche = ouvrir(ctx, lieu(1));
		ImageButton btn = (ImageButton) fiche.findViewById(R.id.btnAjoutSupprFavoris);

		btn.performClick();
		// The click starts a background task. Without this wait, the toast, icon and database
		// checks would run before it is done.
		attendreFavoris(fiche);
		assertEquals(ctx.getString(R.string.wrd_fiche_ajoutee_favoris), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ico_supp_favoris, shadowOf(btn.getDrawable()).getCreatedFromResId());
		assertTrue(favori(lieu(1)));

		btn.performClick();
		attendreFavoris(fiche);
		assertEquals(ctx.getString(R.string.wrd_fiche_supprimee_favoris), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ico_ajout_favoris, shadowOf(btn.getDrawable()).getCreatedFromResId());
		assertFalse(favori(lieu(1)));
	}

	/** Waits for the favourites task (a real background thread) and its result on the main looper. */
	private void attendreFavoris(FicheActivity fiche) throws InterruptedException {
		View pb = fiche.findViewById(R.id.pbFavoris);
		// Loops while the progress bar is visible, for at most 500 turns of 10 ms. It gives up
		// silently after that, and the assertions that follow report the failure.
		for (int i = 0; i < 500 && pb.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean favori(String id) {
		// A new BDAccess opens and closes the user database for each check, so the result is read
		// from the database and not from the page's state.
		BDAccess db = new BDAccess(ctx);
		db.openDbUser();
		boolean f = db.existeFavoris(id);
		db.closeDbUser();
		return f;
	}

	@Test
	public void linkedEventsShowTheirCountAndOpenOneFicheOrAList() throws Exception {
		guide(ctx);
		FicheActivity fiche = ouvrir(ctx, lieu(1));
		assertEquals(View.VISIBLE, fiche.findViewById(R.id.layEvenementsLies).getVisibility());
		assertEquals("1", ((TextView) fiche.findViewById(R.id.txtNombreEvenementsLies)).getText().toString());
		fiche.findViewById(R.id.btnEvenementsLies).performClick();
		// With a single linked event, the button opens that event's page directly, with the
		// cathedral given as the link it came from.
		Intent une = shadowOf(fiche).getNextStartedActivity();
		assertEquals(ctx.getString(R.string.intent_action_show_object_details), une.getAction());
		assertEquals(evmt(1), une.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		assertEquals(lieu(1), une.getStringExtra(FicheActivity.BUNDLE_KEY_DEPUIS_LIEN));

		// A second event linked to the cathedral.
		ligne(main, "evenement_objet", "id_evenement", evmt(4), "id_objet", lieu(1));
		// A new page is opened so the second link inserted above is counted. With two events, the
		// button opens a list holding both ids.
		fiche = ouvrir(ctx, lieu(1));
		assertEquals("2", ((TextView) fiche.findViewById(R.id.txtNombreEvenementsLies)).getText().toString());
		fiche.findViewById(R.id.btnEvenementsLies).performClick();
		Intent liste = shadowOf(fiche).getNextStartedActivity();
		assertEquals(ctx.getString(R.string.intent_action_show_object_list), liste.getAction());
		assertEquals(2, ((java.util.List<?>) liste.getSerializableExtra("idObjets")).size());
	}

	@Test
	public void telAndEmailDisabledWhenUnavailable() throws Exception {
		guide(ctx);
		// No phone nor mail application: both are shown unavailable.
		FicheActivity fiche = ouvrir(ctx, lieu(4));
		assertEquals(ctx.getString(R.string.wrd_indisponible), ((TextView) fiche.findViewById(R.id.txtTel)).getText().toString());
		assertEquals(ctx.getString(R.string.wrd_indisponible), ((TextView) fiche.findViewById(R.id.txtEmail)).getText().toString());
		assertFalse(fiche.findViewById(R.id.btnTel).isEnabled());
		assertFalse(fiche.findViewById(R.id.btnEmail).isEnabled());
		assertEquals(0xFF777777, ((TextView) fiche.findViewById(R.id.txtTel)).getCurrentTextColor());

		// With both applications, the object's missing number and address still disable them.
		application(Intent.ACTION_CALL, "tel");
		application(Intent.ACTION_SENDTO, "mailto");
		fiche = ouvrir(ctx, lieu(4));
		assertFalse(fiche.findViewById(R.id.btnTel).isEnabled());
		assertFalse(fiche.findViewById(R.id.btnEmail).isEnabled());
		fiche = ouvrir(ctx, lieu(1));
		assertTrue(fiche.findViewById(R.id.btnTel).isEnabled());
		assertTrue(fiche.findViewById(R.id.btnEmail).isEnabled());
	}

	private void application(String action, String scheme) {
		// Registers a fake activity whose filter matches the action and scheme. CATEGORY_DEFAULT
		// is needed because implicit intents only resolve to activities that declare it.
		ComponentName cn = new ComponentName("org.exemple." + scheme, "org.exemple." + scheme + ".Main");
		ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
		spm.addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(action);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme(scheme);
		spm.addIntentFilterForActivity(cn, f);
	}

	@Test
	public void nearbyTabListsUpToThreeNearestPerRootRubrique() throws Exception {
		guide(ctx);
		// A zone among the root rubriques gets no section.
		rubrique(main, 5, 0, "#Centre-ville", 5);
		ligne(main, "objet_rubrique", "id_objet", lieu(6), "id_rubrique", 5);
		CnCore.getInstance(ctx).rechargerListeRubriques();
		TabHost tabHost = ouvrir(ctx, lieu(1)).getTabHost();

		android.widget.ListAdapter a = ((OngletProcheActivity) onglet(OngletProcheActivity.class, tabHost, "OPRO")).getListAdapter();
		java.util.List<String> lignes = new java.util.ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// The adapter mixes section headers, shown through toString, with Objet rows, which
			// are shown by id.
			lignes.add(o instanceof Objet ? ((Objet) o).getId() : o.toString());
		}
		// Nearest first, without the cathedral itself nor its linked event (EVMT-1).
		assertEquals(java.util.Arrays.asList("Visiter", lieu(4), lieu(7), lieu(6), "Agenda", evmt(4), evmt(3), evmt(2),
				"Balades", visi(1), "Restaurants", lieu(113), lieu(120), lieu(119)), lignes);
	}

	@Test
	public void availableFicheUpdateEnablesButtonThenDownloadsIntegratesAndReloads() throws Exception {
		// The guide as first installed, never updated: an older record of the cathedral.
		rubrique(main, 11, 0, "Monuments", 1);
		// An older, shorter record of the cathedral with only one rubrique, so that the update the
		// server offers changes its title.
		objet(main, lieu(1), "Cathédrale", 48.2989, 4.0797, 11);
		main.execSQL("UPDATE objet SET description_detaillee = '<p>Ancien texte</p>' WHERE id_objet = ?", new Object[] { lieu(1) });
		CnCore.getInstance(ctx).rechargerListeRubriques();
		final FicheActivity fiche = ouvrir(ctx, lieu(1));
		final ImageButton btn = (ImageButton) fiche.findViewById(R.id.btnUpdate);
		// The update check runs in the background. The button becomes enabled only once an update
		// is found, so the test waits for it.
		attendre("the update button", () -> btn.isEnabled());

		btn.performClick();
		// After the update is integrated, the page finishes and starts itself again with the same
		// action and id. The new page shows the full title from the update.
		attendre("the reload", () -> fiche.isFinishing());
		assertEquals(ctx.getString(R.string.wrd_mise_a_jour_terminee), ShadowToast.getTextOfLatestToast());
		Intent reload = shadowOf(fiche).getNextStartedActivity();
		assertEquals(ctx.getString(R.string.intent_action_show_object_details), reload.getAction());
		assertEquals(lieu(1), reload.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		FicheActivity nouvelle = ouvrir(reload);
		assertEquals("Cathédrale Saint-Pierre-et-Saint-Paul", ((TextView) nouvelle.findViewById(R.id.txtTitreFiche)).getText().toString());
	}

	/** A pointer link gives the id in its path and no extras; its page reloads as an object page after its update. */
	@Test
	public void pointerLinkOpensThePageThatReloadsAfterItsUpdate() throws Exception {
		objet(main, lieu(1), "Cathédrale", 48.2989, 4.0797);
		// A VIEW intent whose URI path carries the object id and which has no extras. The page
		// must take its id from the path.
		final FicheActivity fiche = ouvrir(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://127.0.0.1/M-J-I/" + lieu(1) + "/1/1")));
		final ImageButton btn = (ImageButton) fiche.findViewById(R.id.btnUpdate);
		attendre("the update button", () -> btn.isEnabled());
		btn.performClick();
		attendre("the reload", () -> fiche.isFinishing());
		Intent reload = shadowOf(fiche).getNextStartedActivity();
		assertEquals(ctx.getString(R.string.intent_action_show_object_details), reload.getAction());
		assertEquals("Cathédrale Saint-Pierre-et-Saint-Paul", ((TextView) ouvrir(reload).findViewById(R.id.txtTitreFiche)).getText().toString());
	}
}
