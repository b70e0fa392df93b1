/*
 * Defines a callback that is told when a publish or unpublish run finishes.
 */
package com.zallador.apigateway.portalinteractions.publish;

public interface APIPackageRequesterListener {
	public void notifyComplete(String handle);
}
