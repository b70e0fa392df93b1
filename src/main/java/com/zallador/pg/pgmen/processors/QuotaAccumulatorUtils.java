package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.packages.IQuotaAccumulatorManager;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.regex.Pattern;

/**
 * Helpers for the stored quota accumulators of subscriptions.
 */
public final class QuotaAccumulatorUtils {

    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private QuotaAccumulatorUtils() {
    }

    public static IQuotaAccumulatorManager getQuotaAccumulatorManager() {
        return (IQuotaAccumulatorManager) BeanConfigUtil.getInstance().getBean(IQuotaAccumulatorManager.BEAN_NAME);
    }

    /**
     * The key without the policy action ids (UUIDs) in it, so that a stored quota outlives a
     * change of the plan's policy actions.
     */
    public static String removePolicyActionIdFromKey(String key) {
        if (key == null) {
            return null;
        }
        return UUID.matcher(key).replaceAll("");
    }
}
