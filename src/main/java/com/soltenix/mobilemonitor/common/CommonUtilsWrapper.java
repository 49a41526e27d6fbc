/*
 * Implements ICommonUtils by forwarding each call to the matching static CommonUtils helper,
 * passing along the Context held since construction wherever the helper needs one. The @Singleton
 * scope and @Inject constructor let the injector build one shared instance from its Context
 * binding.
 */
package com.soltenix.mobilemonitor.common;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CommonUtilsWrapper implements ICommonUtils {
	private final Context ctx;

	@Inject
    public CommonUtilsWrapper(final Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public User getCurrentUser() {
        return CommonUtils.getCurrentUser();
    }

    @Override
    public boolean isNetworkingAvailable() {
        return CommonUtils.isNetworkingAvailable(ctx);
    }

    @Override
    public long getAppInstallationTimestamp() {
        return CommonUtils.getAppInstallationTimestamp(ctx);
    }

    /**
     * The Context parameter shadows the field, so this call uses the caller's context, not the one
     * stored at construction.
     */
    @Override
    public String getFmsId(final Context ctx) {
        return CommonUtils.getFmsId(ctx);
    }

    @Override
    public boolean headerOfLogfileContentIsValid(final String content) {
        return CommonUtils.headerOfLogfileContentIsValid(content);
    }
}
