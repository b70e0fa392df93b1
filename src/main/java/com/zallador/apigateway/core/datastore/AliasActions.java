/*
 * Wraps a single alias action in the actions-list body shape used for Elasticsearch alias updates.
 */
package com.zallador.apigateway.core.datastore;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AliasActions {

    private List<Map<String, AliasAction>> actions;

    public List<Map<String, AliasAction>> getActions() {

        return actions;
    }

    public void setActions(List<Map<String, AliasAction>> actions) {

        this.actions = actions;
    }

    public static AliasActions getAdd(AliasAction alias) {

        return getAliasActions(alias, "add");
    }

    public static AliasActions getRemove(AliasAction alias) {

        return getAliasActions(alias, "remove");
    }

    private static AliasActions getAliasActions(AliasAction alias, String actionName) {

        AliasActions aliasActions = new AliasActions();
        // For getAdd(a), the result holds one list containing one map {"add": a}; both collections
        // are immutable, so callers cannot append more actions.
        aliasActions.setActions(Collections.singletonList(Collections.singletonMap(actionName, alias)));
        return aliasActions;
    }
}
