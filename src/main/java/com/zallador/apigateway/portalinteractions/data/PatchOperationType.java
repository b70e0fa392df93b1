/*
 * Operation names for patch requests; only replace.
 */
package com.zallador.apigateway.portalinteractions.data;

public enum PatchOperationType {
	replace;
}
