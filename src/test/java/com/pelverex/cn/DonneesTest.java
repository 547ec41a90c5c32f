/*
 * Prepares app state for Robolectric tests. It resets the UpdateManager singleton, has BDAccess
 * create the databases and marks CnCore connected. Rows are then written straight into those
 * databases through plain SQLiteDatabase handles. commeApresChargement or ouvrir(Context, boolean)
 * must run before ouvrir(File), because that overload opens with OPEN_READWRITE alone and fails on
 * a file that does not exist yet. attendre is the shared polling loop for work that ends on the
 * main looper or on background threads.
 */
package com.pelverex.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Writes test rows into the real databases (created from the schema files). */
final class DonneesTest {

	private DonneesTest() {
	}

	/** UpdateManager is a singleton for the application's life: each test starts anew. */
	static void oublierUpdateManager() throws Exception {
		// Reflection reaches the private static field, and setting it to null drops the held
		// instance so no observers or state from an earlier test remain in it.
		Field f = UpdateManager.class.getDeclaredField("sharedUpdateManager");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The app as the loading screen leaves it: a new UpdateManager, databases created, connected. */
	static void commeApresChargement(Context context) throws Exception {
		// The reset runs first so nothing an earlier test left in the manager is still there when
		// the databases are created and the core is marked connected.
		oublierUpdateManager();
		new BDAccess(context).updateDataBaseIfNeeded();
		CnCore.getInstance(context).setConnected(true);
	}

	/** Runs the main looper, its clock moved on by pas each turn, until the condition holds. */
	static void attendre(String quoi, Duration pas, BooleanSupplier condition) throws InterruptedException {
		// Each of the 400 turns sleeps 25 ms, so background threads get about ten seconds in all.
		// The condition is tested right after each idle, so work that idle just ran counts at
		// once. With Duration.ZERO, only tasks already due are run.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(pas);
			if (condition.getAsBoolean()) return;
			Thread.sleep(25);
		}
		throw new AssertionError("waited in vain for " + quoi);
	}

	/** Creates the three databases and opens the one at path (BDAccess.getDbPath() etc.). */
	static SQLiteDatabase ouvrir(Context context, boolean principale) {
		new BDAccess(context).updateDataBaseIfNeeded();
		return ouvrir(principale ? BDAccess.getDbPath() : BDAccess.getDbUserPath());
	}

	static SQLiteDatabase ouvrir(File path) {
		return SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** Inserts a row: column, value, column, value... */
	static void ligne(SQLiteDatabase db, String table, Object... colonnesValeurs) {
		ContentValues cv = new ContentValues();
		// Arguments come in column/value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException on the missing value. Values other than null, byte[],
		// Double and Integer are stored as their toString() text, so a Long or Boolean becomes a
		// string.
		for (int i = 0; i < colonnesValeurs.length; i += 2) {
			String col = (String) colonnesValeurs[i];
			Object v = colonnesValeurs[i + 1];
			if (v == null) cv.putNull(col);
			else if (v instanceof byte[]) cv.put(col, (byte[]) v);
			else if (v instanceof Double) cv.put(col, (Double) v);
			else if (v instanceof Integer) cv.put(col, (Integer) v);
			else cv.put(col, v.toString());
		}
		// insertOrThrow throws SQLException on a constraint failure such as a duplicate key,
		// rather than returning -1, so a bad fixture stops the test at once.
		db.insertOrThrow(table, null, cv);
	}

	static void rubrique(SQLiteDatabase db, int id, int pere, String libelle, int ordre) {
		// tri is always "ALPHA"; the tests pass pere 0 for rubriques at the root.
		ligne(db, "rubrique", "id_rubrique", id, "id_rubrique_pere", pere, "libelle", libelle, "ordre", ordre, "tri", "ALPHA");
	}

	/** An object at (lat, lon) in the given rubriques. */
	static void objet(SQLiteDatabase db, String id, String libelle, double lat, double lon, int... rubriques) {
		// lat and lon autobox to Double and are stored as reals. When no rubriques are given, the
		// object is linked to none.
		ligne(db, "objet", "id_objet", id, "libelle", libelle, "latitude", lat, "longitude", lon);
		for (int r : rubriques) {
			ligne(db, "objet_rubrique", "id_objet", id, "id_rubrique", r);
		}
	}

	static String date(Date d) {
		// Locale.US keeps the digits ASCII whatever the default locale. Each call builds its own
		// formatter, as SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
	}
}
