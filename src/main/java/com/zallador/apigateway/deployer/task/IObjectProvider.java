/*
 * Callback that looks an asset up by id; deleteObject treats null as not found.
 */
package com.zallador.apigateway.deployer.task;

interface IObjectProvider<T> {
	T provide(String id) throws Exception;
}
