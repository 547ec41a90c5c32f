/*
 * Runs BDAccess against test databases filled through DonneesTest helpers. It covers reading a
 * place with its extradata sections and rubriques, listing ids by name or by distance, listing the
 * events of one day, counting and listing multimedia, favourites, and ads by space. Each test
 * opens the needed database through bd and closes it before its final assertions, so those
 * assertions work only on objects already read.
 */
package com.pelverex.cn;

import static com.pelverex.cn.DonneesTest.ligne;
import static com.pelverex.cn.DonneesTest.objet;
import static com.pelverex.cn.DonneesTest.rubrique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelverex.ad.Publicite;
import com.pelverex.ad.PubliciteImage;
import com.pelverex.cn.BDAccess.SQLOrderBy;
import com.pelverex.cn.business.Audio;
import com.pelverex.cn.business.Image;
import com.pelverex.cn.business.Lieu;
import com.pelverex.cn.business.Multimedia;
import com.pelverex.cn.business.Objet;
import com.pelverex.cn.business.SectionLibre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BDAccessTest {

	private Context ctx;
	private SQLiteDatabase main;
	private BDAccess bd;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// A fresh main database for each test, closed again in tearDown.
		main = DonneesTest.ouvrir(ctx, true);
		bd = new BDAccess(ctx);
	}

	@After
	public void tearDown() {
		main.close();
	}

	private static String lieu(int n) {
		return Objet.getIdFromTypeAndId(Objet.Type.LIEU, n);
	}

	private static String evmt(int n) {
		return Objet.getIdFromTypeAndId(Objet.Type.EVENEMENT, n);
	}

	@Test
	public void objetFromDatabaseWithExtradataAndRubriques() {
		rubrique(main, 1, 0, "Patrimoine", 1);
		rubrique(main, 2, 0, "Culture", 2);
		rubrique(main, 11, 1, "Églises", 3);
		rubrique(main, 21, 2, "Musées", 4);
		// The place is in rubriques 1, 11, 2 and 21. 11 is a child of 1, and 21 a child of 2.
		objet(main, lieu(1), "Abbaye", 48.3, 4.08, 1, 11, 2, 21);
		// The informations text wraps a JSON block of one LIBRE section, plus the override flag,
		// between extradata markers inside an html comment, followed by the visible text
		// "Horaires".
		main.execSQL("UPDATE objet SET informations = ? WHERE id_objet = ?", new Object[] {
				"<!-- [[extradata]]{\"sections\":[{\"meta\":{\"type\":\"LIBRE\"},\"content\":{\"title\":\"Histoire\",\"text\":\"<p>XIIe</p>\","
						+ "\"replace_pratique\":true}}],\"override_onglet_auto\":true}[[/extradata]] -->Horaires", lieu(1) });
		// The rubrique list is reloaded after the inserts, so root and principal rubriques can be
		// resolved.
		CnCore.getInstance(ctx).rechargerListeRubriques();

		bd.open();
		Objet o = bd.getObjetByID(lieu(1));
		assertTrue(o instanceof Lieu);
		assertTrue(o.isSectionsOverrideOngletsAuto());
		assertEquals(1, o.getSections().size());
		assertEquals("Histoire", o.getSections().get(0).getTitle());
		assertTrue(((SectionLibre) o.getSections().get(0)).getReplacePratique());
		assertEquals(Integer.valueOf(1), o.getIdRubriqueRacine());
		// By default the principal rubrique is 11 and its root is 1, the first of the place's two
		// branches.
		assertEquals(Integer.valueOf(11), o.getIdRubriquePrincipale());
		// This text has no closing marker. The assertion below shows the sections parsed earlier
		// stay as they were: one section.
		o.setInformations("<!-- [[extradata]]{\"sections\":[]} Horaires");
		assertEquals(1, o.getSections().size());

		ligne(main, "parametre", "cle", "princIsLast", "valeur", "1");
		// With the princIsLast parameter set to 1 and the rubriques reloaded, the last branch
		// wins: principal 21, root 2.
		CnCore.getInstance(ctx).rechargerListeRubriques();
		o = bd.getObjetByID(lieu(1));
		bd.close();
		assertEquals(Integer.valueOf(2), o.getIdRubriqueRacine());
		assertEquals(Integer.valueOf(21), o.getIdRubriquePrincipale());
	}

	@Test
	public void idsOfRubriqueByNameAndByDistanceWithSearchAndExclusion() {
		objet(main, lieu(1), "Abbaye Saint-Loup", 48.3000, 4.0800, 11);
		objet(main, lieu(2), "Cathédrale Saint-Pierre", 48.2995, 4.0795, 11);
		objet(main, lieu(3), "Musée Saint-Loup", 48.3100, 4.1000, 11);
		objet(main, lieu(4), "Basilique Saint-Urbain", 48.2972, 4.0752, 11);
		objet(main, lieu(5), "Maison de l'Outil", 48.2971, 4.0751, 11);
		// Place 6 is in rubrique 21, so neither query on rubrique 11 returns it.
		objet(main, lieu(6), "Apothicairerie", 48.2970, 4.0750, 21);

		bd.open();
		ArrayList<String> ids = new ArrayList<String>();
		// The first query lists rubrique 11 by name: Abbaye, Basilique, Cathédrale, Maison, Musée,
		// which is places 1, 4, 2, 5, 3.
		bd.remplirListeIdsObjets(ids, 11, 0, 0, false, SQLOrderBy.NAME, 0, ids, null, false, false, null, null, null, null);
		assertEquals(Arrays.asList(lieu(1), lieu(4), lieu(2), lieu(5), lieu(3)), ids);

		ids = new ArrayList<String>();
		// The second query measures distance from (48.2970, 4.0750), searches for "saint" and
		// excludes place 4. Place 5 has no "saint" in its name. Place 2, at (48.2995, 4.0795), is
		// nearer than place 1 at (48.3000, 4.0800), and place 3 at (48.3100, 4.1000) is farthest,
		// which gives 2, 1, 3.
		bd.remplirListeIdsObjets(ids, 11, 48.2970, 4.0750, true, SQLOrderBy.DISTANCE, 0, Arrays.asList(lieu(4)), "saint", false, false, null, null, null, null);
		bd.close();
		assertEquals(Arrays.asList(lieu(2), lieu(1), lieu(3)), ids);
	}

	@Test
	public void eventsOfOneDayWindow() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date debut = cal.getTime();
		// The window runs from today's midnight to one millisecond before the next midnight.
		Date fin = new Date(debut.getTime() + 24L * 3600 * 1000 - 1);
		long h = 3600 * 1000;
		// Each row is an id, a start and an end in hours after midnight, and a rubrique. Event 1
		// runs 10h to 12h; event 2 runs 34h to 35h, which is tomorrow; event 3 runs from -15h to
		// 42h and so spans the whole day; event 4 is in rubrique 4.
		Object[][] evenements = { { evmt(1), 10, 12, 3 }, { evmt(2), 34, 35, 3 }, { evmt(3), -15, 42, 3 }, { evmt(4), 10, 12, 4 } };
		for (Object[] e : evenements) {
			objet(main, (String) e[0], "Évènement", 48.3, 4.08, (Integer) e[3]);
			main.execSQL("UPDATE objet SET date_debut = ?, date_fin = ? WHERE id_objet = ?", new Object[] {
					DonneesTest.date(new Date(debut.getTime() + (Integer) e[1] * h)), DonneesTest.date(new Date(debut.getTime() + (Integer) e[2] * h)), e[0] });
		}
		// A place with no dates in the same rubrique, which must not come back as an event.
		objet(main, lieu(9), "Lieu sans date", 48.3, 4.08, 3);

		bd.open();
		ArrayList<String> ids = new ArrayList<String>();
		bd.remplirListeIdsEvenements(ids, 3, 0, 0, false, SQLOrderBy.DATE_ASC, 0, debut, fin, null);
		bd.close();
		// Only events 1 and 3 are in rubrique 3 and meet the day. Sorted by ascending start, event
		// 3 (-15h) comes before event 1 (10h).
		assertEquals(Arrays.asList(evmt(3), evmt(1)), ids);
	}

	@Test
	public void multimediaCountsAndListsWithAndWithoutData() {
		byte[] data = { 1, 2, 3 };
		// Each row is an id, a type, data and a bloque flag: images 1 (with data), 2 (without
		// data) and 3 (with data, blocked); audio 4 without data; video 5 with data.
		Object[][] medias = { { 1, "I", data, 0 }, { 2, "I", null, 0 }, { 3, "I", data, 1 }, { 4, "A", null, 0 }, { 5, "V", data, 0 } };
		for (Object[] m : medias) {
			ligne(main, "multimedia", "id_multimedia", m[0], "id_objet", lieu(1), "type_multimedia", m[1], "data", m[2], "ordre", m[0], "bloque", m[3]);
		}

		bd.open();
		// With the first flag true, image 2 without data counts as well (1 and 2). With both flags
		// false, only image 1 counts. With the second flag true, blocked image 3 counts as well (1
		// and 3).
		assertEquals(2, bd.getNbDiaposForObjet(lieu(1), true, false));
		assertEquals(1, bd.getNbDiaposForObjet(lieu(1), false, false));
		assertEquals(2, bd.getNbDiaposForObjet(lieu(1), false, true));
		// Audio 4 has no data, so it counts only when the first flag is true.
		assertEquals(1, bd.getNbAudiosForObjet(lieu(1), true, false));
		assertEquals(0, bd.getNbAudiosForObjet(lieu(1), false, false));
		// Blocked image 3 is left out, so the image ids are 1 and 2, in order.
		assertEquals(Arrays.asList(1, 2), bd.getIdsMultimedia(lieu(1), false).get(Multimedia.Type.IMAGE));

		ArrayList<Image> images = new ArrayList<Image>();
		bd.remplirListeDiapos(lieu(1), images, 0, false);
		ArrayList<Audio> audios = new ArrayList<Audio>();
		bd.remplirListeAudios(lieu(1), audios, 0, false, false);
		assertEquals(0, audios.size());
		// The audio list stays empty until data-less items are allowed. Audio 4 then comes back
		// with null data.
		bd.remplirListeAudios(lieu(1), audios, 0, true, false);
		bd.close();
		assertEquals(1, images.size());
		assertEquals("1", images.get(0).getIdMultimedia());
		assertArrayEquals(data, images.get(0).getData());
		assertEquals(1, audios.size());
		assertNull(audios.get(0).getData());
	}

	@Test
	public void favouritesAddExistsDelete() {
		// Favourites live in the user database, opened here with its own open and close calls.
		bd.openDbUser();
		assertFalse(bd.existeFavoris(lieu(1)));
		bd.ajouterFavoris(lieu(1));
		assertTrue(bd.existeFavoris(lieu(1)));
		bd.deleteObjetFromFavoris(lieu(1));
		assertFalse(bd.existeFavoris(lieu(1)));
		bd.closeDbUser();
	}

	@Test
	public void publicitePourEspaceGivesImageAd() {
		// The ad row is written straight into the ad database before bd opens it.
		SQLiteDatabase pub = DonneesTest.ouvrir(BDAccess.getDbPubPath());
		String image = Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 });
		// The banner JSON holds an image_file of 320 by 50 whose value is the Base64 of three
		// bytes.
		ligne(pub, "publicite", "id_pub", 7, "espace", "CHRG", "url_action", "http://127.0.0.1/",
				"json_pub", "{\"banniere\":{\"type\":\"image_file\",\"w\":320,\"h\":50,\"value\":\"" + image + "\"}}");
		pub.close();

		bd.openDbPub();
		Publicite p = bd.getPublicitePourEspace("CHRG");
		// No ad exists for that space, so the result is null.
		assertNull(bd.getPublicitePourEspace("LOBJ-3"));
		bd.closeDbPub();
		assertTrue(p instanceof PubliciteImage);
		assertEquals(7, p.getIdPub());
		assertEquals(320, ((PubliciteImage) p).getWidth());
		assertEquals(50, ((PubliciteImage) p).getHeight());
	}
}
