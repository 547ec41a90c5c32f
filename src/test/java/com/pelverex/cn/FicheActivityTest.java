package com.pelverex.cn;

import static com.pelverex.cn.DonneesTest.ligne;
import static com.pelverex.cn.DonneesTest.objet;
import static com.pelverex.cn.DonneesTest.rubrique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.widget.ImageButton;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelverex.cn.business.Objet;

import org.junit.After;
import org.junit.Before;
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

	private Context ctx;
	private SQLiteDatabase main;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		main = DonneesTest.ouvrir(ctx, true);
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

	static FicheActivity ouvrir(Intent intent) {
		ActivityController<FicheActivity> c = Robolectric.buildActivity(FicheActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	private void cathedrale() {
		rubrique(main, 1, 0, "Patrimoine", 1);
		objet(main, lieu(1), "Cathédrale", 48.2973, 4.0744, 1);
		main.execSQL("UPDATE objet SET description_detaillee = ?, informations = ?, tel = ?, email = ? WHERE id_objet = ?",
				new Object[] { "<p>Gothique</p>", "<p>Ouvert de 9h à 18h</p>", "0325000000", "contact@cathedrale.fr", lieu(1) });
		CnCore.getInstance(ctx).rechargerListeRubriques();
	}

	@Test
	public void placeOpensOnDescriptionWithMapPracticalAndNearbyTabs() {
		cathedrale();
		FicheActivity fiche = ouvrir(ctx, lieu(1));

		TabHost tabHost = fiche.getTabHost();
		assertEquals(View.VISIBLE, tabHost.getTabWidget().getVisibility());
		assertNull(shadowOf(tabHost).getSpecByTag("OL"));
		assertNull(shadowOf(tabHost).getSpecByTag("OE"));
		assertEquals("OF", tabHost.getCurrentTabTag());
		assertEquals("Cathédrale", ((TextView) fiche.findViewById(R.id.txtTitreFiche)).getText().toString());
		String[] tags = { "OF", "OC", "OPRA", "OPRO" };
		int[] actions = { R.string.intent_action_show_onglet_fiche, R.string.intent_action_show_onglet_carte,
				R.string.intent_action_show_onglet_pratique, R.string.intent_action_show_onglet_proche };
		for (int i = 0; i < tags.length; i++) {
			Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(ctx.getString(actions[i]), content.getAction());
			assertEquals(lieu(1), content.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		}
		// The description and practical tabs show their texts; the map tab pins the object.
		assertEquals("<p>Gothique</p>", shadowOf((WebView) onglet(OngletFicheActivity.class, tabHost, "OF").findViewById(R.id.wvDescription))
				.getLastLoadDataWithBaseURL().data);
		assertEquals("<p>Ouvert de 9h à 18h</p>", shadowOf((WebView) onglet(OngletPratiqueActivity.class, tabHost, "OPRA")
				.findViewById(R.id.wvDescription)).getLastLoadDataWithBaseURL().data);
		OngletCarteActivity carte = (OngletCarteActivity) onglet(OngletCarteActivity.class, tabHost, "OC");
		CNItemizedOverlay pins = (CNItemizedOverlay) carte.mapView.getOverlays().get(carte.mapView.getOverlays().size() - 1);
		assertEquals(1, pins.size());
		assertEquals(lieu(1), pins.getItem(0).getTitle());
		assertEquals(48297300, pins.getItem(0).getPoint().getLatitudeE6());
	}

	/** Starts a tab's activity with the intent of its spec, as the TabHost does on a device. */
	static android.app.Activity onglet(Class<? extends android.app.Activity> cls, TabHost tabHost, String tag) {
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
		CnCore.getInstance(ctx).rechargerListeRubriques();
		// Opened from the event it is linked to, as its linked-place link does.
		Bundle b = new Bundle();
		b.putString(FicheActivity.BUNDLE_KEY_ID_OBJET, lieu(2));
		b.putString(FicheActivity.BUNDLE_KEY_DEPUIS_LIEN, evmt(1));
		TabHost tabHost = ouvrir(intentFiche(ctx, b)).getTabHost();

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
		assertTrue(shadowOf(wv).getLastLoadData().data.endsWith("<p>Fondée en 1140</p>"));
	}

	@Test
	public void visitGetsStepsTabAndStepFicheMovesBetweenSteps() {
		objet(main, visi(1), "Tour de ville", 48.29, 4.07);
		main.execSQL("UPDATE objet SET description_detaillee = ? WHERE id_objet = ?", new Object[] { "<p>Deux heures</p>", visi(1) });
		for (int k = 1; k <= 5; k++) {
			objet(main, lieu(10 + k), "Lieu " + k, 48.29 + k / 1000d, 4.07);
			ligne(main, "etape", "id_visite", 1, "id_etape", 100 + k, "id_objet", lieu(10 + k), "libelle", "Étape " + k, "ordre", k);
		}
		TabHost tabHost = ouvrir(ctx, visi(1)).getTabHost();
		assertNull(shadowOf(tabHost).getSpecByTag("OPRO"));
		Intent carte = shadowOf(shadowOf(tabHost).getSpecByTag("OC")).getContentAsIntent();
		assertEquals(5, carte.getStringArrayListExtra(CNMapActivity.BUNDLE_KEY_LISTE_IDS_OBJETS).size());

		// The steps tab opens the second step's fiche as a step of the visit.
		OngletEtapesActivity etapes = (OngletEtapesActivity) onglet(OngletEtapesActivity.class, tabHost, "OE");
		assertEquals(5, etapes.getListAdapter().getCount());
		shadowOf(etapes.getListView()).performItemClick(1);
		Intent step = shadowOf(etapes).getNextStartedActivity();
		assertEquals(lieu(12), step.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));

		FicheActivity fiche = ouvrir(step);
		assertEquals("2/5", ((TextView) fiche.findViewById(R.id.txtEtapeCourante)).getText().toString());
		assertEquals("Étape 2", ((TextView) fiche.findViewById(R.id.txtTitreFiche)).getText().toString());
		fiche.findViewById(R.id.btnEtapeSuivante).performClick();
		assertEquals(lieu(13), shadowOf(fiche).getNextStartedActivity().getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		assertTrue(fiche.isFinishing());
		fiche = ouvrir(step);
		fiche.findViewById(R.id.btnEtapePrecedente).performClick();
		Intent precedente = shadowOf(fiche).getNextStartedActivity();
		assertEquals(lieu(11), precedente.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		assertFalse(ouvrir(precedente).findViewById(R.id.btnEtapePrecedente).isEnabled());
	}

	@Test
	public void favouritesToggleAddsThenRemoves() {
		cathedrale();
		FicheActivity fiche = ouvrir(ctx, lieu(1));
		ImageButton btn = (ImageButton) fiche.findViewById(R.id.btnAjoutSupprFavoris);

		btn.performClick();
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

	private void attendreFavoris(FicheActivity fiche) {
		View pb = fiche.findViewById(R.id.pbFavoris);
		for (int i = 0; i < 200 && pb.getVisibility() == View.VISIBLE; i++) {
			Robolectric.flushBackgroundThreadScheduler();
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(10);
		}
	}

	private boolean favori(String id) {
		BDAccess db = new BDAccess(ctx);
		db.openDbUser();
		boolean f = db.existeFavoris(id);
		db.closeDbUser();
		return f;
	}

	@Test
	public void linkedEventsShowTheirCountAndOpenOneFicheOrAList() {
		cathedrale();
		objet(main, evmt(1), "Concert d'orgue", 48.2973, 4.0744);
		ligne(main, "evenement_objet", "id_evenement", evmt(1), "id_objet", lieu(1));
		FicheActivity fiche = ouvrir(ctx, lieu(1));
		assertEquals(View.VISIBLE, fiche.findViewById(R.id.layEvenementsLies).getVisibility());
		assertEquals("1", ((TextView) fiche.findViewById(R.id.txtNombreEvenementsLies)).getText().toString());
		fiche.findViewById(R.id.btnEvenementsLies).performClick();
		Intent une = shadowOf(fiche).getNextStartedActivity();
		assertEquals(ctx.getString(R.string.intent_action_show_object_details), une.getAction());
		assertEquals(evmt(1), une.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		assertEquals(lieu(1), une.getStringExtra(FicheActivity.BUNDLE_KEY_DEPUIS_LIEN));

		objet(main, evmt(2), "Visite nocturne", 48.2973, 4.0744);
		ligne(main, "evenement_objet", "id_evenement", evmt(2), "id_objet", lieu(1));
		fiche = ouvrir(ctx, lieu(1));
		assertEquals("2", ((TextView) fiche.findViewById(R.id.txtNombreEvenementsLies)).getText().toString());
		fiche.findViewById(R.id.btnEvenementsLies).performClick();
		Intent liste = shadowOf(fiche).getNextStartedActivity();
		assertEquals(ctx.getString(R.string.intent_action_show_object_list), liste.getAction());
		assertEquals(2, ((java.util.List<?>) liste.getSerializableExtra("idObjets")).size());
	}

	@Test
	public void telAndEmailDisabledWhenUnavailable() {
		objet(main, lieu(4), "Parc", 48.30, 4.08);
		main.execSQL("UPDATE objet SET description_detaillee = 'Un parc' WHERE id_objet = ?", new Object[] { lieu(4) });
		// No phone nor mail application: both are shown unavailable.
		FicheActivity fiche = ouvrir(ctx, lieu(4));
		assertEquals(ctx.getString(R.string.wrd_indisponible), ((TextView) fiche.findViewById(R.id.txtTel)).getText().toString());
		assertEquals(ctx.getString(R.string.wrd_indisponible), ((TextView) fiche.findViewById(R.id.txtEmail)).getText().toString());
		assertFalse(fiche.findViewById(R.id.btnTel).isEnabled());
		assertFalse(fiche.findViewById(R.id.btnEmail).isEnabled());

		// With both applications, the object's missing number and address still disable them.
		application(Intent.ACTION_CALL, "tel");
		application(Intent.ACTION_SENDTO, "mailto");
		fiche = ouvrir(ctx, lieu(4));
		assertFalse(fiche.findViewById(R.id.btnTel).isEnabled());
		assertFalse(fiche.findViewById(R.id.btnEmail).isEnabled());
		cathedrale();
		fiche = ouvrir(ctx, lieu(1));
		assertTrue(fiche.findViewById(R.id.btnTel).isEnabled());
		assertTrue(fiche.findViewById(R.id.btnEmail).isEnabled());
	}

	private void application(String action, String scheme) {
		ComponentName cn = new ComponentName("org.exemple." + scheme, "org.exemple." + scheme + ".Main");
		ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
		spm.addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(action);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme(scheme);
		spm.addIntentFilterForActivity(cn, f);
	}

	@Test
	public void nearbyTabListsUpToThreeNearestPerRootRubrique() {
		cathedrale();
		rubrique(main, 2, 0, "Restaurants", 2);
		rubrique(main, 3, 0, "#Centre-ville", 3);
		for (int k = 1; k <= 4; k++) {
			objet(main, lieu(20 + k), "Monument " + k, 48.2973 + (5 - k) / 1000d, 4.0744, 1);
		}
		objet(main, lieu(30), "Bistrot", 48.2980, 4.0744, 2);
		objet(main, lieu(31), "Quartier", 48.2975, 4.0744, 3);
		CnCore.getInstance(ctx).rechargerListeRubriques();
		TabHost tabHost = ouvrir(ctx, lieu(1)).getTabHost();

		android.widget.ListAdapter a = ((OngletProcheActivity) onglet(OngletProcheActivity.class, tabHost, "OPRO")).getListAdapter();
		java.util.List<String> lignes = new java.util.ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			lignes.add(o instanceof Objet ? ((Objet) o).getId() : o.toString());
		}
		assertEquals(java.util.Arrays.asList("Patrimoine", lieu(24), lieu(23), lieu(22), "Restaurants", lieu(30)), lignes);
	}
}
