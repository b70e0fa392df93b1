/*
 * Stores two lists of strings under one ID, one for deny entries and one for alert entries.
 * Neither getter returns null; each substitutes an empty list when its list is unset.
 */
package com.zallador.apigateway.api.model.policy;

import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Document(indexName = "gateway_{0}", typeName = "egpolicyindexlists")
public class EGPolicyIndexRepo implements Serializable {

    private static final long serialVersionUID = 9006772778038871060L;

    @Id
    private String id;

    private List<String> egPolicyDENYList;
    private List<String> egPolicyALERTList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getEGPolicyDENYList() {
        // The empty list returned when unset is not kept, so adding to it has no effect on this
        // object; use the setter instead.
        if (egPolicyDENYList != null)
            return egPolicyDENYList;
        else
            return new ArrayList<>();
    }

    public void setEGPolicyDENYList(List<String> egPolicyDENYList) {
        this.egPolicyDENYList = egPolicyDENYList;
    }

    public List<String> getEGPolicyALERTList() {
        // Same rule as the deny list.
        if (egPolicyALERTList != null)
            return egPolicyALERTList;
        else
            return new ArrayList<>();
    }

    public void setEGPolicyALERTList(List<String> egPolicyALERTList) {
        this.egPolicyALERTList = egPolicyALERTList;
    }

}
