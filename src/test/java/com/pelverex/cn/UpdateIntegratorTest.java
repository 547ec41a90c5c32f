/*
 * Builds an update pack as a zip, hands it to UpdateManager as if UpdateDownloader had just
 * downloaded it, then reads the app's main database to check the merge. Going by the expected
 * results, each pack row's pb_sql_operation_type selects the action: 1 inserts, 2 updates only the
 * columns that are not NULL, and 3 deletes. In an update, the marker '-pbsetnull-' sets a column
 * to NULL. The second test checks that an integration that throws still leaves the database
 * writable.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverex.cn.UpdateManager.CNUpdateCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateIntegratorTest {

	/**
	 * Returns the first column of the first row as text, 'NULL' when that value is SQL NULL and
	 * 'ABSENT' when the query gives no row, so one string comparison tells a deleted row from a
	 * nulled column.
	 */
	private static String texte(SQLiteDatabase db, String sql, String arg) {
		Cursor c = db.rawQuery(sql, new String[] { arg });
		String v = c.moveToFirst() ? (c.isNull(0) ? "NULL" : c.getString(0)) : "ABSENT";
		c.close();
		return v;
	}

	/** The pack, as the update server sends it: a zip holding one sqlite file (without Android's
	 * android_metadata table), its PB_Meta row then the given statements. */
	private static File paquet(Context ctx, String... sql) throws Exception {
		File pack = new File(ctx.getCacheDir(), "pack.sqlite");
		// NO_LOCALIZED_COLLATORS keeps Android from creating its android_metadata table in the
		// pack.
		SQLiteDatabase p = SQLiteDatabase.openDatabase(pack.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		p.execSQL("CREATE TABLE PB_Meta (dbname TEXT, date TEXT)");
		p.execSQL("INSERT INTO PB_Meta VALUES ('main.sqlite', '2024-05-01 10:00:00 GMT')");
		for (String s : sql) p.execSQL(s);
		p.close();
		File zip = new File(ctx.getCacheDir(), "pack.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("pack.sqlite"));
		FileInputStream in = new FileInputStream(pack);
		com.fenlador.commons.IOUtils.copy(in, zos);
		in.close();
		zos.close();
		// The next call reopens this same path, so a leftover file would make CREATE TABLE PB_Meta
		// fail.
		pack.delete();
		return zip;
	}

	/** Hands the pack to UpdateManager as a finished download of code and id. */
	private static void integrer(Context ctx, File zip, CNUpdateCode code, String id) throws Exception {
		UpdateDownloader ud = new UpdateDownloader(ctx);
		// Reflection puts the zip into the downloader's private downloadedData field, so
		// UpdateManager's completion callback integrates it as a finished download without any
		// network.
		Field f = UpdateDownloader.class.getDeclaredField("downloadedData");
		f.setAccessible(true);
		f.set(ud, zip);
		UpdateManager.getInstance(ctx).updateDownloaderDidFinishedDownloadOfUpdateCodeWithId(ud, code, id);
	}

	@Test
	public void packMergedThroughUpdateManagerAndDateRecorded() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase main = DonneesTest.ouvrir(ctx, true);
		DonneesTest.ligne(main, "objet", "id_objet", "LIEU-0000000001", "libelle", "Ancien nom", "ville", "Troyes");
		DonneesTest.ligne(main, "objet", "id_objet", "LIEU-0000000002", "libelle", "À supprimer");
		DonneesTest.ligne(main, "objet", "id_objet", "LIEU-0000000003", "libelle", "Garde", "ville", "Troyes");
		main.close();

		// Traced: LIEU-1 gets the new libelle but keeps Troyes because its ville is NULL, LIEU-2
		// is deleted, LIEU-3 keeps Garde and loses its ville, and LIEU-4 is inserted.
		File zip = paquet(ctx, "CREATE TABLE objet (id_objet TEXT PRIMARY KEY, libelle TEXT, ville TEXT, pb_sql_operation_type INTEGER)",
				"INSERT INTO objet VALUES ('LIEU-0000000001', 'Nouveau nom', NULL, 2), ('LIEU-0000000002', NULL, NULL, 3),"
				+ " ('LIEU-0000000003', NULL, '-pbsetnull-', 2), ('LIEU-0000000004', 'Nouveau lieu', 'Troyes', 1)");
		// A device locale with other digits must not change the operation codes in the SQL.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ar", "EG"));
		try {
			integrer(ctx, zip, CNUpdateCode.RUBRIQUE, "11");
		} finally {
			// Restored even when integration throws, so later tests do not run under the Arabic
			// locale.
			Locale.setDefault(locale);
		}

		main = DonneesTest.ouvrir(BDAccess.getDbPath());
		String sql = "SELECT libelle || '/' || IFNULL(ville, 'NULL') FROM objet WHERE id_objet = ?";
		assertEquals("Nouveau nom/Troyes", texte(main, sql, "LIEU-0000000001"));
		assertEquals("ABSENT", texte(main, sql, "LIEU-0000000002"));
		assertEquals("Garde/NULL", texte(main, sql, "LIEU-0000000003"));
		assertEquals("Nouveau lieu/Troyes", texte(main, sql, "LIEU-0000000004"));
		main.close();
		// The downloaded zip is consumed by the merge and must be gone afterwards.
		assertFalse(zip.exists());

		assertTrue(BDAccess.getMajFilePath().exists());
		// The expected date is the pack's own PB_Meta date, parsed with the same pattern, so
		// UpdateManager must record that date for RUBRIQUE 11, not the time of integration.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US).parse("2024-05-01 10:00:00 GMT"),
				UpdateManager.getLastUpdateDateForUpdateCodeAndId(ctx, CNUpdateCode.RUBRIQUE, "11"));
	}

	/** A query that fails (here a table the app does not have) leaves the app's database usable. */
	@Test
	public void failedIntegrationReleasesTheDatabase() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		DonneesTest.ouvrir(ctx, true).close();
		File zip = paquet(ctx, "CREATE TABLE inconnue (id INTEGER PRIMARY KEY, nom TEXT, pb_sql_operation_type INTEGER)",
				"INSERT INTO inconnue VALUES (1, 'x', 1)");
		assertThrows(RuntimeException.class, () -> integrer(ctx, zip, CNUpdateCode.RUBRIQUE, "11"));
		// Writing a row is the check here: it throws if the failed integration left the database
		// unusable.
		SQLiteDatabase main = DonneesTest.ouvrir(BDAccess.getDbPath());
		DonneesTest.ligne(main, "objet", "id_objet", "LIEU-0000000001", "libelle", "Nom");
		main.close();
	}
}
