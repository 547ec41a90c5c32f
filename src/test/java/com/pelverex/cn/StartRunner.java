/*
 * Runs the app from its loading screen to home as a manual check, printing what each screen shows
 * instead of asserting. The loop follows attendreActivite in PageChargementActivityTest but checks
 * layPub itself and reports the ad only once. It gives up after 60 seconds of real time, and
 * returns early with a message if no screen was started. Home is then built from the loading
 * screen's intent, and its list labels and update button text are printed.
 */
package com.pelverex.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher under Robolectric (its host here), against the update server
 * stand-in on 127.0.0.1:8765 (started when nothing listens there), lets the loading screen finish
 * and follows the screens it opens, printing what each shows. Not part of the test suite (its
 * name matches none of Surefire's patterns): run it with
 * {@code mvn -B -q test -Dtest=StartRunner}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	@Rule
	public UpdateServerRule server = new UpdateServerRule();

	@Test
	public void start() throws Exception {
		System.out.println("== Loading screen (PageChargementActivity)");
		Activity chargement = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		ViewGroup layPub = (ViewGroup) chargement.findViewById(R.id.layPub);
		boolean pubVue = false;
		Intent suivant = null;
		long debut = System.currentTimeMillis();
		// The main looper runs every few milliseconds, its clock 100 ms a step, as a device's.
		while (suivant == null && System.currentTimeMillis() - debut < 60000) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			// The ad counts as shown only once layPub is visible and ends with an ImageView;
			// pubVue stops it from being printed again.
			if (!pubVue && layPub.getVisibility() == View.VISIBLE && layPub.getChildAt(layPub.getChildCount() - 1) instanceof ImageView) {
				pubVue = true;
				System.out.println("   loading ad shown (space CHRG), for " + PageChargementActivity.DELAY_PUBLICITE + " ms");
			}
			suivant = shadowOf(chargement).getNextStartedActivity();
			// A short real sleep lets background threads and the server answer between passes.
			if (suivant == null) Thread.sleep(2);
		}
		if (suivant == null) {
			System.out.println("   the loading screen opened nothing");
			return;
		}
		System.out.println("   opens: " + suivant.getAction());

		System.out.println("== Home (CnHomeActivity)");
		// Home is built from the loading screen's own intent, as the app would start it.
		Activity home = Robolectric.buildActivity(CnHomeActivity.class, suivant).setup().get();
		ListView lv = (ListView) home.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			System.out.println("   - " + lv.getAdapter().getItem(i));
		}
		System.out.println("   [" + ((Button) home.findViewById(R.id.btnUpdate)).getText() + "]");
	}
}
