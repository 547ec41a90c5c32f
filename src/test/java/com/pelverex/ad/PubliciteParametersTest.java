/*
 * Builds a rubrique tree in the main database and a misc.zip holding a home config and an ad unit
 * map. It then checks that PubliciteParameters reads the sticky-banner flag and resolves a
 * rubrique's ad unit through its parents. The rubrique list is reloaded into CnCore before the
 * parameters are read, so the parent chain is known.
 */
package com.pelverex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelverex.cn.BDAccess;
import com.pelverex.cn.CnCore;
import com.pelverex.cn.JSONFileGetter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PubliciteParametersTest {

	@Test
	public void parametresDuHomeConfigTelechargeEtIdParRubriqueParente() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Creates the main database first, so the rubrique table exists for the insert.
		new BDAccess(ctx).updateDataBaseIfNeeded();
		SQLiteDatabase main = SQLiteDatabase.openDatabase(BDAccess.getDbPath().getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The tree is 1 → 11 → 111 under Patrimoine. 2, Culture, is a second root with no child.
		main.execSQL("INSERT INTO rubrique (id_rubrique, id_rubrique_pere, libelle) VALUES (1, 0, 'Patrimoine'), (11, 1, 'Églises'), (111, 11, 'Chapelles'), (2, 0, 'Culture')");
		main.close();
		CnCore.getInstance(ctx).rechargerListeRubriques();

		// misc.zip as the loading screen downloads it: the home config and the ad unit map.
		File zip = new File(ctx.getCacheDir(), "misc.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("home-config.plist"));
		zos.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>pub</key><dict>"
				+ "<key>stickyBanners</key><true/></dict></dict></plist>").getBytes("UTF-8"));
		zos.putNextEntry(new ZipEntry("map_rub_idba.json"));
		// Only rubrique 1 has an ad unit in the map.
		zos.write("{\"1\":\"ca-app-pub-1\"}".getBytes("UTF-8"));
		zos.close();
		// Extracted before the first getInstance, whose own loading thread then reads the same files.
		new JSONFileGetter(ctx).extractMiscFiles(ctx, zip);
		PubliciteParameters p = PubliciteParameters.getInstance(ctx);
		// Refreshes the parameters from the files extracted above.
		p.refreshParameters();

		assertTrue(p.isStickyBannersActivated());
		// Rubrique 111 has no entry of its own and still gets the unit of rubrique 1, its
		// grandparent. Rubrique 2 has no entry and no parent that has one, so it gets null.
		assertEquals("ca-app-pub-1", p.getAdUnitID("111"));
		assertNull(p.getAdUnitID("2"));
	}
}
