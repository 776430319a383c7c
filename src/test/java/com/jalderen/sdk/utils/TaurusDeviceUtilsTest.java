/*
 * Checks how TaurusDeviceUtils reads the Android ID from Settings.Secure. The first read is kept
 * in a static, and later calls return it even after the setting changes. isChangeAid compares that
 * kept value with the current setting.
 */
package com.jalderen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.jalderen.sdk.report.EventReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TaurusDeviceUtilsTest {

    private ContentResolver resolver;

    /** TaurusDeviceUtils keeps the ID it read in a static, which outlives a test in this JVM. */
    @Before
    public void startApp() throws Exception {
        Field cached = TaurusDeviceUtils.class.getDeclaredField("androidID");
        cached.setAccessible(true);
        // Clearing the static makes each test read the setting afresh. EventReport gets the real
        // application, so the ID comes from the resolver these tests write to.
        cached.set(null, null);
        EventReport.getInstance().init(RuntimeEnvironment.getApplication());
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void readsAndroidIdAndSeesItChange() {
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        assertEquals("a1b2c3d4e5f60718", TaurusDeviceUtils.getAid());
        assertFalse(TaurusDeviceUtils.isChangeAid());

        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");

        assertTrue(TaurusDeviceUtils.isChangeAid());
        assertEquals("a1b2c3d4e5f60718", TaurusDeviceUtils.getAid());
    }

    @Test
    public void knownBadAndroidIdReadsAsEmpty() {
        // This value reads as empty on every call. An empty kept ID never counts as a change, even
        // once the setting holds a different ID.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        assertEquals("", TaurusDeviceUtils.getAid());
        assertEquals("", TaurusDeviceUtils.getAid());
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        assertFalse(TaurusDeviceUtils.isChangeAid());
    }
}
