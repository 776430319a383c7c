/*
 * Returns the device's Google advertising ID, preferring the copy cached through SPManager under
 * key_cached_gaid and otherwise asking Play services' AdvertisingIdClient, whose answer is then
 * stored in that cache. Both methods are synchronized on the class and take their context from
 * EventReport, so EventReport must already hold a context when either is called.
 */
package com.jalderen.sdk.utils;

import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalderen.sdk.report.EventReport;

public class GoogleIdUtils {

    private GoogleIdUtils() {

    }

    public static synchronized String getAdvertiseId() {
        String localCacheGaid = SPManager.getInstance(EventReport.getInstance().getContext())
                .getString("key_cached_gaid");
        if (!TextUtils.isEmpty(localCacheGaid)) {
            LogUtils.d("Show GAID from local cache，GAid is：" + localCacheGaid);
            return localCacheGaid;
        }

        try {
            String gaid = AdvertisingIdClient.getAdvertisingIdInfo(EventReport.getInstance().getContext()).getId();
            SPManager.getInstance(EventReport.getInstance().getContext())
                    .put("key_cached_gaid", gaid);
            LogUtils.d("Show GAid by Google API，GAid is：" + gaid);
            return gaid;
        } catch (Exception e) {
            LogUtils.d("An exception occurred while obtaining GAid，" + e.getMessage());
            // Any exception, including one from the Google call or the cache write, yields an
            // empty string rather than null.
            return "";
        }
    }

    /**
     * 调用Google，判断GAid是否变更
     *
     * @return true 代表GAid变更，false 代表GAid没变更或者获取失败
     */
    public static synchronized boolean isChangeGAid() {
        try {
            String newGaid = AdvertisingIdClient.getAdvertisingIdInfo(EventReport.getInstance().getContext()).getId();
            // oldGaid comes from the cache whenever one exists, so this compares the live ID
            // against the stored one; an empty live ID counts as unchanged.
            String oldGaid = getAdvertiseId();
            return !TextUtils.isEmpty(newGaid) && !newGaid.equals(oldGaid);
        } catch (Exception e) {
            LogUtils.d("An exception occurred while obtaining GAid，" + e.getMessage());
            return false;
        }
    }
}
