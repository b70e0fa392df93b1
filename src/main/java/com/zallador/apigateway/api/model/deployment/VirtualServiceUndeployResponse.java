/*
 * Carries the outcome of undeploying a virtual service: its key, name, target name and the
 * endpoints it was bound to, plus the inherited status code and message. Callers fill it through
 * the setters or addBindingEndPoint, and inspect renders every field as an indented multi-line
 * text block. The endpoint list belongs to the object: the setter and the getter copy it, so
 * outside lists never share the internal one.
 */
package com.zallador.apigateway.api.model.deployment;

import java.util.ArrayList;
import java.util.List;

public class VirtualServiceUndeployResponse
    extends AbstractDeploymentResponse
{

    protected String key;
    protected String name;
    protected String targetName;
    protected List<String> bindingEndPoints = new ArrayList<String>();  


    @Override
    public String inspect() {
        // Endpoints are printed one per line under the "...endpoints:" header, so endpoints "a"
        // and "b" give the lines "......a" and "......b"; with none, statusCode follows the header
        // directly.
        StringBuilder buff = new StringBuilder("VirtualServiceUndeployResponse:");
        buff
            .append(NL).append("...serviceKey(").append(key).append(")")
            .append(NL).append("...serviceName(").append(name).append(")")
            .append(NL).append("...targetName(").append(targetName).append(")")
            .append(NL).append("...endpoints:")
            ;
        for(String next : bindingEndPoints)
        {
            buff.append(NL).append("......").append(next);
        }
        buff
            .append(NL).append("...statusCode(").append(getStatusCode()).append(")")
            .append(NL).append("...statusMsg(").append(getStatusMessage()).append(")")
            ;
        return buff.toString();
    }
    public String getKey() {
        return key;
    }


    public void setKey(String inKey) {
        this.key = inKey;
    }


    public String getName() {
        return name;
    }


    public void setName(String inName) {
        this.name = inName;
    }
    
    public String getTargetName() {
        return targetName;
    }
    public void setTargetName(String inName) {
        this.targetName = inName;
    }


    /**
     * Returns a fresh copy, which is empty when the field is null, so callers may change the
     * result without affecting this response.
     */
    public List<String> getBindingEndPoints() {
        List<String> returnList = new ArrayList<String>();
        if(bindingEndPoints != null) {
            returnList.addAll(bindingEndPoints);
        }
        return returnList;
    }


    /**
     * Creates the list if the field is null, then appends; duplicates and null entries are
     * accepted as given.
     */
    public void addBindingEndPoint(String inEndpoint) {
        if(this.bindingEndPoints == null) {
            this.bindingEndPoints = new ArrayList<String>();
        }
        this.bindingEndPoints.add(inEndpoint);
    }


    /**
     * Replaces rather than merges: a null or empty argument leaves an empty list, and otherwise
     * the argument's elements are copied in.
     */
    public void setBindingEndPoints(List<String> inList) {
        this.bindingEndPoints = new ArrayList<String>();
        if((inList != null) && (!inList.isEmpty())) {
            this.bindingEndPoints.addAll(inList);
        }
    }
}
