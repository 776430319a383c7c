/*
 * Runs ParamsUtils.init against APK files in a temporary folder. The parameters may come from a
 * JSON zip comment, from a signing-block value, or from nothing. Each test first clears
 * ParamsUtils's statics, then hands EventReport a context pointing at the test APK. It reads
 * values through ParamsUtils and PkgParams and checks what init stored in the param_cache
 * preferences file.
 */
package com.jalderen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalderen.sdk.report.EventReport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class ParamsUtilsTest {

    private static final String JSON = "{\"url\":\"https://api.example.test\",\"code\":\"C01\","
            + "\"privateKey\":\"pk\",\"pn\":\"com.example.game\",\"channel\":\"store_a\","
            + "\"shareConfigId\":\"7\",\"isDebug\":false}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** ParamsUtils keeps its values in statics, which outlive a test in this JVM. */
    @Before
    public void forgetValuesInMemory() throws Exception {
        for (Field field : ParamsUtils.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                // set(null, "") throws IllegalArgumentException for any static non-final field
                // that cannot hold a String.
                field.set(null, "");
            }
        }
    }

    private void startApp(File apk) {
        // The wrapper returns itself from getApplicationContext, so EventReport keeps it and the
        // test APK path survives. EventReport must be set up before ParamsUtils.init runs.
        EventReport.getInstance().init(ApkFiles.appContext(RuntimeEnvironment.getApplication(), apk));
        ParamsUtils.init();
    }

    private SharedPreferences paramCache() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("param_cache", Context.MODE_PRIVATE);
    }

    @Test
    public void readsParamsFromJsonAtEndOfApk() throws Exception {
        // A leading length of JSON.length() + 2 matches the trailing length that withTrailingJson
        // writes, so a 20-byte JSON gives 22 in both.
        startApp(ApkFiles.withTrailingJson(folder.getRoot(), JSON, JSON.length() + 2));
        IParams params = new PkgParams();

        assertTrue(ParamsUtils.isInitSuccess());
        assertEquals("https://api.example.test", params.getUrl());
        assertEquals("C01", params.getCode());
        assertEquals("pk", params.getPrivateKey());
        assertEquals("com.example.game", params.getPn());
        assertEquals("store_a", params.getChannel());
        assertEquals("7", params.getShareConfigId());
        assertFalse(params.getIsDebug());
        // init keeps the raw comment and each field in param_cache as well as in memory.
        assertEquals(JSON, paramCache().getString("key_cached_comment", null));
        assertEquals("https://api.example.test", paramCache().getString("key_cached_url", null));
        assertEquals("store_a", paramCache().getString("key_cached_channel", null));
    }

    @Test
    public void readsParamsFromSigningBlock() throws Exception {
        byte[] block = ApkFiles.signingBlock(0, 75777, "{\"channel\":\"signed\"}");
        File apk = ApkFiles.withSigningBlock(folder.getRoot(), block);

        startApp(apk);

        assertTrue(ParamsUtils.isInitSuccess());
        assertEquals("signed", ParamsUtils.getChannel());
    }

    @Test
    public void jsonWithoutKeyGivesNoValue() throws Exception {
        String json = "{\"url\":\"https://api.example.test\"}";
        startApp(ApkFiles.withTrailingJson(folder.getRoot(), json, json.length() + 2));

        // A key missing from the JSON reads as empty and is stored as the empty string rather than
        // left out. isDebug then reads false.
        assertTrue(TextUtils.isEmpty(ParamsUtils.getCode()));
        assertEquals("", paramCache().getString("key_cached_code", null));
        assertFalse(ParamsUtils.getIsDebug());
    }

    @Test
    public void apkWithoutParamsLeavesInitFailed() throws Exception {
        startApp(ApkFiles.write(folder.getRoot(), ApkFiles.zip()));
        assertFalse(ParamsUtils.isInitSuccess());

        // A leading length one more than the trailing one is rejected, not read.
        startApp(ApkFiles.withTrailingJson(folder.getRoot(), JSON, JSON.length() + 3));
        assertFalse(ParamsUtils.isInitSuccess());

        // A null APK path fails as well. With nothing read, the strings are empty and getIsDebug
        // reports true, unlike the false it gives when the JSON merely lacks the key.
        startApp(null);
        assertFalse(ParamsUtils.isInitSuccess());
        assertEquals("", ParamsUtils.getUrl());
        assertEquals("", new PkgParams().getChannel());
        assertTrue(ParamsUtils.getIsDebug());
    }

    @Test
    public void generatesRandomAlphanumericStrings() {
        String random = ParamsUtils.generateRandomString(32);

        assertEquals(32, random.length());
        assertTrue(random, random.matches("[A-Za-z0-9]+"));
        assertEquals("", ParamsUtils.generateRandomString(0));
    }
}
