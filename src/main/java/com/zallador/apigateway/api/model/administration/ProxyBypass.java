/*
 * Holds the proxy-bypass address list as a gateway entity whose id is always the constant
 * proxyBypass, so every instance carries the same id. Jackson leaves null fields out of the JSON,
 * and the caller field is never written to it. The list accessors copy on both get and set, so no
 * caller shares the internal list, while null passes through unchanged. accept hands the object to
 * a ModelVisitor.
 */
package com.zallador.apigateway.api.model.administration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

@Document(indexName = "gateway_{0}", typeName = "proxyBypass")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProxyBypass implements GatewayEntity, ModelAcceptVisitor<ModelVisitor> 
{
	public static final String PROXY_BYPASS_ID ="proxyBypass";
	
    @ApiModelProperty("proxyBypass constance Fixed unique identifier value is proxyBypass")
    //fix id value is proxyBypass
    @Id
    private String entityId = PROXY_BYPASS_ID;
    
    @ApiModelProperty(value = "The host name or IP address of the server. In the Addresses field, type the fully qualified host and domain name of each server to which you want the Integration Server to issue requests directly. Type the host name and the domain name exactly as they appear in the URLs the server uses. To enter multiple names, separate each with commas.\n"
			+ "You can use the asterisk (*) to identify several servers with similar names. The asterisk matches any number of characters. For example, if you want to bypass requests made to localhost, www.yahoo.com, home.microsoft.com, and all hosts whose names begin with NYC, you would type:\n"
			+ "localhost,www.yahoo.com,home.microsoft.com, NYC*.*", required = true)
    private List<String> proxyBypassAddresses = new ArrayList<>();
	
    @ApiModelProperty(hidden = true)
    @JsonIgnore
	private String caller = "";
    
    
	/**
	 * caller name
	 */
	public String getCaller() {
		return caller;
	}
	public void setCaller(String caller) {
		this.caller = caller;
	}
	
	
    
	@Override
    public void accept(ModelVisitor v) throws Exception
    {
        // This is double dispatch: because this has the static type ProxyBypass, the visitor's
        // overload for ProxyBypass is the one called.
        v.visit(this);
    }

	@Override
	public String getEntityId() {
		return this.entityId;
	}

	public void setEntityId(String entityId) {
		// The argument is ignored and the id is reset to PROXY_BYPASS_ID, so setting any other id
		// still leaves proxyBypass.
		this.entityId = PROXY_BYPASS_ID;
	}

	public List<String> getProxyBypassAddresses() {
		// Returns a new copy, so the caller's edits do not change this entity. A list set to null
		// comes back as null.
		if(this.proxyBypassAddresses != null) {
			return new ArrayList<>(this.proxyBypassAddresses);
		}else {
			return null;
		}
		
	}

	public void setProxyBypassAddresses(List<String> proxyBypassAddresses) {
		if(proxyBypassAddresses != null) {
			// Copies the input, so later changes to the caller's list are not seen here. Null sets
			// the field to null rather than to an empty list.
			this.proxyBypassAddresses = new  ArrayList<>(proxyBypassAddresses);
		}else {
			this.proxyBypassAddresses = null;
		}

	}
	
}
