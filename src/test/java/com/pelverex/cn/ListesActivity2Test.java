/*
 * Robolectric tests of the object list screen ListesActivity2, on data that UpdateManager
 * downloads and integrates. integrer launches one update code and waits for its finishing
 * notification. ouvrir builds the activity and polls until its adapter has rows, and libelle polls
 * a row until its object has loaded, because rows fill in asynchronously. Each test starts from
 * the post-loading state made in setUp. The tests cover paging by 25, search, the map with its
 * pins and bubble, event day sections, the favourites list, the rubrique update tray and list ads.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverex.cn.UpdateManager.CNUpdateCode;

import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Observer;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The object lists on data integrated from the update server stand-in (stubs/update-server). */
@RunWith(RobolectricTestRunner.class)
public class ListesActivity2Test {

	/**
	 * integrer downloads through this rule, which wraps each test.
	 */
	@Rule
	public UpdateServerRule server = new UpdateServerRule();

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DonneesTest.commeApresChargement(app);
	}

	/** The whole guide, as the update screen gets it. */
	private void guide() throws Exception {
		integrer(CNUpdateCode.FULL, "");
		CnCore.getInstance(app).rechargerListeRubriques();
	}

	static void attendre(String quoi, BooleanSupplier condition) throws InterruptedException {
		// Moves the main looper clock on by 25 ms each turn, so work posted with a delay also runs
		// while the test waits.
		DonneesTest.attendre(quoi, Duration.ofMillis(25), condition);
	}

	/** Downloads and integrates one update key, as the update screen does. */
	private void integrer(final CNUpdateCode code, String id) throws Exception {
		final boolean[] fini = { false };
		Observer o = (obs, data) -> {
			Map<?, ?> m = (Map<?, ?>) data;
			// Unlike the guide() wait in FicheActivityTest, this one matches on the update code,
			// so a finishing notice for another code does not end the wait.
			if (UpdateManager.NOTIFICATION_INTEGRATION_FINISHED.equals(m.get(UpdateManager.KEY_NOTIFICATION))
					&& code.equals(m.get(UpdateManager.KEY_UPDATE_CODE))) fini[0] = true;
		};
		UpdateManager um = UpdateManager.getInstance(app);
		um.addObserver(o);
		// The launch must report true. Otherwise no notification would come and the wait would
		// fail only after its 400 turns.
		assertTrue(um.launchUpdateProcessWithUpdateCodeAndIdOnContext(code, id, (c, i) -> true, true));
		attendre("integration of " + code, () -> fini[0]);
		um.deleteObserver(o);
	}

	private Intent intentListe(Bundle extras) {
		Intent intent = new Intent(app.getString(R.string.intent_action_show_object_list));
		intent.addCategory(app.getString(R.string.intent_filter_app_category));
		intent.putExtras(extras);
		return intent;
	}

	private ListesActivity2 ouvrir(Intent intent) throws InterruptedException {
		final ListesActivity2 a = Robolectric.buildActivity(ListesActivity2.class, intent).setup().get();
		// A list that stays empty fails here after 400 turns. For that reason, the update-tray
		// test builds its activity without this method.
		attendre("the list", () -> a.adapter != null && a.adapter.getCount() > 0);
		return a;
	}

	private ListesActivity2 ouvrirRubrique(int idRubrique) throws InterruptedException {
		Bundle b = new Bundle();
		b.putInt(ListesActivity2.BUNDLE_KEY_ID_RUBRIQUE, idRubrique);
		b.putString(ListesActivity2.BUNDLE_KEY_BACK_BUTTON_TEXT, "Accueil");
		return ouvrir(intentListe(b));
	}

	/** The text of a row once its object is loaded. */
	private static String libelle(final ListesActivity2 a, final int position) throws InterruptedException {
		final View[] v = { null };
		attendre("row " + position, () -> {
			// getView is called with no recycled view, so each turn builds a fresh row. The row's
			// label stays empty until the adapter has loaded its object.
			v[0] = a.adapter.getView(position, null, a.listView);
			return !"".equals(((TextView) v[0].findViewById(R.id.txtLibelle)).getText().toString());
		});
		return ((TextView) v[0].findViewById(R.id.txtLibelle)).getText().toString();
	}

	@Test
	public void rubriqueOf30Shows25ThenNext5() throws Exception {
		guide();
		ListesActivity2 a = ouvrirRubrique(4);
		assertEquals("Restaurants", a.txtTitre.getText().toString());
		// Rubrique 4 holds 30 objects, and the first page shows 25. The footer button offers the
		// remaining 30 − 25 = 5, and it is removed once all 30 are shown.
		assertEquals(25, a.adapter.getCount());
		assertEquals("Restaurant 01", libelle(a, 0));
		assertEquals("Troyes", ((TextView) a.adapter.getView(0, null, a.listView).findViewById(R.id.txtVille)).getText().toString());
		assertEquals(1, a.listView.getFooterViewsCount());
		assertEquals(wrd.get(a, "wrd_voir_les_suivants", 5), a.btnSuivant.getText().toString());

		a.btnSuivant.performClick();
		assertEquals(30, a.adapter.getCount());
		assertEquals("Restaurant 30", libelle(a, 29));
		assertEquals(0, a.listView.getFooterViewsCount());
	}

	private static void chercher(ListesActivity2 a, String texte) {
		a.txtRechercher.requestFocus();
		a.txtRechercher.setText(texte);
		// The search runs when Enter is pressed in the field, not as the text changes.
		a.txtRechercher.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void searchNarrowsAndEmptySearchCancels() throws Exception {
		guide();
		final ListesActivity2 a = ouvrirRubrique(4);
		chercher(a, "Restaurant 0");
		// "Restaurant 0" matches only Restaurant 01 to 09, so 9 of the 30 are found. That is below
		// one page, so there is no footer.
		attendre("the search", () -> a.getNbTotal() == 9);
		assertEquals(9, a.adapter.getCount());
		assertEquals("Restaurant 09", libelle(a, 8));
		assertEquals(0, a.listView.getFooterViewsCount());
		assertEquals(View.VISIBLE, a.btnAnnuler.getVisibility());

		// Text of spaces only cancels the search: recherche goes back to null, the field is
		// emptied, the cancel button is hidden and paging restarts at 25.
		chercher(a, "  ");
		attendre("the whole list", () -> a.getNbTotal() == 30);
		assertNull(a.recherche);
		assertEquals(25, a.adapter.getCount());
		assertEquals(View.GONE, a.btnAnnuler.getVisibility());
		assertEquals("", a.txtRechercher.getText().toString());
	}

	private static CNItemizedOverlay epingles(ListesActivity2 a) {
		// The pins are the last overlay on the list's map.
		return (CNItemizedOverlay) a.mapView.getOverlays().get(a.mapView.getOverlays().size() - 1);
	}

	@Test
	public void mapShowsThePageNextAddsAndBubbleOpensFiche() throws Exception {
		guide();
		ListesActivity2 a = ouvrirRubrique(4);
		a.btnCarte.performClick();
		assertEquals(View.VISIBLE, a.layCarte.getVisibility());
		assertEquals(25, epingles(a).size());
		// The counter reads shown/total. Next adds the remaining 5, giving 30/30, and then
		// disables itself.
		assertEquals("25/30", a.txtNombreObjetsMapView.getText().toString());
		assertTrue(a.btnSuivantCarte.isEnabled());

		a.btnSuivantCarte.performClick();
		CNItemizedOverlay pins = epingles(a);
		assertEquals(30, pins.size());
		assertEquals("30/30", a.txtNombreObjetsMapView.getText().toString());
		assertFalse(a.btnSuivantCarte.isEnabled());

		String id = pins.getItem(29).getTitle();
		pins.onTap(29);
		Bubble bubble = null;
		// Tapping a pin adds a Bubble as a child of the map view; the loop keeps the last one
		// found.
		for (int i = 0; i < a.mapView.getChildCount(); i++) {
			if (a.mapView.getChildAt(i) instanceof Bubble) bubble = (Bubble) a.mapView.getChildAt(i);
		}
		assertEquals("Restaurant 30", bubble.getText().toString());
		bubble.performClick();
		Intent fiche = shadowOf(a).getNextStartedActivity();
		assertEquals(app.getString(R.string.intent_action_show_object_details), fiche.getAction());
		assertEquals(id, fiche.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
	}

	@Test
	public void eventRubriqueShowsDaySectionsAndTapGivesPeriod() throws Exception {
		guide();
		final ListesActivity2 a = ouvrirRubrique(2);
		final SectionnedListAdapter sla = (SectionnedListAdapter) a.adapter;
		Calendar cal = Calendar.getInstance();
		// Midnight today plus one day gives the expected start of the tapped event's period. Two
		// more days give the day whose weekday name heads the third section.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, 1);
		Date demain = cal.getTime();
		cal.add(Calendar.DATE, 2);
		String jour = new DateFormatSymbols().getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
		// The weekday name is capitalised, so it matches the section header.
		jour = jour.substring(0, 1).toUpperCase() + jour.substring(1).toLowerCase();

		// Headers and event ids alternate: each section holds the one event that starts in it.
		Object[] attendu = { wrd.get(a, "wrd_aujourdhui"), "EVMT-0000000001", wrd.get(a, "wrd_demain"), "EVMT-0000000002",
				jour, "EVMT-0000000003", wrd.get(a, "wrd_dans_une_semaine"), "EVMT-0000000004" };
		for (int i = 0; i < attendu.length; i++) {
			assertEquals(attendu[i], sla.getItem(i));
		}
		// EVMT-4 (days 10 to 12) is in the next week's section only, not again in the later one.
		assertEquals(attendu.length, sla.getCount());
		// No search row in an event list.
		assertEquals(View.GONE, a.frmRechercher.getVisibility());

		final View ligne = sla.getView(3, null, a.listView);
		// Row 3 is EVMT-2, and it must be loaded before the click, or the click would have no
		// object to open.
		attendre("the event", () -> ((AsyncObjetListAdapter) sla.getAdapter(3)).hasLoadedObject("EVMT-0000000002"));
		// ListView positions count header views, so the header count is added to the adapter
		// position.
		a.listView.performItemClick(ligne, 3 + a.listView.getHeaderViewsCount(), 3);
		Intent fiche = shadowOf(a).getNextStartedActivity();
		assertEquals("EVMT-0000000002", fiche.getStringExtra(FicheActivity.BUNDLE_KEY_ID_OBJET));
		assertEquals(demain, ((Periode) fiche.getSerializableExtra(FicheActivity.BUNDLE_KEY_PERIODE_CONCERNEE)).getDebut());
	}

	@Test
	public void favouritesListShowsWithoutSearchMapOrFavourites() throws Exception {
		guide();
		BDAccess db = new BDAccess(app);
		// Two favourites are written straight into the user database before the list is opened.
		db.openDbUser();
		db.ajouterFavoris("LIEU-0000000001");
		db.ajouterFavoris("LIEU-0000000007");
		db.closeDbUser();
		ListesActivity2 a = ouvrirRubrique(4);
		a.btnFavoris.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(app.getString(R.string.intent_action_show_favorites_list), intent.getAction());

		ListesActivity2 f = ouvrir(intent);
		assertEquals(wrd.get(f, "wrd_mes_favoris"), f.txtTitre.getText().toString());
		assertEquals(wrd.get(f, "wrd_precedent"), f.btnRetour.getText().toString());
		// Only the two favourites are listed, and the search, map and favourites bars are hidden
		// on this list.
		assertEquals(2, f.adapter.getCount());
		assertEquals(0, f.listView.getFooterViewsCount());
		assertEquals(View.GONE, f.frmRechercher.getVisibility());
		assertEquals(View.GONE, f.frmAvantCarte.getVisibility());
		assertEquals(View.GONE, f.frmFavoris.getVisibility());
	}

	/** Only the loading screen's data (rubriques, events): the Restaurants list offers its update. */
	@Test
	public void availableRubriqueUpdateOpensTrayAndReloads() throws Exception {
		// Only the CHARGEMENT data is integrated, so rubrique 4 exists with no objects. The
		// activity is built directly because ouvrir would wait forever for rows.
		integrer(CNUpdateCode.CHARGEMENT, "");
		CnCore.getInstance(app).rechargerListeRubriques();
		Bundle b = new Bundle();
		b.putInt(ListesActivity2.BUNDLE_KEY_ID_RUBRIQUE, 4);
		final ListesActivity2 a = Robolectric.buildActivity(ListesActivity2.class, intentListe(b)).setup().get();
		attendre("the tray", () -> a.trayUpdate.getVisibility() == View.VISIBLE);
		assertEquals(0, a.getNbTotal());

		a.btnUpdate.performClick();
		// After the update, the list finishes and starts itself again. The new list then holds a
		// full first page of 25.
		attendre("the reload", () -> a.isFinishing());
		Intent relance = shadowOf(a).getNextStartedActivity();
		assertEquals(app.getString(R.string.intent_action_show_object_list), relance.getAction());
		assertEquals(25, ouvrir(relance).adapter.getCount());
	}

	/** The list downloads its ad (space LOBJ-4), which then heads the list. */
	@Test
	public void listAdShowsInHeader() throws Exception {
		guide();
		final ListesActivity2 b = ouvrirRubrique(4);
		attendre("the ad shown", () -> b.layPub.getChildCount() > 0);
		// Once the ad is added to layPub, the list has two header views.
		assertEquals(2, b.listView.getHeaderViewsCount());
		assertTrue(b.layPub.getChildAt(0) instanceof ImageView);
	}

	/** The Musées list's HTML ad (space LOBJ-12), once downloaded and shown in the header. */
	private WebView pubHtml(ListesActivity2 a) throws InterruptedException {
		attendre("the ad shown", () -> a.layPub.getChildCount() > 0);
		// The ad is the first child of layPub, here a WebView because this space's ad is HTML.
		return (WebView) a.layPub.getChildAt(0);
	}

	@Test
	public void htmlListAdShowsItsPage() throws Exception {
		guide();
		WebView wv = pubHtml(ouvrirRubrique(12));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><h1>Les musées de Troyes</h1>", shadowOf(wv).getLastLoadData().data);
	}

	/** Its link to three objects opens their list, through the manifest's PUB_CLICKED filters. */
	@Test
	public void adLinkToThreeObjectsOpensTheirList() throws Exception {
		guide();
		ListesActivity2 a = ouvrirRubrique(12);
		pubHtml(a).performClick();
		Intent clic = shadowOf(a).getNextStartedActivity();
		// The click's intent is resolved against the manifest, which must send it to
		// ListesActivity2.
		assertEquals(ListesActivity2.class.getName(), app.getPackageManager().resolveActivity(clic, 0).activityInfo.name);

		// The three ids come from the ad's link in this order, and the list opened from them shows
		// all three.
		assertEquals(java.util.Arrays.asList("LIEU-0000000003", "LIEU-0000000004", "LIEU-0000000005"),
				clic.getStringArrayListExtra(ListesActivity2.BUNDLE_KEY_ID_OBJETS));
		assertEquals(3, ouvrir(clic).adapter.getCount());
	}
}
