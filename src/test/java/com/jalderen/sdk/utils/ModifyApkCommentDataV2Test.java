package com.jalderen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class ModifyApkCommentDataV2Test {

    private static final String JSON = "{\"channel\":\"store_a\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsChannelEntryOfSigningBlock() throws Exception {
        File apk = ApkFiles.withSigningBlock(folder.getRoot(),
                ApkFiles.signingBlock(0, 0x7109871a, "v2 signature", 75777, JSON));

        String result = ModifyApkCommentDataV2.getCommentDataFromApkFile(apk.getPath());

        assertEquals(JSON, result);
        assertTrue(ModifyApkCommentDataV2.isSignSuccess(result));
    }

    @Test
    public void reportsEachMalformedApkWithItsMarker() throws Exception {
        File sizesDiffer = ApkFiles.withSigningBlock(folder.getRoot(), ApkFiles.signingBlock(8, 75777, JSON));
        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_SIZE_ERROR,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(sizesDiffer.getPath()));

        File trailingBytes = ApkFiles.withSigningBlock(folder.getRoot(), ApkFiles.signingBlock(0, 75777, JSON));
        Files.write(trailingBytes.toPath(), new byte[]{1, 2, 3}, StandardOpenOption.APPEND);
        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_SIGN_ERROR,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(trailingBytes.getPath()));

        File noChannel = ApkFiles.withSigningBlock(folder.getRoot(), ApkFiles.signingBlock(0, 0x7109871a, "v2"));
        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_UN_KNOWN,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(noChannel.getPath()));

        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_UN_KNOWN,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(new File(folder.getRoot(), "missing.apk").getPath()));

        for (String marker : new String[]{ModifyApkCommentDataV2.RESULT_ERROR_SIZE_ERROR,
                ModifyApkCommentDataV2.RESULT_ERROR_SIGN_ERROR, ModifyApkCommentDataV2.RESULT_ERROR_UN_KNOWN, ""}) {
            assertFalse(marker, ModifyApkCommentDataV2.isSignSuccess(marker));
        }
    }
}
