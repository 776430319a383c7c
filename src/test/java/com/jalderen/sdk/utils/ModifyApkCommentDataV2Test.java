/*
 * Builds small zips with a signing block before the central directory. It checks that
 * ModifyApkCommentDataV2 returns the value stored under ID 75777, or one error marker for each
 * malformed layout, and that it leaves no descriptor open after a failed read. isSignSuccess must
 * accept a real value and reject every marker and the empty string.
 */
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
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class ModifyApkCommentDataV2Test {

    private static final String JSON = "{\"channel\":\"store_a\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** How many of this process's descriptors are open on the file (Linux's /proc/self/fd). */
    private static int openDescriptors(File file) throws IOException {
        int count = 0;
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    count += Files.readSymbolicLink(descriptor).equals(file.toPath()) ? 1 : 0;
                } catch (IOException closedMeanwhile) {
                    // the descriptor was closed while the folder was read
                }
            }
        }
        return count;
    }

    @Test
    public void readsChannelEntryOfSigningBlock() throws Exception {
        // Two pairs, the first under another ID, so the reader must step past it to reach the
        // value under 75777. Both size fields agree, since the delta is 0.
        File apk = ApkFiles.withSigningBlock(folder.getRoot(),
                ApkFiles.signingBlock(0, 0x7109871a, "v2 signature", 75777, JSON));

        String result = ModifyApkCommentDataV2.getCommentDataFromApkFile(apk.getPath());

        assertEquals(JSON, result);
        assertTrue(ModifyApkCommentDataV2.isSignSuccess(result));
    }

    @Test
    public void reportsEachMalformedApkWithItsMarker() throws Exception {
        // A delta of 8 makes the leading size field disagree with the trailing one, and the reader
        // reports that as a size error.
        File sizesDiffer = ApkFiles.withSigningBlock(folder.getRoot(), ApkFiles.signingBlock(8, 75777, JSON));
        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_SIZE_ERROR,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(sizesDiffer.getPath()));

        File trailingBytes = ApkFiles.withSigningBlock(folder.getRoot(), ApkFiles.signingBlock(0, 75777, JSON));
        // Three bytes appended after the zip's end record give the sign error marker instead of
        // the value.
        Files.write(trailingBytes.toPath(), new byte[]{1, 2, 3}, StandardOpenOption.APPEND);
        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_SIGN_ERROR,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(trailingBytes.getPath()));

        // A well-formed block with no pair under 75777 gives the unknown marker, and so does a
        // path with no file behind it.
        File noChannel = ApkFiles.withSigningBlock(folder.getRoot(), ApkFiles.signingBlock(0, 0x7109871a, "v2"));
        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_UN_KNOWN,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(noChannel.getPath()));

        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_UN_KNOWN,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(new File(folder.getRoot(), "missing.apk").getPath()));

        // A plain zip has no block: a read fails there, and the file must be left closed.
        File noBlock = ApkFiles.write(folder.getRoot(), ApkFiles.zip());
        assertEquals(ModifyApkCommentDataV2.RESULT_ERROR_UN_KNOWN,
                ModifyApkCommentDataV2.getCommentDataFromApkFile(noBlock.getPath()));
        // Zero means the reader closed the file even though it failed partway; a stream left open
        // would make this 1.
        assertEquals(0, openDescriptors(noBlock));

        for (String marker : new String[]{ModifyApkCommentDataV2.RESULT_ERROR_SIZE_ERROR,
                ModifyApkCommentDataV2.RESULT_ERROR_SIGN_ERROR, ModifyApkCommentDataV2.RESULT_ERROR_UN_KNOWN, ""}) {
            // The empty string is rejected too, so an empty result never counts as success.
            assertFalse(marker, ModifyApkCommentDataV2.isSignSuccess(marker));
        }
    }
}
