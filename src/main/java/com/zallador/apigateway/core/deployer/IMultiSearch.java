/*
 * Declares the callback that lists every asset of one type.
 */
package com.zallador.apigateway.core.deployer;

import java.util.Collection;

interface IMultiSearch<T> {
    public Collection<? extends T> findAssetsOfType() throws Exception;
}
