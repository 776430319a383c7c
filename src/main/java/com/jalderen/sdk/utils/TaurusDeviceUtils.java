/*
 * Reads the device's Settings.Secure.ANDROID_ID through the SDK context's ContentResolver and
 * caches the raw value in a static field. A null read and the value 9774d56d682e549c are both
 * returned as an empty string, and a second check compares a fresh read against the cached value.
 */
package com.jalderen.sdk.utils;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import com.jalderen.sdk.report.EventReport;

public class TaurusDeviceUtils {

    private static volatile String androidID;

    public synchronized static String getAid() {
        if (androidID != null) {
            //缓存中保留原始值，9774d56d682e549c同样返回空串
            if ("9774d56d682e549c".equals(androidID)) {
                return "";
            }
            return androidID;
        }
        ContentResolver cr = EventReport.getInstance().getContext().getContentResolver();
        // The raw value is cached even when it is the excluded constant. A null read leaves the
        // cache empty, so the next call queries again.
        androidID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        //处理9774d56d682e549c的情况
        if ("9774d56d682e549c".equals(androidID)) {
            return "";
        }
        if (androidID == null) {
            return "";
        }
        return androidID;
    }

    /**
     * 判断设备ID(AndroidID)是否发生变化
     */
    public synchronized static boolean isChangeAid() {
        ContentResolver cr = EventReport.getInstance().getContext().getContentResolver();
        String aid = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        //9774d56d682e549c的情况不处理
        if ("9774d56d682e549c".equals(androidID)) {
            return false;
        }

        String oldAid = getAid();
        // An empty or null fresh read never counts as a change.
        if (!TextUtils.isEmpty(aid) && !aid.equals(oldAid)) {
            return true;
        }
        return false;
    }


}
