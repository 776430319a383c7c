package com.jalderen.sdk.utils;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the APK files the tests read: a small zip, with an APK Signing Block before its central
 * directory or a [len][JSON][len] block as its zip comment.
 */
final class ApkFiles {

    private ApkFiles() {
    }

    /**
     * One-entry zip with no zip comment, so its end-of-central-directory record is exactly the
     * last 22 bytes.
     */
    static byte[] zip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A signing block holding the pairs (id, value) in order, with the given two size fields. */
    static byte[] signingBlock(long leadingSizeDelta, Object... idsAndValues) {
        // Little-endian pairs: an 8-byte length covering the 4-byte ID plus the value, then the ID
        // and the value. All pairs must fit in 4096 bytes.
        ByteBuffer pairs = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < idsAndValues.length; i += 2) {
            byte[] value = ((String) idsAndValues[i + 1]).getBytes(StandardCharsets.UTF_8);
            pairs.putLong(value.length + 4).putInt((Integer) idsAndValues[i]).put(value);
        }
        // Counts the pairs, the trailing size and the 16-byte magic, but not the leading size;
        // e.g. one 20-byte value gives 32 + 8 + 16 = 56, and a 64-byte block.
        long size = pairs.position() + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        // A nonzero leadingSizeDelta makes the leading size disagree with the trailing one.
        block.putLong(size + leadingSizeDelta).put(pairs.array(), 0, pairs.position()).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        return block.array();
    }

    /** The zip with the block placed before its central directory, whose offset moves along. */
    static File withSigningBlock(File dir, byte[] block) throws IOException {
        ByteBuffer zip = ByteBuffer.wrap(zip()).order(ByteOrder.LITTLE_ENDIAN);
        // Valid only because zip() writes no comment.
        int eocd = zip.capacity() - 22;
        // The central directory offset is held at byte 16 of the end record.
        int cdOffset = zip.getInt(eocd + 16);
        ByteBuffer apk = ByteBuffer.allocate(zip.capacity() + block.length).order(ByteOrder.LITTLE_ENDIAN);
        apk.put(zip.array(), 0, cdOffset).put(block).put(zip.array(), cdOffset, zip.capacity() - cdOffset);
        apk.putInt(eocd + block.length + 16, cdOffset + block.length);
        return write(dir, apk.array());
    }

    /** The zip whose comment is [len][payload][len], len being the payload's length + 2. */
    static File withTrailingJson(File dir, String json, int leadingLen) throws IOException {
        byte[] zip = zip();
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer apk = ByteBuffer.allocate(zip.length + payload.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        // The trailing length is always payload + 2; leadingLen is left to the test, so the two
        // can be made to differ.
        apk.put(zip).putShort((short) leadingLen).put(payload).putShort((short) (payload.length + 2));
        // The comment-length field is the last 2 bytes of the comment-less end record; e.g. a
        // 20-byte payload gives a 24-byte comment.
        apk.putShort(zip.length - 2, (short) (payload.length + 4));
        return write(dir, apk.array());
    }

    static File write(File dir, byte[] bytes) throws IOException {
        File file = File.createTempFile("app", ".apk", dir);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The app's context as the host hands it in, with its APK at the given path. */
    static Context appContext(final Context base, final File apk) {
        return new ContextWrapper(base) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the APK path after EventReport.init swaps in the
                // application context.
                return this;
            }

            @Override
            public String getPackageResourcePath() {
                // A null apk makes the path null, as startApp(null) relies on.
                return apk == null ? null : apk.getPath();
            }
        };
    }
}
