/*
 * Contract for listing assets by identity-provider alias and search string.
 */
package com.zallador.apigateway.core.search.impl;

import java.util.Collection;

public interface IISAssetsSearch<T> {

    public Collection<T> listIsAssets(final String idpAlias, final String searchString);

}
