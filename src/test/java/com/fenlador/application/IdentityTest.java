/*
 * Checks that Identity exports the same app and device fields in two forms: typed values in export
 * and text in exportStrings. The platform shows up as the char 'A' in one and the string "A" in
 * the other. The SDK version and the model come from Build, so the expected values are read from
 * Build rather than written out.
 */
package com.fenlador.application;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Build;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

	@Test
	public void exportsAppAndDeviceFieldsAsObjectsAndAsStrings() {
		Identity identity = new Identity("fr.example.guide", "1.2", 12, "uuid-1");

		Map<String, Object> objects = identity.export();
		// The version code comes back as an Integer, so it must equal 12 as an int, not the string
		// "12".
		assertEquals(12, objects.get(Identity.ExportKeys.VERSION_CODE));
		assertEquals('A', objects.get(Identity.ExportKeys.PLATFORM));
		assertEquals(Build.VERSION.SDK_INT, objects.get(Identity.ExportKeys.SDK_VERSION));

		Map<String, String> strings = identity.exportStrings();
		assertEquals("fr.example.guide", strings.get("package_name"));
		assertEquals("1.2", strings.get("version_name"));
		assertEquals("12", strings.get("version_code"));
		assertEquals("uuid-1", strings.get("uuid"));
		assertEquals("A", strings.get("plateforme"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), strings.get("sdk_version"));
		// The model is the manufacturer and the model joined by a single space.
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, strings.get("model"));
	}
}
