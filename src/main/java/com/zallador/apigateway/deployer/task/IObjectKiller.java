/*
 * Callback that deletes an asset given its id; it may throw.
 */
package com.zallador.apigateway.deployer.task;

interface IObjectKiller {
	void kill(String id) throws Exception;
}
