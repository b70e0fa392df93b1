/*
 * Creates, updates and deletes URL alias settings; deletion takes either the settings object or an
 * alias and package name.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;

public interface ISURLAliasesManager {
    String BEAN_NAME = "ISURLAliasesManager";

    void create(URLAliasSettings urlAliasesSettings) throws Exception;

    void update(URLAliasSettings urlAliasesSettings) throws Exception;

    void delete(URLAliasSettings urlAliasesSettings) throws Exception;

    void delete(String alias, String packageName) throws Exception;

}
