/*
 * Describes an API Portal community that APIs may be published to, with a status that starts at
 * NEW. Equality and hashing use the id, while ordering uses the name. A hash set and a sorted set
 * built from the same communities can therefore hold different members.
 */
package com.zallador.apigateway.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@ApiModel(value = "PortalCommunities",
        description = "This defines the API Portal communities configuration in the API Gateway.")
public class PortalCommunities implements Comparable<PortalCommunities>, Serializable {

    public enum CommunityStatus {
        NEW, PUBLISHED, PUBLISHED_PACKAGE, OBSELETE
    }

    @ApiModelProperty(name = "id", value = "ID of API Portal community.")
    private String id;

    @ApiModelProperty(name = "name", value = "API Portal community name.")
    private String name;

    @ApiModelProperty(name = "description", value = "Description of API Portal community.")
    private String description;

    @ApiModelProperty(name = "status", value = "Staus of the API Portal community.")
    private CommunityStatus status = CommunityStatus.NEW;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CommunityStatus getStatus() {
        return status;
    }

    public void setStatus(CommunityStatus status) {
        this.status = status;
    }

    /**
     * Compares ids only; name, description and status play no part.
     */
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        } else if(!(obj instanceof PortalCommunities)) {
            return false;
        } else {
            PortalCommunities other = (PortalCommunities)obj;
            return this.getId().equals(other.getId());
        }
    }
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * Orders by name ignoring case. In the TreeSet used by PortalGatewayData, "Public" with id 1
     * and "public" with id 2 compare as 0, so only the first one added is kept.
     */
    @Override
    public int compareTo(PortalCommunities arg0) {
        return this.name.compareToIgnoreCase(arg0.name);
    }

}
