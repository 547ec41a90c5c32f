/*
 * Checks, against the local update server that the rule starts, which UpdateUploader marks
 * sendModifications sends and clears.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverex.cn.UpdateManager.CNUpdateCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateUploaderTest {

	@Rule
	public UpdateServerRule server = new UpdateServerRule();

	@Test
	public void seulesLesModificationsTermineesSontEnvoyeesPuisOubliees() {
		Context ctx = RuntimeEnvironment.getApplication();
		new BDAccess(ctx).updateDataBaseIfNeeded();
		UpdateUploader uu = new UpdateUploader(ctx);
		uu.checkInForUpdateCode(CNUpdateCode.UTILISATEUR, "a@example.org");
		uu.checkOutForUpdateCode(CNUpdateCode.UTILISATEUR, "a@example.org");
		uu.checkInForUpdateCode(CNUpdateCode.UTILISATEUR, "b@example.org");

		uu.sendModifications();

		// Marks live in the PREFS_NAME preferences, keyed 'U_' plus the id. Only b's remains, so
		// a's finished check-in and check-out was sent and removed, while b's open check-in
		// stayed.
		SharedPreferences marques = ctx.getSharedPreferences(UpdateUploader.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(1, marques.getAll().size());
		assertTrue(marques.contains("U_b@example.org"));
	}
}
