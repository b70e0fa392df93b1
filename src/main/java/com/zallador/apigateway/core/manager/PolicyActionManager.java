/*
 * Policy manager that deletes a batch of ids one by one, treating each id as a policy action.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.pg.api.IBaseManager;

import java.util.List;

public class PolicyActionManager extends PolicyManager implements IBaseManager {
    public static final String BEAN_NAME = "policyActionManager";

    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        for (String id : ids) {
            deletePolicyAction(id);
        }
    }
}
