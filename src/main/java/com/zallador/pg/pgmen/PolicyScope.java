package com.zallador.pg.pgmen;

/**
 * Level at which the policy engine accumulates the metrics of a policy.
 */
public enum PolicyScope {
    Service, CollectionKey, Subscription_Quota
}
