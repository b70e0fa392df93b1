/*
 * Carries a mutable collection of API ids to associate. It starts as an empty HashSet, and the
 * setter replaces it by reference, possibly with null.
 */
package com.zallador.apigateway.api.model.application.identifier;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

public class ApplicationWrapper implements Serializable {
    private Collection<String> newApisForAssociation = new HashSet<String>();
    public Collection<String> getNewApisForAssociation() {
        return newApisForAssociation;
    }
    public void setNewApisForAssociation(Collection<String> newApisForAssociation) {
        this.newApisForAssociation = newApisForAssociation;
    }
}
