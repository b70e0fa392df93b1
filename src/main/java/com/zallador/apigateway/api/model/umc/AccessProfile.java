/*
 * Holds one team of a tenant as a serializable model: an id, a name, a description, a bit set of
 * functional privileges, assigned group ids, a system flag and optional team administrators and
 * approvers. Jackson reads and writes it and leaves out any property whose value is null. The
 * privilege bits go out through BitSetSerializer and come in through BitSetDeSerializer, which
 * accepts only indices 0 to 63. String fields start as empty strings and the privilege set starts
 * empty, so they are written even when never set, while teamAdmin and teamApprovers stay absent
 * until assigned. A visitor reaches the record through accept.
 */
package com.zallador.apigateway.api.model.umc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.ValidatorType;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.annotation.Validator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents the Team model of a tenant
 * In API Gateway, Team of the tenant refers to the access profile
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "accessProfiles")
@ApiModel(value = "AccessProfile", description = "This model contains details about a Team in API Gateway")
public class AccessProfile implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity
{
     
    /**
     * Returns the same value as getId; the JsonIgnore keeps it from adding an extra entityId
     * property to the JSON.
     */
    @JsonIgnore
    public String getEntityId()
    {
        return id;
    }

    /**
     * Starts as an empty string rather than null, so it is still written under the NON_NULL rule;
     * the API docs mark it read-only.
     */
    @Id
    @ApiModelProperty(value = "AccessProfile ID", name = "id", readOnly = true)
    private String id = "";
    
    @ApiModelProperty(name = "name", value = "name of the accessprofile")
    @Validator(type = ValidatorType.SAFE_TEXT)
    private String name = "";
        
    @ApiModelProperty(name = "description", value = "description of the accessprofile")
    private String description = "";
    
    /**
     * Starts empty with room for 64 bits, the same width BitSetDeSerializer accepts; an incoming
     * array such as [0, 2] replaces it with a set holding bits 0 and 2.
     */
    @JsonSerialize(using = BitSetSerializer.class)
    @JsonDeserialize(using = BitSetDeSerializer.class)
    @ApiModelProperty(name = "privilege", value = "functional privileges assigned to the accessprofile")
    private BitSet privilege = new BitSet(64);
    
    /**
     * Starts as an empty list, so a new profile writes groupIds as an empty array instead of
     * omitting it.
     */
    @ApiModelProperty(name = "groupIds", value = "list of groupIds assigned to the accessprofile")
    private List<String> groupIds = new ArrayList<String>();
    
    /**
     * Hidden from the API documentation only; with no JsonIgnore it is still read and written as
     * JSON.
     */
    @ApiModelProperty(hidden = true)
    private boolean systemDefined = false;
    
    @ApiModelProperty(name = "teamAdmin", value = "List of users/groups configured as the administrator of the team. This is applicable only when the PG property 'enableTeamWork' is set as 'true'")
    private TeamAdmin teamAdmin;
    
    @ApiModelProperty(name = "teamApprovers", value = "List of users/groups configured as the approvers of the team. This is applicable only when the PG property 'enableTeamWork' is set as 'true'")
    private TeamApprovers teamApprovers;
    
    /**
     * A primitive that defaults to false, so it is always written, even when never set.
     */
    @ApiModelProperty(name = "includeTeamAdminsAsApprovers", value = "When the property is set to true, all the team administrators becomes approvers. The default value is false")
    private boolean includeTeamAdminsAsApprovers;
    
    /**
     * Double dispatch: hands this profile to the visitor's visit overload, and any exception the
     * visitor throws passes straight out.
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);

    }
    
    public boolean isIncludeTeamAdminsAsApprovers() {
        return includeTeamAdminsAsApprovers;
    }
    
    public void setIncludeTeamAdminsAsApprovers(boolean includeTeamAdminsAsApprovers) {
        this.includeTeamAdminsAsApprovers = includeTeamAdminsAsApprovers;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the privilege
     */
    public BitSet getPrivilege() {
        // Returns the held BitSet itself, not a copy, so bits a caller sets on it change this
        // profile.
        return privilege;
    }

    /**
     * @param privilege the privilege to set
     */
    public void setPrivilege(BitSet privilege) {
        // A null argument is ignored and the current set kept, so the field never becomes null;
        // setPrivilege(null) on a new profile leaves its empty 64-bit set in place.
        if (privilege != null) {
          this.privilege = privilege;
        }
    }

    /**
     * @return the groupIds
     */
    public List<String> getGroupIds() {
        return groupIds;
    }

    /**
     * @param groupIds the groupIds to set
     */
    public void setGroupIds(List<String> groupIds) {
        // Unlike setPrivilege this accepts null, after which groupIds is left out of the JSON.
        this.groupIds = groupIds;
    }

    /**
     * @return the systemDefined
     */
    public boolean isSystemDefined() {
        return systemDefined;
    }

    /**
     * @param systemDefined the systemDefined to set
     */
    public void setSystemDefined(boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    public void setTeamAdmin(TeamAdmin teamAdmin) {
      this.teamAdmin = teamAdmin;
    }
    
    public TeamAdmin getTeamAdmin() {
      return teamAdmin;
    }
    
    public TeamApprovers getTeamApprovers() {
      return teamApprovers;
    }

    public void setTeamApprovers(TeamApprovers teamApprovers) {
      this.teamApprovers = teamApprovers;
    }
    
    /**
     * Names the users and groups that administer a team; both lists are null until set and are
     * then omitted from the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TeamAdmin implements Serializable
    {
      @ApiModelProperty(name = "userIds", value = "List of userIds to be assigned as the team administrator.")
      private List<String> userIds;
      
      @ApiModelProperty(name = "groupIds", value = "List of groupIds to be assigned as the team administrator. All users in the group will become team administrator.")
      private List<String> groupIds;
      
      public List<String> getUserIds() {
        return userIds;
      }

      public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
      }

      public List<String> getGroupIds() {
        return groupIds;
      }

      public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
      }
    
    
      /**
       * Compares both lists with compareLists; a null argument gives false, while two admins whose
       * lists are all null compare equal.
       */
      public boolean equals(TeamAdmin obj)
      {
                
        if(obj == null){
              return false;
          }
        else{
              return compareLists(userIds,obj.userIds) && compareLists(groupIds, obj.groupIds);
          }
      }

      /**
       * Two lists match when both are null, or when neither is null, they have the same size and
       * every element of list2 occurs in list1, so order is ignored.
       */
      private boolean compareLists(List<String> list1, List<String> list2) {
        if (list1 == null) {
              return list2 == null;
          }
          if (list2 == null) {
              return false;
          }
          if (list1.size() != list2.size()) {
              return false;
          }
          // Duplicates count only through the size check: [a, a, b] against [a, b, b] has size 3
          // on both sides and the set {a, b} contains every element of the second list, so the
          // result is true.
          Set<String> set = new HashSet<String>(list1);
          return set.containsAll(list2);
      }
    }
  
    /**
     * Same shape as TeamAdmin, for a team's approvers, but with no equality method of its own.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TeamApprovers implements Serializable
    {
      @ApiModelProperty(name = "userIds", value = "List of userIds to be assigned as the team approvers.")
      private List<String> userIds;
      
      @ApiModelProperty(name = "groupIds", value = "List of groupIds to be assigned as the team approvers. All users in the group will become team approvers.")
      private List<String> groupIds;
      
      public List<String> getUserIds() {
        return userIds;
      }

      public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
      }

      public List<String> getGroupIds() {
        return groupIds;
      }

      public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
      }
      
    }
}
