/*
 * Checks that the Glide instance built for the test application decodes images as
 * PREFER_ARGB_8888.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void manifestModuleSetsArgb8888DecodeFormat() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The decode format is read through a reflective call to Glide's declared getDecodeFormat
		// method, and setAccessible lets the test invoke it whatever its access level.
		java.lang.reflect.Method m = Glide.class.getDeclaredMethod("getDecodeFormat");
		m.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, m.invoke(glide));
	}
}
