/*
 * Checks that the advertising ID is kept under key_cached_gaid in the SDK's default preferences
 * file, and that a kept value differing from the ID the process gets counts as a change.
 */
package com.jalderen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalderen.sdk.report.EventReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleIdUtilsTest {

    @Test
    public void cachesAdvertisingIdAndSeesItChange() {
        Context context = RuntimeEnvironment.getApplication();
        EventReport.getInstance().init(context);
        SharedPreferences sdkPrefs = context.getSharedPreferences("jalderen_sdk", Context.MODE_PRIVATE);

        String gaid = GoogleIdUtils.getAdvertiseId();

        assertFalse(TextUtils.isEmpty(gaid));
        assertEquals(gaid, sdkPrefs.getString("key_cached_gaid", null));
        assertEquals(gaid, GoogleIdUtils.getAdvertiseId());
        assertFalse(GoogleIdUtils.isChangeGAid());

        // commit() writes at once, so the next read sees the older value. getAdvertiseId then
        // returns the kept value, and isChangeGAid reports true because that value no longer
        // matches the process's ID.
        sdkPrefs.edit().putString("key_cached_gaid", "older-gaid").commit();

        assertEquals("older-gaid", GoogleIdUtils.getAdvertiseId());
        assertTrue(GoogleIdUtils.isChangeGAid());
    }
}
