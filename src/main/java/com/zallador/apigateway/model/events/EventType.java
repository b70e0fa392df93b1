/*
 * Portal event kinds covering access tokens, subscriptions and application updates.
 */
package com.zallador.apigateway.model.events;

public enum EventType {
    REQUEST_ACCESS_TOKEN, RENEW_ACCESS_TOKEN, REVOKE_ACCESS_TOKEN, REQUEST_SUBSCRIPTION, REVOKE_SUBSCRIPTION, APPLICATION_UPDATE
}
