/*
 * A Policy that also carries a list of StageEnforcements, read and written as JSON where unknown
 * properties are skipped and null fields are left out.
 */
package com.zallador.apigateway.api.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties (ignoreUnknown=true)
@Document (indexName="gateway_{0}", typeName="uipolicy")
public class FacadePolicy extends Policy implements Serializable{
	
  private static final long serialVersionUID = 1581604584906756937L;

  public static final String UI_POLICY_ID = "uiPolicy";
  
  private List<StageEnforcements> stageEnforcements = null;
  
  public FacadePolicy(){
    super();
  }
  
  // The first read with no list stores a new empty one, so callers can add to the returned list
  // directly; a null passed to the setter is replaced the same way on the next read.
  public List<StageEnforcements> getStageEnforcements() {
    
    if(stageEnforcements == null) {

      stageEnforcements = new ArrayList<>();
    }
    
    return stageEnforcements;
  }
  
  public void setStageEnforcements(List<StageEnforcements> stageEnforcements) {
    this.stageEnforcements = stageEnforcements;
  }

  
}
