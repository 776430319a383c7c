/*
 * Supplies SDK settings (url, code, privateKey, pn, channel, shareConfigId, isDebug) parsed from a
 * JSON string embedded in the installed APK. init loads that string into the shared comment field.
 * It tries the param_cache SharedPreferences store first, then the APK signing block via
 * ModifyApkCommentDataV2, then a length-framed trailer at the end of the file. Each string getter
 * checks its in-memory field, then its own SP key, then parses comment and stores the result in
 * both places. Until comment or the cache holds a value, a getter returns an empty string. Every
 * public method except generateRandomString is synchronized on the class.
 */
package com.jalderen.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.jalderen.sdk.report.EventReport;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 获取各种参数操作
 */
public class ParamsUtils {

    private static final String PARAM_CACHE = "param_cache";
    private static final String TAG = "ParamsUtils";
    /**
     * An empty string marks a value as not yet loaded, which is why every getter tests with
     * TextUtils.isEmpty.
     */
    private static volatile String url = "";
    private static volatile String code = "";
    private static volatile String privateKey = "";
    private static volatile String pn = "";
    private static volatile String channel = "";
    private static volatile String comment = "";
    private static String shareConfigId = "";

    public synchronized static void init() {
        ParamsUtils.readV2Comment();
    }

    /**
     * Values here go to the separate param_cache store, whereas getIsDebug and GoogleIdUtils use
     * the one-argument SPManager.getInstance.
     */
    public synchronized static SPManager getSPManager() {
        return SPManager.getInstance(EventReport.getInstance().getContext(), PARAM_CACHE);
    }

    /**
     * True once readV2Comment or readComment has set comment to a non-empty value.
     */
    public synchronized static boolean isInitSuccess() {
        return !TextUtils.isEmpty(comment);
    }

    /**
     * If the key is missing or not a string, code becomes null; the SP entry gets an empty string
     * and this call returns null, so later calls parse comment again.
     */
    public synchronized static String getCode() {
        if (!TextUtils.isEmpty(code)) {
            return code;
        }
        String spValue = getSPManager().getString("key_cached_code", "");
        if (!TextUtils.isEmpty(spValue)) {
            code = spValue;
            return code;
        }
        if (!TextUtils.isEmpty(comment)) {
            code = getValueFromCommentByKey(comment, "code", String.class);
            getSPManager().put("key_cached_code", code == null ? "" : code);
            LogUtils.d("code = " + code);
            return code;
        }
        return "";
    }

    /**
     * Recomputed from comment on every call and also written under key_cached_url_is_debug; a
     * missing or non-boolean value reads as false. With no comment, or when the write throws, the
     * result is true.
     */
    public synchronized static boolean getIsDebug() {
        if (!TextUtils.isEmpty(comment)) {
            boolean isDebug = Boolean.TRUE.equals(getValueFromCommentByKey(comment, "isDebug", Boolean.class));
            try {
                SPManager.getInstance(EventReport.getInstance().getContext()).put("key_cached_url_is_debug", isDebug);
                return isDebug;
            } catch (Exception e) {
                Log.d(TAG, "getIsDebug exception:" + e.getMessage());
                Log.d(TAG, "isDebug = " + isDebug);
                return true;
            }
        }
        return true;
    }

    /**
     * Same three-level lookup as getCode, using key_cached_url.
     */
    public synchronized static String getUrl() {
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        String spValue = getSPManager().getString("key_cached_url", "");
        if (!TextUtils.isEmpty(spValue)) {
            url = spValue;
            return url;
        }

        if (!TextUtils.isEmpty(comment)) {
            url = getValueFromCommentByKey(comment, "url", String.class);
            getSPManager().put("key_cached_url", url == null ? "" : url);
            LogUtils.d("url = " + url);
            return url;
        }
        return "";
    }

    /**
     * Logs only which level supplied the key, never its value.
     */
    public synchronized static String getPrivateKey() {
        if (!TextUtils.isEmpty(privateKey)) {
            LogUtils.d("cache privateKey loaded");
            return privateKey;
        }
        String spValue = getSPManager().getString("key_cached_private_key", "");
        if (!TextUtils.isEmpty(spValue)) {
            privateKey = spValue;
            LogUtils.d("SP privateKey loaded");
            return privateKey;
        }
        if (!TextUtils.isEmpty(comment)) {
            privateKey = getValueFromCommentByKey(comment, "privateKey", String.class);
            getSPManager().put("key_cached_private_key", privateKey == null ? "" : privateKey);
            LogUtils.d("privateKey loaded");
            return privateKey;
        }
        return "";
    }

    /**
     * Same lookup pattern, under key_cached_pn.
     */
    public synchronized static String getPn() {
        if (!TextUtils.isEmpty(pn)) {
            return pn;
        }
        String spValue = getSPManager().getString("key_cached_pn", "");
        if (!TextUtils.isEmpty(spValue)) {
            pn = spValue;
            return pn;
        }
        if (!TextUtils.isEmpty(comment)) {
            pn = getValueFromCommentByKey(comment, "pn", String.class);
            getSPManager().put("key_cached_pn", pn == null ? "" : pn);
            LogUtils.d("pn = " + pn);
            return pn;
        }
        return "";
    }

    /**
     * Same lookup pattern, under key_cached_channel.
     */
    public synchronized static String getChannel() {
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        String spValue = getSPManager().getString("key_cached_channel", "");
        if (!TextUtils.isEmpty(spValue)) {
            channel = spValue;
            return channel;
        }
        if (!TextUtils.isEmpty(comment)) {
            channel = getValueFromCommentByKey(comment, "channel", String.class);
            getSPManager().put("key_cached_channel", channel == null ? "" : channel);
            LogUtils.d("channel = " + channel);
            return channel;
        }
        return "";
    }

    /**
     * Same lookup pattern, under key_cached_share_config_id.
     */
    public synchronized static String getShareConfigId() {
        if (!TextUtils.isEmpty(shareConfigId)) {
            return shareConfigId;
        }
        String spValue = getSPManager().getString("key_cached_share_config_id", "");
        if (!TextUtils.isEmpty(spValue)) {
            shareConfigId = spValue;
            return shareConfigId;
        }
        if (!TextUtils.isEmpty(comment)) {
            shareConfigId = getValueFromCommentByKey(comment, "shareConfigId", String.class);
            getSPManager().put("key_cached_share_config_id", shareConfigId == null ? "" : shareConfigId);
            LogUtils.d("shareConfigId = " + shareConfigId);
            return shareConfigId;
        }
        return "";
    }

    /**
     * Decodes the two bytes at index as a little-endian short: bytes 0x10, 0x00 give 16, and
     * values above 32767 come out negative.
     */
    private static short bytes2Short(byte[] b, int index) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(b[index]);
        bb.put(b[index + 1]);
        return bb.getShort(0);
    }

    /**
     * Parses comment anew on each call and returns the value as dataType. It returns null when the
     * key is missing, the JSON is malformed, the value cannot be converted or dataType matches
     * none of the branches.
     */
    private static <T> T getValueFromCommentByKey(String comment, String key, Class<T> dataType) {
        try {
            JSONObject jsonObject = new JSONObject(comment);
            if (jsonObject.has(key)) {
                if (dataType.isAssignableFrom(String.class)) {
                    return dataType.cast(jsonObject.getString(key));
                } else if (dataType.isAssignableFrom(Integer.class)) {
                    return dataType.cast(jsonObject.getInt(key));
                } else if (dataType.isAssignableFrom(Boolean.class)) {
                    return dataType.cast(jsonObject.getBoolean(key));
                } else if (dataType.isAssignableFrom(JSONArray.class)) {
                    return dataType.cast(jsonObject.getJSONArray(key));
                } else if (dataType.isAssignableFrom(JSONObject.class)) {
                    return dataType.cast(jsonObject.getJSONObject(key));
                }
            }
        } catch (JSONException e) {
            LogUtils.e("getValueFromCommentByKey key:" + key + " exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Loads comment once: an existing value or the key_cached_comment SP entry skips the APK read.
     * The signing-block result is kept only if isSignSuccess accepts it, otherwise readComment
     * runs. An empty outcome leaves comment empty, so a later init retries.
     */
    private static void readV2Comment() {
        if (!TextUtils.isEmpty(comment)) {
            return;
        }
        String spValue = getSPManager().getString("key_cached_comment", "");
        if (!TextUtils.isEmpty(spValue)) {
            comment = spValue;
            return;
        }
        String path = EventReport.getInstance().getContext().getPackageResourcePath();
        LogUtils.d("apk source file path = " + path);

        if (TextUtils.isEmpty(path)) {
            return;
        }

        String newComment = ModifyApkCommentDataV2.getCommentDataFromApkFile(path);
        if (!ModifyApkCommentDataV2.isSignSuccess(newComment)) {
            newComment = readComment();
        }

        if (!TextUtils.isEmpty(newComment)) {
            comment = newComment;
        }
    }

    /**
     * Reads a JSON string framed at the end of the APK: the last two bytes hold a little-endian
     * length L that includes themselves, and the same L must appear just before the L-2 content
     * bytes. For a 1000-byte file with L=50, the check is read at 948 and the content at 950 to
     * 997. Returns null for L of zero or mismatched lengths, and an empty string on failure.
     */
    private static String readComment() {
        if (!TextUtils.isEmpty(comment)) {
            return comment;
        }
        String spValue = getSPManager().getString("key_cached_comment", "");
        if (!TextUtils.isEmpty(spValue)) {
            comment = spValue;
            return spValue;
        }
        String path = EventReport.getInstance().getContext().getPackageResourcePath();
        LogUtils.d("apk source file path = " + path);
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        RandomAccessFile randomAccessFile = null;
        try {
            File apkFile = new File(path);
            byte[] buf = new byte[2];
            randomAccessFile = new RandomAccessFile(apkFile, "r");

            long index = apkFile.length();
            randomAccessFile.seek(index - 2);
            randomAccessFile.read(buf);
            short commentLen = bytes2Short(buf, 0);
            LogUtils.d("read comment 1, " + commentLen);
            if (commentLen == 0) {
                return null;
            }
            index = index - commentLen;
            randomAccessFile.seek(index - 2);
            randomAccessFile.read(buf);
            short comment2Len = bytes2Short(buf, 0);
            LogUtils.d("read comment 2, " + comment2Len);
            if (comment2Len != commentLen) {
                return null;
            }

            randomAccessFile.seek(index);
            byte[] commentBytes = new byte[commentLen - 2];
            randomAccessFile.read(commentBytes);
            // Decoded with the platform default charset, unlike the UTF-8 decoding of
            // signing-block content.
            final String c = new String(commentBytes);
            // Only this path writes key_cached_comment, so later inits reuse this value without
            // reading the APK.
            getSPManager().put("key_cached_comment", TextUtils.isEmpty(c) ? "" : c);
            comment = c;
            LogUtils.d("read comment 3, " + comment);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != randomAccessFile) {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        LogUtils.d("read comment finish!");
        return "";
    }

    /**
     * Alphabet of 62 characters (upper case, lower case and digits) used by generateRandomString.
     */
    public static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * 生成指定长度的随机字符串
     *
     * @param length 生成的字符串长度
     * @return 随机生成的字符串
     */
    public static String generateRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();

        // A zero or negative length yields an empty string.
        while (sb.length() < length) {
            // nextFloat lies in [0,1), so index stays within 0..61; for example 0.5f maps to 31,
            // the character 'f'.
            int index = (int) (random.nextFloat() * CHARACTERS.length());
            sb.append(CHARACTERS.charAt(index));
        }

        return sb.toString();
    }

}
