package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Api response json model class.
 */

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class APIResponse implements Serializable {

    /**
     * serial version id.
     */
    private static final long serialVersionUID = 8221646269163225374L;

	/**
	 * Api Id.
	 */
	private String apiId;
	
	/**
	 * Gateway api.
	 */
	private GatewayAPI api;
	
	/**
	 * response status.
	 */
	private ResponseStatus responseStatus;
	
	/**
	 * error reason.
	 */
	private String errorReason;
    /**
     * Gateway end points.
     */
    private String[] gatewayEndPoints;

    /**
     * Unlike the endpoint arrays, this list is stored and returned without copying.
     */
    private List<APIResponseGatewayEndpoint> gatewayEndPointList;

    /**
     * Gateway end points of micro gateway.
     */
    private String[] microgatewayEndPoints;

    /** The versions of an api */
    @ApiModelProperty(hidden = true, readOnly = true)
    private Version[] versions;

    /**
     * The reason for exception.
     */
    private Object reason;
	/**
	 * pubSOAPFlavor. Pub SOAP Flavor
	 */
	private String pubSOAPFlavor;

    /**
     * To reduce absolute api props from api response model.
     */
    private boolean restrictViewAsset = false;

    /**
     * Root File Location. Path of the root of an API definition in an archive file.
     */
    private String rootFileLocation;
    
    /**
     * To hold API Teams.
     */
    private List<Team> teams = null;
	
	/**
	 * List of objects of each type of additional json
	 * model defined for Gateway entity data saved.
	 */
	private Object portalGatewayDataEntries;
	
    /**
     * get the root API file location.
     * 
     * @return rootFileLocation
     */
	
	public String getRootFileLocation() {
		return rootFileLocation;
	}
	
    /**
     * set the root file location.
     * 
     * @param rootFileLocation
     *            file path
     */

	public void setRootFileLocation(String rootFileLocation) {
		this.rootFileLocation = rootFileLocation;
	}
	
    /**
     * Creates version array to hold the versions.
     *
     * @param size
     *            of the array
     */
    public void createVersionArray(int size) {
        // Must run before addVersion; every slot starts as null until filled.
        this.versions = new Version[size];
    }

    /**
     * Add the versions to an array.
     *
     * @param versionNumber
     *            version number if an API
     * @param apiId
     *            api id of a version of an API
     * @param index
     *            to which element of an array the version should be placed
     */
    public void addVersion(String versionNumber, String apiId, int index) {
        Version versionObj = new Version(versionNumber, apiId);
        // The index must be below the size given to createVersionArray, else
        // ArrayIndexOutOfBoundsException; with no array yet, NullPointerException.
        versions[index] = versionObj;
    }

    /**
     * The versions of an api.
     *
     * @return version details
     */
    public Version[] getVersions() {
        if (versions == null) {
            return null;
        }
        // The copy is shallow: the array is new but the Version objects are shared.
        return versions.clone();
    }

    /**
     * The setter for version property.
     *
     * @param versions - version details
     */
    public void setVersions(Version[] versions) {
        // Copies the array so later changes by the caller don't reach this response.
        this.versions = versions == null ? null : versions.clone();
    }

    /**
     * gets the restrictViewAsset value.
     *
     * @return boolean value
     */
    public boolean isRestrictViewAsset() {
        // false is the default value, so under NON_DEFAULT it is left out of the JSON.
        return this.restrictViewAsset;
    }

    /**
     * sets the restrictViewAsset value.
     *
     * @param res boolean value
     */
    public void setRestrictViewAsset(boolean res) {
        this.restrictViewAsset = res;
    }

    /**
	 * Response Status.
	 */
	public enum ResponseStatus {
		SUCCESS,
		ERROR,
		NOT_FOUND,
		BAD_REQUEST,
		PARTIAL_SUCCESS,
	}

    /**
     * Gets the value of Api Id.
     *
     * @return the api id
     */
	public String getApiId() {
		return apiId;
	}

    /**
     * Sets the value to Api Id field.
     *
     * @param apiId the api id
     */
	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

    /**
     * Gets the response status.
     *
     * @return the response status
     */
	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

    /**
     * Sets the value to response status field.
     *
     * @param responseStatus the response status
     */
	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

    /**
     * Gets the error reason.
     *
     * @return the error reason
     */
	public String getErrorReason() {
		return errorReason;
	}

    /**
     * Sets the value to the error reason field.
     *
     * @param errorReason the error reason
     */
	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

    /**
     * Gets the value of the Gateway api field.
     *
     * @return the Gateway api
     */
	public GatewayAPI getApi() {
		return api;
	}

    /**
     * Sets the value to the Gateway api field.
     *
     * @param api the Gateway api
     */
	public void setApi(GatewayAPI api) {
		this.api = api;
	}
	
	public void setGatewayEndPoints(String[] gatewayEndPoints) {
        // Defensive copy on the way in; the getter copies again on the way out.
        this.gatewayEndPoints = gatewayEndPoints == null ? null : gatewayEndPoints.clone();
    }

    public String[] getGatewayEndPoints() {
        if (this.gatewayEndPoints != null) {
            return this.gatewayEndPoints.clone();
        }
        return null;
    }

    public List<APIResponseGatewayEndpoint> getGatewayEndPointList() {
        return gatewayEndPointList;
    }

    public void setGatewayEndPointList(List<APIResponseGatewayEndpoint> gatewayEndPointList) {
        this.gatewayEndPointList = gatewayEndPointList;
    }

    /**
     * Despite the parameter name, this sets the microgateway endpoints.
     */
    public void setMicrogatewayEndPoints(String[] gatewayEndPoints) {
        this.microgatewayEndPoints = gatewayEndPoints == null ? null : gatewayEndPoints.clone();
    }

    public String[] getMicrogatewayEndPoints() {
        if (this.microgatewayEndPoints != null) {
            return this.microgatewayEndPoints.clone();
        }
        return null;
    }

	/**
	 * To get portal-gateway data Json model.
	 * 
	 * @return the additional props json models
	 */
	public  Object getPortalGatewayDataEntries() {
		return this.portalGatewayDataEntries;
	}

	/**
	 * To set portal-gateway data Json model.
	 * 
	 * @param portalGatewayDataEntries
	 *            the GatewayEntity list
	 */
	public void setPortalGatewayDataEntries(Object portalGatewayDataEntries) {
		this.portalGatewayDataEntries = portalGatewayDataEntries;
	}

    /**
     * Get the reason
     *
     * @return error reason
     */
    public Object getReason() {
        return reason;
    }

    /**
     * Set the reason
     *
     * @param reasons
     *            error reason
     */
    public void setReason(Object reasons) {
        this.reason = reasons;
    }
    
    /**
     * Sorts the responses by api name, then by system version.
     * 
     * @param apiResponses
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void sortResponses(List<APIResponse> apiResponses)
    {
        // Sorts in place by API name, then by system version ascending. A null api, api name or
        // system version throws NullPointerException.
        apiResponses.sort(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                String apiName1 = ((APIResponse) o1).getApi().getApiName();
                String apiName2 = ((APIResponse) o2).getApi().getApiName();
                int apiNameCompare = apiName1.compareTo(apiName2);
                if (apiNameCompare != 0)
                    return apiNameCompare;
                else
                {
                    Integer systemVersion1 = ((APIResponse) o1).getApi().getSystemVersion();
                    Integer systemVersion2 = ((APIResponse) o2).getApi().getSystemVersion();
                    // Integer comparison, so version 10 sorts after 9 and not between 1 and 2.
                    return systemVersion1.compareTo(systemVersion2);
                }
            }
        });
    }

	/**
	 * Gets the value of pubSOAPFlavor.
	 * 
	 * @return pubSOAPFlavor the pub SOAP flavor
	 */
    public String getPubSOAPFlavor() {
        return pubSOAPFlavor;
    }

	/**
	 * Sets the value to the pubSOAPFlavor field.
	 * 
	 * @param pubSOAPFlavor
	 *            the pub SOAP flavor to set
	 */
	public void setPubSOAPFlavor(String pubSOAPFlavor) {
		this.pubSOAPFlavor = pubSOAPFlavor;
	}
	
    /**
     * Null unless set; teams start as null and are then left out of the JSON.
     */
    public List<Team> getTeams() {
		return teams;
	}

	public void setTeams(List<Team> teams) {
		this.teams = teams;
	}

}
