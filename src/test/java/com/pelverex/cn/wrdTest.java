/*
 * Checks that wrd.get looks up the voir_les_suivants string and fills in its argument, 5 here.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class wrdTest {

	@Test
	public void getResolvesTheNamedStringWithItsArguments() {
		assertEquals("Voir les 5 suivants", wrd.get(RuntimeEnvironment.getApplication(), wrd.voir_les_suivants, 5));
	}
}
