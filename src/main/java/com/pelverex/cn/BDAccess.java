/*
 * Opens, creates and queries the app's three SQLite databases: guide content, ads and the user's
 * own data. The paths are static and shared by every instance; initPaths sets them from the
 * application context. Each instance holds its own handles. Callers must open the right one (open,
 * openDbPub, openDbUser) before the matching queries, because those queries use the fields
 * directly. A missing database is built from its raw schema script the first time it is checked or
 * opened. Object lists go through remplirIds, which builds one parameterised query from the
 * filters, and then remplirObjets, which loads each id with getObjetByID and adds a distance.
 */
package com.pelverex.cn;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.pelverex.ad.Publicite;
import com.pelverex.cn.business.Audio;
import com.pelverex.cn.business.Etape;
import com.pelverex.cn.business.Image;
import com.pelverex.cn.business.Lieu;
import com.pelverex.cn.business.Multimedia;
import com.pelverex.cn.business.Objet;
import com.pelverex.cn.business.Video;
import com.pelverex.cn.business.Visite;
import com.pelverex.cn.game.Game;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Accès aux trois bases SQLite de l'application : principale (contenu du guide), publicités et
 * utilisateur. Leur schéma est dans res/raw/schema_main.sql, schema_pub.sql et schema_user.sql ;
 * les mises à jour (UpdateIntegrator) écrivent dans les mêmes tables.
 */
public class BDAccess {

	/**
	 * Sort order for remplirIds: NONE adds no ORDER BY clause, and DISTANCE falls back to NAME
	 * when the caller has no position.
	 */
	public enum SQLOrderBy {
		NONE, NAME, DISTANCE, DATE_ASC, DATE_DESC
	}

	/** getLibelleObjetFromId : libellé de l'étape qui montre l'objet plutôt que celui de l'objet. */
	public static final int GET_LIBELLE_TYPE_OBJET_ETAPE = 1;

	private static final String DB_NAME = "main.sqlite";
	private static final String DB_PUB_NAME = "pub.sqlite";
	private static final String DB_USER_NAME = "user.sqlite";
	private static final String MAJ_FILE_NAME = "maj.xml";
	/**
	 * Dates are stored and compared as text in this pattern. The fields are fixed-width and run
	 * from year down to second, so comparing the strings compares the times.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The column order here fixes the cursor indexes read in getObjetByID, from 0 for id_objet to
	 * 14 for trace; adding or moving a column means renumbering there.
	 */
	private static final String COLONNES_OBJET = "id_objet, libelle, description_detaillee, description_resumee, qualification, image, adresse, cp, ville, informations, latitude, longitude, tel, email, trace";

	/**
	 * Un seul File par chemin : les appelants se synchronisent dessus et les comparent avec ==.
	 * Ils sont fixés par le premier contexte (et refaits seulement si le dossier de l'application change).
	 */
	private static File dbPath = null;
	private static File dbPubPath = null;
	private static File dbUserPath = null;
	private static File majFilePath = null;
	private static File externalDir = null;

	/**
	 * The handles belong to this instance and are null while closed; each open method reuses a
	 * handle that is still open.
	 */
	private Context context;
	private SQLiteDatabase db = null;
	private SQLiteDatabase dbPub = null;
	private SQLiteDatabase dbUser = null;

	public BDAccess(Context context) {
		this.context = context;
		initPaths(context);
	}

	/**
	 * The application context, when there is one, makes the paths independent of the caller. The
	 * equals test keeps the existing objects: a second BDAccess built from any context of the same
	 * app finds the same main path and leaves all five fields untouched.
	 */
	private static synchronized void initPaths(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		File main = app.getDatabasePath(DB_NAME);
		if (dbPath == null || !dbPath.equals(main)) {
			dbPath = main;
			dbPubPath = app.getDatabasePath(DB_PUB_NAME);
			dbUserPath = app.getDatabasePath(DB_USER_NAME);
			majFilePath = new File(app.getFilesDir(), MAJ_FILE_NAME);
			// getExternalFilesDir returns null when external storage is unavailable, and then
			// external files go to the internal files folder.
			File ext = app.getExternalFilesDir(null);
			externalDir = ext != null ? ext : app.getFilesDir();
		}
	}

	public static File getDbPath() {
		return dbPath;
	}

	public static File getDbPubPath() {
		return dbPubPath;
	}

	public static File getDbUserPath() {
		return dbUserPath;
	}

	/**
	 * La base dont le fichier porte ce nom (dbname de PB_Meta, ex. "main.sqlite"), sans tenir
	 * compte de la casse ; null si aucune.
	 */
	public static File getDbPathWithName(String dbName) {
		// Checked in the order main, ads, user. A path not yet set (before any BDAccess has been
		// built) is skipped, so the method returns null then.
		for (File f : new File[] { dbPath, dbPubPath, dbUserPath }) {
			if (f != null && f.getName().equalsIgnoreCase(dbName)) {
				return f;
			}
		}
		return null;
	}

	/** Fichier XML (Properties) des dates de mise à jour, par clé de mise à jour. */
	public static File getMajFilePath() {
		return majFilePath;
	}

	public static File getExternalDir() {
		return externalDir;
	}

	// ==== Ouverture, création ====

	/** Crée les bases absentes avec leur schéma. */
	public void updateDataBaseIfNeeded() {
		// Each database is checked on its own, so a single deleted file is rebuilt alone on the
		// next call.
		creerSiAbsente(dbPath, R.raw.schema_main);
		creerSiAbsente(dbPubPath, R.raw.schema_pub);
		creerSiAbsente(dbUserPath, R.raw.schema_user);
	}

	private void creerSiAbsente(File path, int schema) {
		// A base that exists is opened without taking its lock: an integration holds it while it
		// notifies observers that read the base on the main thread.
		if (path.exists()) {
			return;
		}
		// The second exists check inside the lock matters because two threads can both pass the
		// first one; only the first to take the lock builds the database.
		synchronized (path) {
			if (path.exists()) {
				return;
			}
			Log.i("CNBDAccess", "Création de la base " + path.getName());
			// The databases folder may not exist yet on a fresh install, and openOrCreateDatabase
			// needs its parent folder.
			path.getParentFile().mkdirs();
			SQLiteDatabase base = SQLiteDatabase.openOrCreateDatabase(path, null);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(schema), "UTF-8"));
				StringBuilder sql = new StringBuilder();
				String ligne;
				while ((ligne = reader.readLine()) != null) {
					// Only whole lines that start with "--" are dropped; a comment placed after
					// SQL on the same line stays and reaches the split below.
					if (!ligne.trim().startsWith("--")) {
						sql.append(ligne).append('\n');
					}
				}
				reader.close();
				// All schema statements run in one transaction and are committed together by
				// setTransactionSuccessful followed by endTransaction.
				base.beginTransaction();
				// The script is cut at every semicolon, so a schema file must not put a semicolon
				// inside a statement, for example in a string or a trigger body. Blank pieces,
				// such as the text after the last semicolon, are skipped.
				for (String requete : sql.toString().split(";")) {
					if (requete.trim().length() > 0) {
						base.execSQL(requete);
					}
				}
				base.setTransactionSuccessful();
				base.endTransaction();
			} catch (IOException e) {
				// An unreadable schema reaches the caller as an unchecked exception; the finally
				// block still closes the handle.
				throw new RuntimeException(e);
			} finally {
				base.close();
			}
		}
	}

	/**
	 * Creates the database if it is missing, then opens it read-write; the handle used for
	 * creation has already been closed by then.
	 */
	private SQLiteDatabase ouvrir(File path, int schema) {
		creerSiAbsente(path, schema);
		return SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	public void open() {
		// Opens again only when there is no handle or the handle was closed elsewhere.
		if (db == null || !db.isOpen()) {
			db = ouvrir(dbPath, R.raw.schema_main);
		}
	}

	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public void openDbPub() {
		if (dbPub == null || !dbPub.isOpen()) {
			dbPub = ouvrir(dbPubPath, R.raw.schema_pub);
		}
	}

	public void closeDbPub() {
		if (dbPub != null) {
			dbPub.close();
			dbPub = null;
		}
	}

	public void openDbUser() {
		if (dbUser == null || !dbUser.isOpen()) {
			dbUser = ouvrir(dbUserPath, R.raw.schema_user);
		}
	}

	public void closeDbUser() {
		if (dbUser != null) {
			dbUser.close();
			dbUser = null;
		}
	}

	// ==== Rubriques et paramètres (CnCore) ====

	/** Toutes les rubriques, avec leur nombre de filles et d'objets. */
	void remplirListeRubriques(List<Rubrique> liste) {
		// Correlated subqueries count each rubrique's children and objects. Cursor columns 7 and 8
		// are those two counts, and 9 and 10 are ordre and tri.
		Cursor c = db.rawQuery("SELECT r.id_rubrique, r.id_rubrique_pere, r.libelle, r.image, r.image_tous, r.epingle, r.is_volatile, "
				+ "(SELECT COUNT(*) FROM rubrique f WHERE f.id_rubrique_pere = r.id_rubrique), "
				+ "(SELECT COUNT(*) FROM objet_rubrique o WHERE o.id_rubrique = r.id_rubrique), r.ordre, r.tri FROM rubrique r", null);
		while (c.moveToNext()) {
			int idPere = c.getInt(1);
			// A parent id of 0 marks a top-level rubrique, hence the idPere != 0 flag.
			liste.add(new Rubrique(Integer.toString(c.getInt(0)), Integer.toString(idPere), texte(c, 2), c.getBlob(3), c.getBlob(4), c.getBlob(5),
					idPere != 0, c.getInt(6) != 0, c.getInt(7), c.getInt(8), c.getInt(9), Rubrique.getTriValueForString(texte(c, 10))));
		}
		c.close();
	}

	/** Valeur d'un paramètre du guide (table parametre), null si absent. */
	String getParametre(String cle) {
		Cursor c = db.rawQuery("SELECT valeur FROM parametre WHERE cle = ?", new String[] { cle });
		// No row gives null, and so does a row whose valeur is NULL, since getString returns null
		// for a NULL column.
		String valeur = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return valeur;
	}

	// ==== Objets ====

	private static String texte(Cursor c, int i) {
		// Turns NULL columns into empty strings. getObjetByID relies on this for every text column
		// except trace, which it reads raw.
		return c.isNull(i) ? "" : c.getString(i);
	}

	public boolean existeObjet(String idObjet) {
		Cursor c = db.rawQuery("SELECT 1 FROM objet WHERE id_objet = ?", new String[] { idObjet });
		boolean existe = c.moveToFirst();
		c.close();
		return existe;
	}

	/**
	 * L'objet (Lieu, Visite ou Objet selon le type de son id) avec ses rubriques ; null s'il
	 * n'existe pas.
	 */
	public Objet getObjetByID(String idObjet) {
		Objet o = null;
		Cursor c = db.rawQuery("SELECT " + COLONNES_OBJET + " FROM objet WHERE id_objet = ?", new String[] { idObjet });
		if (c.moveToFirst()) {
			String id = c.getString(0);
			// Missing coordinates become 0. The queries below treat a point with both coordinates
			// exactly 0 as not located.
			double lat = c.isNull(10) ? 0d : c.getDouble(10);
			double lon = c.isNull(11) ? 0d : c.getDouble(11);
			// The class is chosen from the id alone through Objet.getTypeObjetFromId; any type
			// other than LIEU or VISITE gives a plain Objet. The distance starts at 0 and is set
			// later, by remplirObjets for example.
			switch (Objet.getTypeObjetFromId(id)) {
			case LIEU:
				o = new Lieu(id, texte(c, 1), texte(c, 2), texte(c, 3), texte(c, 4), 0d, c.getBlob(5), texte(c, 6), texte(c, 7), texte(c, 8),
						texte(c, 9), lat, lon, texte(c, 12), texte(c, 13));
				break;
			case VISITE:
				// trace is read without texte, so a Visite can receive null for it.
				o = new Visite(id, texte(c, 1), texte(c, 2), texte(c, 3), texte(c, 4), 0d, c.getBlob(5), texte(c, 6), texte(c, 7), texte(c, 8),
						texte(c, 9), lat, lon, texte(c, 12), texte(c, 13), c.getString(14));
				break;
			default:
				o = new Objet(id, texte(c, 1), texte(c, 2), texte(c, 3), texte(c, 4), 0d, c.getBlob(5), texte(c, 6), texte(c, 7), texte(c, 8),
						texte(c, 9), lat, lon, texte(c, 12), texte(c, 13));
				break;
			}
		}
		c.close();
		// Returns before the rubrique and step queries when the object does not exist.
		if (o == null) {
			return null;
		}

		ArrayList<Integer> idsRubrique = new ArrayList<Integer>();
		c = db.rawQuery("SELECT id_rubrique FROM objet_rubrique WHERE id_objet = ?", new String[] { idObjet });
		while (c.moveToNext()) {
			idsRubrique.add(c.getInt(0));
		}
		c.close();
		// The rubrique ids come in table order and are handed over together with the context.
		o.setIdsRubrique(idsRubrique, context);

		if (o instanceof Lieu) {
			// A Lieu records every step that shows it. The visit id is rebuilt in the typed form
			// used for object ids and paired with the step id.
			c = db.rawQuery("SELECT id_visite, id_etape FROM etape WHERE id_objet = ?", new String[] { idObjet });
			while (c.moveToNext()) {
				((Lieu) o).setIdEtape(Objet.getIdFromTypeAndId(Objet.Type.VISITE, c.getInt(0)), c.getInt(1));
			}
			c.close();
		}
		return o;
	}

	/** Le libellé de l'objet, ou celui de l'étape qui le montre (GET_LIBELLE_TYPE_OBJET_ETAPE). */
	public String getLibelleObjetFromId(String idObjet, int type) {
		String libelle = null;
		// With the step type, the label of the first step that shows the object wins: lowest visit
		// id first, then lowest step order. A missing or NULL step label falls through to the
		// object's own label, and null is returned when neither exists.
		if (type == GET_LIBELLE_TYPE_OBJET_ETAPE) {
			Cursor c = db.rawQuery("SELECT libelle FROM etape WHERE id_objet = ? ORDER BY id_visite, ordre LIMIT 1", new String[] { idObjet });
			if (c.moveToFirst()) {
				libelle = c.getString(0);
			}
			c.close();
		}
		if (libelle == null) {
			Cursor c = db.rawQuery("SELECT libelle FROM objet WHERE id_objet = ?", new String[] { idObjet });
			if (c.moveToFirst()) {
				libelle = c.getString(0);
			}
			c.close();
		}
		return libelle;
	}

	/**
	 * Distance in metres from Location.distanceBetween, rounded to the nearest integer.
	 */
	private static int distance(double lat1, double lon1, double lat2, double lon2) {
		float[] d = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, d);
		return Math.round(d[0]);
	}

	/** Position de la première étape (dans l'ordre) dont l'objet en a une ; null sinon. */
	private GPSPoint getPositionVisite(int idVisite) {
		GPSPoint p = null;
		// Objects at exactly (0, 0) count as not located, the same rule used throughout this
		// class.
		Cursor c = db.rawQuery("SELECT o.latitude, o.longitude FROM etape e JOIN objet o ON o.id_objet = e.id_objet "
				+ "WHERE e.id_visite = ? AND o.latitude IS NOT NULL AND o.longitude IS NOT NULL AND NOT (o.latitude = 0 AND o.longitude = 0) "
				+ "ORDER BY e.ordre LIMIT 1", new String[] { Integer.toString(idVisite) });
		if (c.moveToFirst()) {
			p = new GPSPoint(c.getDouble(0), c.getDouble(1));
		}
		c.close();
		return p;
	}

	/**
	 * Une visite est placée sur sa première étape située ; sa distance est mesurée depuis point
	 * (inchangée sans point ou sans étape située).
	 */
	public void setPositionDistanceVisite(Visite visite, GPSPoint point) {
		GPSPoint p = getPositionVisite(visite.getNumId());
		if (p != null) {
			visite.setLatitude(p.getLatitude());
			visite.setLongitude(p.getLongitude());
			if (point != null) {
				visite.setDistance(distance(p.getLatitude(), p.getLongitude(), point.getLatitude(), point.getLongitude()));
			}
		}
	}

	/** Position de chaque id (celle de sa première étape pour une visite), defaultPoint si inconnue. */
	public HashMap<String, GPSPoint> getObjetsLocationFromIds(List<String> ids, GPSPoint defaultPoint) {
		// Runs one query per id. A stored position wins, and only a visit without one falls back
		// to its first located step.
		HashMap<String, GPSPoint> points = new HashMap<String, GPSPoint>();
		for (String id : ids) {
			GPSPoint p = null;
			Cursor c = db.rawQuery("SELECT latitude, longitude FROM objet WHERE id_objet = ? AND latitude IS NOT NULL AND longitude IS NOT NULL "
					+ "AND NOT (latitude = 0 AND longitude = 0)", new String[] { id });
			if (c.moveToFirst()) {
				p = new GPSPoint(c.getDouble(0), c.getDouble(1));
			}
			c.close();
			if (p == null && Objet.getTypeObjetFromId(id) == Objet.Type.VISITE) {
				p = getPositionVisite(Objet.getNumIdFromId(id));
			}
			// An unknown position maps to defaultPoint, which may be null, so every id gets an
			// entry.
			points.put(id, p != null ? p : defaultPoint);
		}
		return points;
	}

	/** Les ids avec leur distance (en mètres) au point, parcourus du plus proche au plus loin. */
	public TreeMap<String, Integer> sortObjectIdsByDistance(List<String> ids, GPSPoint point) {
		// The map is final because the comparator below reads it.
		final HashMap<String, Integer> distances = new HashMap<String, Integer>();
		HashMap<String, GPSPoint> points = getObjetsLocationFromIds(ids, null);
		for (String id : ids) {
			GPSPoint p = points.get(id);
			// point is dereferenced for every located id, so it must not be null when any id has a
			// position. Ids with no position get Integer.MAX_VALUE and sort last.
			distances.put(id, p != null ? distance(p.getLatitude(), p.getLongitude(), point.getLatitude(), point.getLongitude()) : Integer.MAX_VALUE);
		}
		TreeMap<String, Integer> tri = new TreeMap<String, Integer>(new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				Integer da = distances.get(a), dB = distances.get(b);
				int cmp = Integer.compare(da != null ? da : Integer.MAX_VALUE, dB != null ? dB : Integer.MAX_VALUE);
				// TreeMap treats a comparison of 0 as the same key. Breaking distance ties by id
				// keeps equal distances apart: ids "a" and "b", both at 120 m, stay two entries,
				// with "a" first.
				return cmp != 0 ? cmp : a.compareTo(b);
			}
		});
		// Repeated ids were already merged in the HashMap, so each id appears once.
		tri.putAll(distances);
		return tri;
	}

	/**
	 * Ids des objets répondant aux critères, dans l'ordre demandé. idRubrique null ou 0 : toutes
	 * rubriques ; sousRubriques : aussi les objets des rubriques descendantes ; positionRequise :
	 * seulement les objets situés ; dateDebut/dateFin : objets dont la période les recoupe ;
	 * idEvenementLie : objets liés à cet événement ; idLieuLie : événements liés à ce lieu ;
	 * programme : objets de ce programme ; idRubriqueExclue (sauf null ou 0) : sans les objets de
	 * cette rubrique et de ses descendantes. DISTANCE sans géolocalisation trie par nom ; limit 0 : sans limite.
	 */
	private void remplirIds(List<String> ids, boolean evenements, Integer idRubrique, double latitude, double longitude, boolean geolocalise,
			SQLOrderBy orderBy, int limit, List<String> excludeIds, String recherche, boolean positionRequise, boolean sousRubriques,
			Date dateDebut, Date dateFin, String idEvenementLie, String idLieuLie, Programme programme, Integer idRubriqueExclue) {
		// This SimpleDateFormat is local and never shared between threads. Locale.US keeps the
		// digits ASCII, so they compare correctly with the stored text.
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		// "WHERE 1" is always true, so every filter below can start with AND. args grows in the
		// same order as the ? marks are written, and the binding at the end depends on that.
		StringBuilder sql = new StringBuilder("SELECT o.id_objet FROM objet o WHERE 1");
		ArrayList<String> args = new ArrayList<String>();
		// "Located" means both coordinates are present and not both exactly 0. The same expression
		// serves the filter and the DISTANCE order.
		String situe = "(o.latitude IS NOT NULL AND o.longitude IS NOT NULL AND NOT (o.latitude = 0 AND o.longitude = 0))";

		if (evenements) {
			sql.append(" AND o.id_objet LIKE ?");
			// Events are recognised by their id prefix: the text of the event type followed by a
			// dash.
			args.add(Objet.Type.EVENEMENT.toString() + "-%");
		}
		if (idRubrique != null && idRubrique != 0) {
			// With sousRubriques, the rubrique's whole subtree is matched through the recursive
			// query built by rubriques().
			sql.append(" AND o.id_objet IN (SELECT id_objet FROM objet_rubrique WHERE id_rubrique IN (").append(rubriques(sousRubriques)).append("))");
			args.add(idRubrique.toString());
		}
		if (idRubriqueExclue != null && idRubriqueExclue != 0) {
			// An excluded rubrique always takes its descendants with it.
			sql.append(" AND o.id_objet NOT IN (SELECT id_objet FROM objet_rubrique WHERE id_rubrique IN (").append(rubriques(true)).append("))");
			args.add(idRubriqueExclue.toString());
		}
		if (excludeIds != null && excludeIds.size() > 0) {
			// One ? mark is written per excluded id.
			sql.append(" AND o.id_objet NOT IN (").append(marques(excludeIds.size())).append(")");
			args.addAll(excludeIds);
		}
		if (recherche != null && recherche.length() > 0) {
			sql.append(" AND o.libelle LIKE ?");
			// Matches the text anywhere in the label; SQLite's LIKE ignores case for ASCII letters
			// only.
			args.add("%" + recherche + "%");
		}
		if (positionRequise) {
			sql.append(" AND ").append(situe);
		}
		// Together, the two date tests keep objects whose period overlaps [dateDebut, dateFin].
		// The object must start no later than dateFin, and must end (or, with no date_fin, start)
		// no earlier than dateDebut. Example for 10:00–12:00 of one day: an event from 09:00 to
		// 10:30 passes, one starting at 12:30 fails the first test, and one at 09:59 with no
		// date_fin fails the second.
		if (dateFin != null) {
			sql.append(" AND o.date_debut <= ?");
			args.add(df.format(dateFin));
		}
		if (dateDebut != null) {
			sql.append(" AND IFNULL(o.date_fin, o.date_debut) >= ?");
			args.add(df.format(dateDebut));
		}
		if (idEvenementLie != null) {
			sql.append(" AND o.id_objet IN (SELECT id_objet FROM evenement_objet WHERE id_evenement = ?)");
			args.add(idEvenementLie);
		}
		if (idLieuLie != null) {
			// The reverse of the test above: the object's own id must be an event linked to the
			// given place in evenement_objet.
			sql.append(" AND o.id_objet IN (SELECT id_evenement FROM evenement_objet WHERE id_objet = ?)");
			args.add(idLieuLie);
		}
		if (programme != null) {
			// The programme's ids come from the user database and are bound one per mark. An empty
			// programme gives "IN ()", which SQLite accepts and which matches nothing.
			ArrayList<String> idsProgramme = getIdsObjetsProgramme(programme.getId());
			sql.append(" AND o.id_objet IN (").append(marques(idsProgramme.size())).append(")");
			args.addAll(idsProgramme);
		}

		// Without a position there is no reference point, so DISTANCE falls back to name order.
		if (orderBy == SQLOrderBy.DISTANCE && !geolocalise) {
			orderBy = SQLOrderBy.NAME;
		}
		switch (orderBy) {
		case NAME:
			sql.append(" ORDER BY o.libelle COLLATE NOCASE");
			break;
		case DISTANCE:
			// Carré de la distance en degrés, la longitude ramenée à la latitude du point ;
			// les objets non situés à la fin.
			String k = Double.toString(Math.cos(Math.toRadians(latitude)));
			// k is cos(latitude). At latitude 60 it is 0.5, so a gap of 1 degree of longitude
			// weighs like 0.5 degree of latitude, which squares to 0.25. No square root is taken,
			// because only the order matters.
			String lat = Double.toString(latitude), lon = Double.toString(longitude);
			// NOT situe is 0 for located rows and 1 for the others, so located rows come first,
			// and the label breaks ties. The six values are bound in the order of the six marks.
			sql.append(" ORDER BY NOT ").append(situe)
				.append(", (o.latitude - ?) * (o.latitude - ?) + (o.longitude - ?) * ? * (o.longitude - ?) * ?, o.libelle COLLATE NOCASE");
			args.add(lat); args.add(lat); args.add(lon); args.add(k); args.add(lon); args.add(k);
			break;
		case DATE_ASC:
			sql.append(" ORDER BY o.date_debut, o.libelle COLLATE NOCASE");
			break;
		case DATE_DESC:
			sql.append(" ORDER BY o.date_debut DESC, o.libelle COLLATE NOCASE");
			break;
		// NONE leaves the rows in whatever order SQLite returns them.
		default:
			break;
		}
		// A limit of 0 or less adds no LIMIT clause.
		if (limit > 0) {
			sql.append(" LIMIT ?");
			args.add(Integer.toString(limit));
		}

		// Every value is bound as text; SQLite converts it where it meets a numeric column or
		// arithmetic.
		Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
	}

	/** Sous-requête des ids de rubrique : la rubrique (paramètre) et, si demandé, ses descendantes. */
	private static String rubriques(boolean descendantes) {
		if (!descendantes) {
			// The bound id arrives as text; the cast turns it into an integer so that it equals
			// integer rubrique ids.
			return "CAST(? AS INTEGER)";
		}
		// The recursive query starts from the given rubrique and keeps adding rubriques whose
		// parent is already in the set. UNION drops repeated rows, which also ends the recursion
		// if the parent links form a loop.
		return "WITH RECURSIVE sous(id) AS (SELECT CAST(? AS INTEGER) UNION SELECT r.id_rubrique FROM rubrique r JOIN sous ON r.id_rubrique_pere = sous.id) SELECT id FROM sous";
	}

	/**
	 * Builds n comma-separated marks: 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String marques(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	private ArrayList<String> getIdsObjetsProgramme(String idProgramme) {
		ArrayList<String> ids = new ArrayList<String>();
		// Uses this instance's user handle when it is open. Otherwise it opens the database just
		// for this query and closes it afterwards; the reference test below tells the two cases
		// apart.
		SQLiteDatabase base = dbUser != null && dbUser.isOpen() ? dbUser : ouvrir(dbUserPath, R.raw.schema_user);
		Cursor c = base.rawQuery("SELECT id_objet FROM programme_objet WHERE id_programme = ? ORDER BY ordre", new String[] { idProgramme });
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		if (base != dbUser) {
			base.close();
		}
		return ids;
	}

	/** Charge les objets des ids, avec leur distance au point quand on est géolocalisé. */
	private void remplirObjets(List<Objet> liste, List<String> ids, boolean geolocalise, double latitude, double longitude) {
		// Ids that no longer have a row are skipped, so the list can end up shorter than ids while
		// keeping their order.
		for (String id : ids) {
			Objet o = getObjetByID(id);
			if (o != null) {
				if (geolocalise) {
					// A visit takes its position and distance from its first located step. Other
					// objects get a distance only when they are not at (0, 0); otherwise the
					// distance stays 0.
					if (o instanceof Visite) {
						setPositionDistanceVisite((Visite) o, new GPSPoint(latitude, longitude));
					} else if (o.getLatitude() != 0d || o.getLongitude() != 0d) {
						o.setDistance(distance(o.getLatitude(), o.getLongitude(), latitude, longitude));
					}
				}
				liste.add(o);
			}
		}
	}

	/** Objets (voir remplirIds) ; idEvenementLie : les objets liés à cet événement. */
	public void remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude, double longitude, boolean geolocalise, SQLOrderBy orderBy,
			int limit, List<String> excludeIds, String recherche, boolean positionRequise, boolean sousRubriques, String idEvenementLie) {
		ArrayList<String> ids = new ArrayList<String>();
		remplirIds(ids, false, idRubrique, latitude, longitude, geolocalise, orderBy, limit, excludeIds, recherche, positionRequise, sousRubriques,
				null, null, idEvenementLie, null, null, null);
		remplirObjets(liste, ids, geolocalise, latitude, longitude);
	}

	/** Ids d'objets (voir remplirIds). excludeIds peut être la liste remplie elle-même. */
	public void remplirListeIdsObjets(List<String> ids, Integer idRubrique, double latitude, double longitude, boolean geolocalise, SQLOrderBy orderBy,
			int limit, List<String> excludeIds, String recherche, boolean positionRequise, boolean sousRubriques, Date dateDebut, Date dateFin,
			Programme programme, Integer idRubriqueExclue) {
		// The results go to a separate list and are appended to ids only after the query has run.
		ArrayList<String> trouves = new ArrayList<String>();
		remplirIds(trouves, false, idRubrique, latitude, longitude, geolocalise, orderBy, limit, excludeIds, recherche, positionRequise, sousRubriques,
				dateDebut, dateFin, null, null, programme, idRubriqueExclue);
		ids.addAll(trouves);
	}

	/** Événements dont la période recoupe [dateDebut, dateFin] ; idLieuLie : ceux liés à ce lieu. */
	public void remplirListeEvenements(List<Objet> liste, Integer idRubrique, double latitude, double longitude, boolean geolocalise, SQLOrderBy orderBy,
			int limit, Date dateDebut, Date dateFin, String idLieuLie) {
		ArrayList<String> ids = new ArrayList<String>();
		// The event queries ignore excluded ids, search text, the position requirement and
		// rubrique descendants.
		remplirIds(ids, true, idRubrique, latitude, longitude, geolocalise, orderBy, limit, null, null, false, false,
				dateDebut, dateFin, null, idLieuLie, null, null);
		remplirObjets(liste, ids, geolocalise, latitude, longitude);
	}

	/** Ids des événements (voir remplirListeEvenements). */
	public void remplirListeIdsEvenements(List<String> ids, Integer idRubrique, double latitude, double longitude, boolean geolocalise, SQLOrderBy orderBy,
			int limit, Date dateDebut, Date dateFin, String idLieuLie) {
		remplirIds(ids, true, idRubrique, latitude, longitude, geolocalise, orderBy, limit, null, null, false, false,
				dateDebut, dateFin, null, idLieuLie, null, null);
	}

	/** Les objets des ids, dans leur ordre. */
	public void remplirListeObjetsCarteListe(List<Objet> liste, List<String> ids) {
		// The list is cleared first, and no distances are computed.
		liste.clear();
		remplirObjets(liste, ids, false, 0d, 0d);
	}

	// ==== Visites ====

	public void remplirListeEtapes(int idVisite, List<Etape> liste) {
		// Steps come back sorted by their ordre column.
		Cursor c = db.rawQuery("SELECT id_etape, ordre, id_objet, libelle FROM etape WHERE id_visite = ? ORDER BY ordre",
				new String[] { Integer.toString(idVisite) });
		while (c.moveToNext()) {
			liste.add(new Etape(idVisite, c.getInt(0), c.getInt(1), c.getString(2), c.getString(3)));
		}
		c.close();
	}

	public Etape getEtapeById(int idVisite, int idEtape) {
		Etape e = null;
		Cursor c = db.rawQuery("SELECT ordre, id_objet, libelle FROM etape WHERE id_visite = ? AND id_etape = ?",
				new String[] { Integer.toString(idVisite), Integer.toString(idEtape) });
		if (c.moveToFirst()) {
			e = new Etape(idVisite, idEtape, c.getInt(0), c.getString(1), c.getString(2));
		}
		c.close();
		return e;
	}

	// ==== Multimédia ====

	/** Filtre commun : l'objet, le type, avec données seulement (sans countEmpty) et sans bloqués. */
	private static String filtreMultimedia(boolean avecVides, boolean avecBloques) {
		// The two marks of this filter always come first, id_objet and then type, so callers bind
		// those two before any extra values.
		return "id_objet = ? AND type_multimedia = ?" + (avecVides ? "" : " AND data IS NOT NULL AND LENGTH(data) > 0")
				+ (avecBloques ? "" : " AND bloque = 0");
	}

	private int compterMultimedia(String idObjet, Multimedia.Type type, boolean countEmpty, boolean includeBlocked) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM multimedia WHERE " + filtreMultimedia(countEmpty, includeBlocked),
				new String[] { idObjet, type.toString() });
		int nb = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return nb;
	}

	public boolean existsDiapoForObjet(Objet objet) {
		// Counts images with or without data, but never blocked ones.
		return compterMultimedia(objet.getId(), Multimedia.Type.IMAGE, true, false) > 0;
	}

	/** Ids des médias de l'objet par type, dans leur ordre ; seuls les types présents ont une entrée. */
	public HashMap<Multimedia.Type, ArrayList<Integer>> getIdsMultimedia(String idObjet, boolean includeBlocked) {
		HashMap<Multimedia.Type, ArrayList<Integer>> ids = new HashMap<Multimedia.Type, ArrayList<Integer>>();
		Cursor c = db.rawQuery("SELECT type_multimedia, id_multimedia FROM multimedia WHERE id_objet = ?" + (includeBlocked ? "" : " AND bloque = 0")
				+ " ORDER BY ordre, id_multimedia", new String[] { idObjet });
		while (c.moveToNext()) {
			// Codes that valueOfByCode does not know are skipped, so a type has a key only if it
			// has at least one id.
			Multimedia.Type type = Multimedia.Type.valueOfByCode(c.getString(0));
			if (type != null) {
				if (!ids.containsKey(type)) {
					ids.put(type, new ArrayList<Integer>());
				}
				ids.get(type).add(c.getInt(1));
			}
		}
		c.close();
		return ids;
	}

	public int getNbDiaposForObjet(String idObjet, boolean countEmpty, boolean includeBlocked) {
		return compterMultimedia(idObjet, Multimedia.Type.IMAGE, countEmpty, includeBlocked);
	}

	public int getNbAudiosForObjet(String idObjet, boolean countEmpty, boolean includeBlocked) {
		return compterMultimedia(idObjet, Multimedia.Type.AUDIO, countEmpty, includeBlocked);
	}

	public int getNbVideosForObjet(String idObjet, boolean countEmpty, boolean includeBlocked) {
		return compterMultimedia(idObjet, Multimedia.Type.VIDEO, countEmpty, includeBlocked);
	}

	/** Jeux ayant leurs données. */
	public int getNbJeuxForObjet(String idObjet) {
		return getNbJeuxForObjet(idObjet, false);
	}

	public int getNbJeuxForObjet(String idObjet, boolean countEmpty) {
		// Games, like offers below, are always counted with blocked ones included.
		return compterMultimedia(idObjet, Multimedia.Type.JEU, countEmpty, true);
	}

	/** Offres ayant leurs données. */
	public int getNbOffresForObjet(String idObjet) {
		return getNbOffresForObjet(idObjet, false);
	}

	public int getNbOffresForObjet(String idObjet, boolean countEmpty) {
		return compterMultimedia(idObjet, Multimedia.Type.OFFRE, countEmpty, true);
	}

	/** Médias d'un type, dans leur ordre ; idMultimedia non null : ce média seulement. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void remplirListeMultimedia(List liste, String idObjet, Multimedia.Type type, int limit, boolean withEmpty, boolean includeBlocked,
			String idMultimedia) {
		// The raw list lets one method fill lists of Image, Audio, Video or Game, and the caller
		// must pass a list whose element class matches type. Arguments are added in the order of
		// their marks: id and type for the filter, then the optional media id, then the limit.
		ArrayList<String> args = new ArrayList<String>();
		args.add(idObjet);
		args.add(type.toString());
		String sql = "SELECT id_multimedia, data, desc_lang, ordre, date_derniere_modification FROM multimedia WHERE "
				+ filtreMultimedia(withEmpty, includeBlocked);
		if (idMultimedia != null) {
			sql += " AND id_multimedia = ?";
			args.add(idMultimedia);
		}
		sql += " ORDER BY ordre, id_multimedia";
		if (limit > 0) {
			sql += " LIMIT ?";
			args.add(Integer.toString(limit));
		}
		Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			String id = c.getString(0);
			byte[] data = c.getBlob(1);
			String desc = c.getString(2);
			int ordre = c.getInt(3);
			String date = c.getString(4);
			// Any other type, such as OFFRE, becomes a plain Multimedia that keeps its type.
			switch (type) {
			case IMAGE:
				liste.add(new Image(idObjet, id, data, desc, ordre, date));
				break;
			case AUDIO:
				liste.add(new Audio(idObjet, id, data, desc, ordre, date));
				break;
			case VIDEO:
				liste.add(new Video(idObjet, id, data, desc, ordre, date));
				break;
			case JEU:
				liste.add(new Game(idObjet, id, data, desc, ordre, date));
				break;
			default:
				liste.add(new Multimedia(idObjet, id, type, data, desc, ordre, date));
				break;
			}
		}
		c.close();
	}

	/** Images ayant leurs données. */
	public void remplirListeDiapos(String idObjet, List<Image> liste, int limit, boolean includeBlocked) {
		remplirListeMultimedia(liste, idObjet, Multimedia.Type.IMAGE, limit, false, includeBlocked, null);
	}

	public void remplirListeAudios(String idObjet, List<Audio> liste, int limit, boolean withEmpty, boolean includeBlocked) {
		remplirListeAudios(idObjet, liste, limit, withEmpty, includeBlocked, null);
	}

	public void remplirListeAudios(String idObjet, List<Audio> liste, int limit, boolean withEmpty, boolean includeBlocked, String idMultimedia) {
		remplirListeMultimedia(liste, idObjet, Multimedia.Type.AUDIO, limit, withEmpty, includeBlocked, idMultimedia);
	}

	public void remplirListeVideos(String idObjet, List<Video> liste, int limit, boolean withEmpty, boolean includeBlocked) {
		remplirListeVideos(idObjet, liste, limit, withEmpty, includeBlocked, null);
	}

	public void remplirListeVideos(String idObjet, List<Video> liste, int limit, boolean withEmpty, boolean includeBlocked, String idMultimedia) {
		remplirListeMultimedia(liste, idObjet, Multimedia.Type.VIDEO, limit, withEmpty, includeBlocked, idMultimedia);
	}

	/** Jeux ayant leurs données. */
	public void remplirListeJeux(String idObjet, List<Game> liste) {
		remplirListeJeux(idObjet, liste, 0, false);
	}

	public void remplirListeJeux(String idObjet, List<Game> liste, int limit, boolean withEmpty) {
		// Game lists always include blocked games.
		remplirListeMultimedia(liste, idObjet, Multimedia.Type.JEU, limit, withEmpty, true, null);
	}

	/** Données (plist) du premier jeu de l'objet, null sans jeu. */
	public byte[] getJeuDataForIdObjet(String idObjet) {
		// Unlike the lists, this takes the first game even when it is blocked or has no data, so
		// it can return null or an empty array.
		Cursor c = db.rawQuery("SELECT data FROM multimedia WHERE id_objet = ? AND type_multimedia = ? ORDER BY ordre, id_multimedia LIMIT 1",
				new String[] { idObjet, Multimedia.Type.JEU.toString() });
		byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
		c.close();
		return data;
	}

	/** Id du premier jeu de l'objet, 0 sans jeu. */
	public int getIdJeuForIdObjet(String idObjet) {
		Cursor c = db.rawQuery("SELECT id_multimedia FROM multimedia WHERE id_objet = ? AND type_multimedia = ? ORDER BY ordre, id_multimedia LIMIT 1",
				new String[] { idObjet, Multimedia.Type.JEU.toString() });
		int id = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return id;
	}

	/** Id de l'offre spéciale de l'objet, null sans offre. */
	public String getOffreSpecialeID(String idObjet) {
		Cursor c = db.rawQuery("SELECT id_multimedia FROM multimedia WHERE id_objet = ? AND type_multimedia = ? ORDER BY ordre, id_multimedia LIMIT 1",
				new String[] { idObjet, Multimedia.Type.OFFRE.toString() });
		String id = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return id;
	}

	// ==== Publicités (base pub) ====

	/** La publicité de l'espace (la première par id), null si aucune ou illisible. */
	public Publicite getPublicitePourEspace(String espace) {
		Publicite publicite = null;
		// Reads dbPub, so openDbPub must have been called first. When a space has several ads, the
		// lowest id_pub is used.
		Cursor c = dbPub.rawQuery("SELECT id_pub, json_pub, url_action, json_action FROM publicite WHERE espace = ? ORDER BY id_pub LIMIT 1",
				new String[] { espace });
		if (c.moveToFirst()) {
			try {
				publicite = Publicite.creerPublicite(context.getResources(), c.getInt(0), c.getString(1), texte(c, 2), texte(c, 3));
			} catch (JSONException e) {
				// Malformed JSON is logged and gives null, just like a space with no ad.
				Log.e("CNBDAccess", "Publicité illisible pour l'espace " + espace, e);
			}
		}
		c.close();
		return publicite;
	}

	// ==== Base utilisateur ====

	public boolean existeFavoris(String idObjet) {
		// The user-database methods use dbUser directly, so openDbUser must be called before any
		// of them.
		Cursor c = dbUser.rawQuery("SELECT 1 FROM favoris WHERE id_objet = ?", new String[] { idObjet });
		boolean existe = c.moveToFirst();
		c.close();
		return existe;
	}

	public void ajouterFavoris(String idObjet) {
		// Every call stamps date_ajout with the current time. getIdsFavoris sorts on this text,
		// which sorts in time order.
		dbUser.execSQL("INSERT OR REPLACE INTO favoris (id_objet, date_ajout) VALUES (?, ?)",
				new Object[] { idObjet, new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()) });
	}

	public void deleteObjetFromFavoris(String idObjet) {
		dbUser.execSQL("DELETE FROM favoris WHERE id_objet = ?", new Object[] { idObjet });
	}

	/** Les ids des favoris, dans l'ordre d'ajout (la liste des favoris de ListesActivity2). */
	public ArrayList<String> getIdsFavoris() {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = dbUser.rawQuery("SELECT id_objet FROM favoris ORDER BY date_ajout", null);
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	public Programme getProgrammeByID(String idProgramme) {
		Cursor c = dbUser.rawQuery("SELECT libelle FROM programme WHERE id_programme = ?", new String[] { idProgramme });
		Programme p = c.moveToFirst() ? new Programme(idProgramme, c.getString(0)) : null;
		c.close();
		return p;
	}

	/** L'utilisateur enregistré sur l'appareil, null si aucun. */
	public Utilisateur getUtilisateurConnecte() {
		// Only the first row of the utilisateur table is read.
		Cursor c = dbUser.rawQuery("SELECT email_utilisateur FROM utilisateur LIMIT 1", null);
		Utilisateur u = c.moveToFirst() ? new Utilisateur(c.getString(0)) : null;
		c.close();
		return u;
	}
}
