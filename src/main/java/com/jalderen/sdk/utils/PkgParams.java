/*
 * Implements IParams by passing each getter straight to the matching static ParamsUtils method.
 * Every instance therefore shares ParamsUtils' cached values, and values not yet cached depend on
 * ParamsUtils.init having run.
 */
package com.jalderen.sdk.utils;

public class PkgParams implements IParams {
    @Override
    public String getUrl() {
        return ParamsUtils.getUrl();
    }

    @Override
    public String getCode() {
        return ParamsUtils.getCode();
    }

    @Override
    public boolean getIsDebug() {
        return ParamsUtils.getIsDebug();
    }

    @Override
    public String getPrivateKey() {
        return ParamsUtils.getPrivateKey();
    }

    @Override
    public String getPn() {
        return ParamsUtils.getPn();
    }

    @Override
    public String getChannel() {
        return ParamsUtils.getChannel();
    }

    @Override
    public String getShareConfigId() {
        return ParamsUtils.getShareConfigId();
    }
}
