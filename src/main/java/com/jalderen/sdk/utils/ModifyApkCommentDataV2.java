/*
 * Reads a channel string stored inside an APK's signing block. It locates the block through the
 * ZIP end of central directory record and then walks the block's id-tagged entries.
 * getCommentDataFromApkFile returns either the UTF-8 content or one of the three RESULT_ERROR_
 * constants, and isSignSuccess tells the two apart. Each field is read through readReversedData,
 * which opens the file anew, reads bytes at an absolute offset and reverses them.
 */
package com.jalderen.sdk.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/**
 * 从Apk签名块中读取渠道数据。
 * 1.End of central directory (EOCD) 长度是22字节（不含zip comment），EOCD中偏移16字节处保存CD的起始偏移。
 * 2.签名块位于CD之前，末尾为 size(8) + magic(16)，开头同样保存 size(8)，两者必须一致。
 * 3.签名块中的数据按 length(8) + id(4) + content 的格式依次存放，按id查找渠道数据。
 */
public class ModifyApkCommentDataV2 {
    public static final String RESULT_ERROR_UN_KNOWN = "unknown";
    public static final String RESULT_ERROR_SIZE_ERROR = "unknown_sigSize_error";
    public static final String RESULT_ERROR_SIGN_ERROR = "CENTRAL_DIRECTORY_END_SIGN_ERROR";

    private static final int CENTRAL_DIRECTORY_END_SIGN = 0x06054b50;
    /**
     * Entry id whose content is returned as the channel data.
     */
    private static final int CHANNEL_KV_ID = 75777;

    private static void reverseByteArray(byte[] data) {
        int len = data.length;
        for (int i = 0; i < len / 2; i++) {
            byte temp = data[i];
            data[i] = data[len - 1 - i];
            data[len - 1 - i] = temp;
        }
    }

    /**
     * A result counts as success only when it is non-empty and differs from each of the three
     * error constants, so content equal to one of them would also be rejected.
     */
    public static boolean isSignSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            return false;
        }
        return !TextUtils.equals(RESULT_ERROR_UN_KNOWN, result) && !TextUtils.equals(RESULT_ERROR_SIGN_ERROR, result) && !TextUtils.equals(RESULT_ERROR_SIZE_ERROR, result);
    }

    /**
     * 读取应用外部注入渠道的值
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static String getCommentDataFromApkFile(String source) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(source);
            String comment = zipFile.getComment();
            int totalLength = (comment == null || comment.isEmpty() ? 0 : comment.getBytes().length);
            File file = new File(source);
            // All multi-byte fields are little-endian; readReversedData reverses them so
            // ByteBuffer's big-endian reads decode them correctly.
            byte[] eocdSign = readReversedData(file, file.length() - 22, 4);
            int targetEocdSign = ByteBuffer.wrap(eocdSign).getInt();
            if (targetEocdSign != CENTRAL_DIRECTORY_END_SIGN) {
                return RESULT_ERROR_SIGN_ERROR;
            }
            // The EOCD start is measured back from the file end past the comment; for a 10-byte
            // comment, eocdSize is 32.
            int eocdSize = totalLength + 22;
            // Reads the central directory offset stored 16 bytes into the EOCD; blockEndSizeOffset
            // is where the block's trailing size field begins.
            long blockEndSizeOffset = ByteBuffer.wrap(readReversedData(file, file.length() - eocdSize + 16, 4)).getInt() - 24; // 减去签名块末尾的 size(8) + magic(16)
            long blockEndSize = ByteBuffer.wrap(readReversedData(file, blockEndSizeOffset, 8)).getLong();
            // The size value excludes its own leading 8 bytes, so the start is the end offset
            // minus size plus 16: a size of 4096 with the trailing field at 10000 gives a start of
            // 5920.
            long blockStartOffset = blockEndSizeOffset - blockEndSize + 16;
            long blockStartSize = ByteBuffer.wrap(readReversedData(file, blockStartOffset, 8)).getLong();
            // Leading and trailing size copies must match, otherwise the offsets did not land on a
            // signing block.
            if (blockEndSize != blockStartSize) {
                return RESULT_ERROR_SIZE_ERROR;
            }
            // Entries begin right after the leading size field.
            long entryOffset = blockStartOffset + 8;

            // Only the first five entries are examined; each is length(8), id(4), then length-4
            // content bytes.
            for (int j = 0; j < 5; j++) {
                long entrySize = ByteBuffer.wrap(readReversedData(file, entryOffset, 8)).getLong();
                long dataStart = entryOffset + 8;
                int id = ByteBuffer.wrap(readReversedData(file, dataStart, 4)).getInt();
                if (id == CHANNEL_KV_ID) {
                    long contentStart = dataStart + 4;
                    long contentSize = entrySize - 4;
                    // Content is text, so it is read without reversal; contentSize is narrowed to
                    // int here.
                    byte[] contentData = readDataByOffset(file, contentStart, (int) contentSize);
                    return new String(contentData, StandardCharsets.UTF_8);
                } else {
                    // 使用指定的地址加上指定的下一个entry的大小
                    entryOffset = dataStart + entrySize;
                    // Stops once the next entry would start at or past the trailing size field.
                    if (entryOffset >= blockEndSizeOffset) {
                        break;
                    }
                }
            }
            // Reached when none of the examined entries carries the channel id.
            return RESULT_ERROR_UN_KNOWN;
        } catch (Exception e) {
            e.printStackTrace();
            return RESULT_ERROR_UN_KNOWN;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a fresh stream per call, skips to the absolute offset and reads into a buffer of
     * readSize bytes; the stream is closed even when reading throws.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static byte[] readDataByOffset(File file, long offset, int readSize) throws Exception {
        InputStream inputStream = new FileInputStream(file);
        try {
            inputStream.skip(offset);
            byte[] readBytes = new byte[readSize];
            inputStream.read(readBytes, 0, readSize);
            return readBytes;
        } finally {
            inputStream.close();
        }
    }

    private static byte[] readReversedData(File file, long offset, int len) throws Exception {
        byte[] readBytes = readDataByOffset(file, offset, len);
        reverseByteArray(readBytes);
        return readBytes;
    }

}
