/*
 * Creates, updates and deletes packages from an ISPackages model; the second delete takes a single
 * string instead.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.administration.ISPackages;

public interface ISPackageManager {
    String BEAN_NAME = "ISPackageManager";


	void create(ISPackages isPackages) throws Exception;
    void update(ISPackages isPackages) throws Exception;
    void delete(ISPackages alias) throws Exception;
	void delete(String s) throws Exception;
}
