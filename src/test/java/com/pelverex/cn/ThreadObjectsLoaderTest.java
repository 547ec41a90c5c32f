/*
 * Checks that ThreadObjectsLoader, once started, looks up a queued object id in the database that
 * CnCore opens. It must then pass the loaded object and the caller's tag to its listener. The
 * latch makes the test wait up to ten seconds for that call. The loader is then cancelled and
 * joined before the received values are read.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelverex.cn.business.Objet;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreadObjectsLoaderTest {

	@Test
	public void loaderHandsLoadedObjectToListener() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase main = DonneesTest.ouvrir(ctx, true);
		DonneesTest.objet(main, "LIEU-0000000007", "Abbaye", 48.3, 4.08);
		main.close();
		CnCore.getInstance(ctx);

		// One-slot arrays let the anonymous listener, which can only capture effectively final
		// locals, hand back what it received.
		final Objet[] recu = new Objet[1];
		final Object[] tagRecu = new Object[1];
		final CountDownLatch latch = new CountDownLatch(1);
		ThreadObjectsLoader loader = new ThreadObjectsLoader(ctx, new Object());
		loader.setListener(new ThreadObjectsLoader.ThreadObjectsLoaderListener() {
			@Override
			public void onObjectLoaded(Objet objet, Object tag) {
				recu[0] = objet;
				tagRecu[0] = tag;
				latch.countDown();
			}
		});
		loader.start();
		loader.addIdObject("LIEU-0000000007", "ligne 3");
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		loader.cancel();
		loader.join(5000);

		assertEquals("Abbaye", recu[0].getLibelle());
		assertEquals("ligne 3", tagRecu[0]);
	}
}
