package com.pelverex.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes test rows into the real databases (created from the schema files). */
final class DonneesTest {

	private DonneesTest() {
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
		for (int i = 0; i < colonnesValeurs.length; i += 2) {
			String col = (String) colonnesValeurs[i];
			Object v = colonnesValeurs[i + 1];
			if (v == null) cv.putNull(col);
			else if (v instanceof byte[]) cv.put(col, (byte[]) v);
			else if (v instanceof Double) cv.put(col, (Double) v);
			else if (v instanceof Integer) cv.put(col, (Integer) v);
			else cv.put(col, v.toString());
		}
		db.insertOrThrow(table, null, cv);
	}

	static void rubrique(SQLiteDatabase db, int id, int pere, String libelle, int ordre) {
		ligne(db, "rubrique", "id_rubrique", id, "id_rubrique_pere", pere, "libelle", libelle, "ordre", ordre, "tri", "ALPHA");
	}

	/** An object at (lat, lon) in the given rubriques. */
	static void objet(SQLiteDatabase db, String id, String libelle, double lat, double lon, int... rubriques) {
		ligne(db, "objet", "id_objet", id, "libelle", libelle, "latitude", lat, "longitude", lon);
		for (int r : rubriques) {
			ligne(db, "objet_rubrique", "id_objet", id, "id_rubrique", r);
		}
	}

	static String date(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
	}
}
