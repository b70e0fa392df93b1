/*
 * Single-method contract turning a source of type S into a T.
 */
package com.zallador.apigateway.core.appmesh.k8s.client.convertors;

public interface K8AppMeshConvertor<S, T> {
	T convert(S source);
}
