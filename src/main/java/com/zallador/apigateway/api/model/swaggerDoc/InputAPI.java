/*
 * Request body for creating an API in one of three ways the field annotations name: importing a
 * URL, importing a protected URL with authorization and a root file name, or from a full API
 * definition. apiName and type are marked required in the Swagger model, and the other fields
 * start null. Values are read through getters; teams is the only field with a setter.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.Team;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.models.auth.AuthorizationValue;

import java.util.ArrayList;
import java.util.List;

public class InputAPI {
        
    @ApiModelProperty("Required when creating an API by importing URL")
    private String url = null;
    @ApiModelProperty("Required when creating an API by importing protected URL")
    private AuthorizationValue authorizationValue=null;
    @ApiModelProperty("Required when creating an API from scratch")
    private API apiDefinition=null;
    @ApiModelProperty(required = true)
    private String apiName=null;
    private String apiVersion=null;
    private String apiDescription=null;
    private String maturityState=null;
    @ApiModelProperty(required = true)
    private String type=null;
    @ApiModelProperty("Required when creating an API by importing protected URL")
    private String rootFileName = null;
    
    @ApiModelProperty("Contains teams to which the API must be assigned.")
    private List<Team> teams = new ArrayList<>();
    public String getRootFileName() {
		return rootFileName;
	}

    
    public String getUrl() {
    	return   url ;
    }

    public AuthorizationValue getAuthorizationValue() {
    	return authorizationValue ;
    }

    public API getApiDefinition() {
    	return  apiDefinition ;
    }
    
    public String getApiName() {
    	return  apiName ;
    }
    public String getApiVersion() {
    	return  apiVersion ;
    }
    public String getApiDescription() {
    	return  apiDescription ;
    }
    public String getMaturityState() {
    	return  maturityState ;
    }
    public String getType() {
    	return  type ;
    }
    public List<Team> getTeams() {
      return teams;
    }

    public void setTeams(List<Team> teams) {
      this.teams = teams;
    } 

}
