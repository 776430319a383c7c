/*
 * Getters for the parameters the tests read from an APK's JSON, one per field.
 */
package com.jalderen.sdk.utils;

/**
 * 包参数：接口地址、渠道等，由 PkgParams 实现。
 */
public interface IParams {
    String getUrl();

    String getCode();

    boolean getIsDebug();

    String getPrivateKey();

    String getPn();

    String getChannel();

    String getShareConfigId();
}
