/*
 * Models one registered microgateway as a JSON and Swagger document keyed by id, holding its host,
 * ports, pool, assets and a millisecond timestamp. The host and port getters turn null into an
 * empty string, and equals and hashCode rely on that, so two instances match when host, HTTP port
 * and HTTPS port match, whatever their id or other fields. The endpoint and base-URL methods use
 * accessUrl when it is non-empty. Otherwise they build the address from host plus the first usable
 * port, trying HTTP before HTTPS. setTimeStamp() records the current time, and isInactive measures
 * elapsed time against it.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Null fields are left out of serialized JSON, and unknown properties in incoming JSON are ignored
 * rather than causing a failure.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName = "gateway_{0}", typeName = "microGatewayRegistrationInfo")
@ApiModel(value = "MicroGatewayRegistrationInfo", description = "This model contains the Micro Gateway registration details")
public class MicroGatewayRegistrationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @ApiModelProperty(name = "id", value = "A unique ID for the MicroGatewayRegistrationInfo", readOnly = true)
    private String id;

    private String host;
    private String httpPort;
    private String httpsPort;
    private String description;
    private String version;
    private String registrationDate;
    private String microGatewayPoolName;
    private String microGatewayPoolDescription;
    /**
     * Jackson writes assets out but ignores any value supplied for it in input JSON.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private MicroGatewayAssets assets = null;
    private int noOfAPIs;
    private String microGatewayAssetsHashVal = null;
    private String microGatewayBasepath; // The basepath for the MGW
    private String accessErrorMessage;
    private String accessUrl;
    private long timeStamp;
    
    private static final int INACTIVITY_LIMIT_MIN = 3; // limit in minutes

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHost() {
        // Returns an empty string for null; equals, hashCode and getActivePort depend on this so
        // they never see null.
        return host != null ? host : "";
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHttpPort() {
        return httpPort != null ? httpPort : "";
    }

    public void setHttpPort(String httpPort) {
        this.httpPort = httpPort;
    }

    public String getHttpsPort() {
        return httpsPort != null ? httpsPort : "";
    }

    public void setHttpsPort(String httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getMicroGatewayPoolName() {
        return microGatewayPoolName;
    }

    public String getMicroGatewayAssetsHashVal() {
        return microGatewayAssetsHashVal;
    }

    public void setMicroGatewayAssetsHashVal(String microGatewayAssetsHashVal) {
        this.microGatewayAssetsHashVal = microGatewayAssetsHashVal;
    }
    
    public void setMicroGatewayPoolName(String microGatewayPoolName) {
        this.microGatewayPoolName = microGatewayPoolName;
    }

    public String getMicroGatewayPoolDescription() {
        return microGatewayPoolDescription;
    }
    
    public void setMicroGatewayPoolDescription(String microGatewayPoolDescription) {
        this.microGatewayPoolDescription = microGatewayPoolDescription;
    }
    
    public int getNoOfAPIs() {
        return noOfAPIs;
    }
    
    public void setNoOfAPIs(int noOfAPIs) {
        this.noOfAPIs = noOfAPIs;
    }

    public MicroGatewayAssets getAssets() {
        return assets;
    }
    
    public void setAssets(MicroGatewayAssets assets) {
        this.assets = assets;
    }

    /**
     * @return the microGatewayBasepath
     */
    public String getMicroGatewayBasepath() {
        return microGatewayBasepath;
    }

    /**
     * @param basepath
     *            the microGatewayBasepath to set
     */
    public void setMicroGatewayBasepath(String basepath) {
        this.microGatewayBasepath = basepath;
    }

    public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	/**
	 * Marks the registration as seen now, in epoch milliseconds; isInactive measures from this
	 * value.
	 */
	public void setTimeStamp() {
		setTimeStamp(System.currentTimeMillis());
	}

	/**
     * @return the accessErrorMessage
     */
    public String getAccessErrorMessage() {
        return accessErrorMessage;
    }

    /**
     * @param accessErrorMessage
     *            the accessErrorMessage to set
     */
    public void setAccessErrorMessage(String accessErrorMessage) {
        this.accessErrorMessage = accessErrorMessage;
    }

    /**
     * @return the accessUrl
     */
    public String getAccessUrl() {
        return accessUrl;
    }

    /**
     * @param accessUrl
     *            the accessUrl to set
     */
    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }
    
    /**
     * Integer division drops partial seconds. With timeStamp 190,500 ms in the past, diff/1000 is
     * 190, which is above 180, so the gateway is inactive; at 180,999 ms it is 180 and still
     * active. A timeStamp that was never set stays 0, so the instance reports inactive.
     */
    public boolean isInactive() {
    	long diff = System.currentTimeMillis() - timeStamp;
    	return diff / 1000 > INACTIVITY_LIMIT_MIN * 60;
    }

    /**
     * Collects one URL for each asset API whose id equals apiid. The list comes back empty when
     * assets, its API array or a matching API is missing, or when there is neither an access URL
     * nor a non-zero parsable port.
     */
    public List<String> getMicroGatewayEndpoints(String apiid) {

        List<String> microGatewayEndpoints = new ArrayList<>();
        if (assets != null) {
        	Apis apis[] = assets.getApis();
        	if (apis != null) {
	            for (Apis api: apis) {
	                if (api.getId().equals(apiid)) {
	                    if(this.accessUrl != null && !this.accessUrl.isEmpty()) {
	                        microGatewayEndpoints.add(establishAlternateAccessUrl(api));
	                    } else if (getPort(httpPort) != 0) {
	                        microGatewayEndpoints.add(getUrl("http", httpPort, api));
	                    } else if (getPort(httpsPort) != 0) {
	                        microGatewayEndpoints.add(getUrl("https", httpsPort, api));
	                    }
	                }
	            }
	        }
        }
        return microGatewayEndpoints;
    }

    private String establishAlternateAccessUrl(final Apis api) {
        return accessUrl + microGatewayBasepath + "/" + api.getApiName();
    }
        
    private String getUrl(String transport, final String port, final Apis api) {
    	return assembleURL(transport, port) + microGatewayBasepath + "/" + api.getApiName();
    }
    
    /**
     * Returns 0 for null, empty or non-numeric input, so callers treat all of these the same as
     * having no port.
     */
    private int getPort(String portString){
        int port = 0;
        if (portString != null && ! portString.isEmpty()) {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException ex) {
                // Ignore
            }
        }
        return port;
    }

    public String getActiveMicrogatewayBaseURL() {
    	String baseURL;
        if(this.accessUrl != null && !this.accessUrl.isEmpty()) {
        	baseURL = this.accessUrl;
        } else {
        	// Unlike getPort, the string is not parsed here, so any non-empty value other than "0"
        	// selects http.
        	String transport = (!getHttpPort().isEmpty() && !getHttpPort().equals("0")? "http" : "https");
        	String port = getActivePort();
        	baseURL = assembleURL(transport, port);
        }
        
        return baseURL;
    }
    
    private String assembleURL(final String transport, final String port) {
    	return transport + "://" + host + ":" + port;
    }

    /**
     * Falls back to the HTTPS port when the HTTP port is empty or "0"; the result may itself be
     * empty.
     */
    private String getActivePort() {

    	String port = getHttpPort();
    	if (port.isEmpty() || port.equals("0")) {
    		port = getHttpsPort();
    	}
    	return port;
    }
    
    /**
     * Identity is host plus both ports, with null treated as empty; id, version, pool and
     * timestamp are not compared.
     */
    @Override
    public boolean equals(Object obj) {
    	if (obj instanceof MicroGatewayRegistrationInfo) {
    		MicroGatewayRegistrationInfo info = (MicroGatewayRegistrationInfo) obj;
    		return (getHost().equals(info.getHost()) && getHttpPort().equals(info.getHttpPort()) && getHttpsPort().equals(info.getHttpsPort()));
    	}
    	return false;
    }

    @Override
    public int hashCode() {
    	// Built from the same three null-safe values as equals, so equal instances always share a
    	// hash code.
    	String h = getHost() + getHttpPort() + getHttpsPort();
    	return h.hashCode();
    }
    
    @Override
	public String toString() {
		// Prints the raw fields, so unset values appear as null rather than as the empty strings
		// the getters return.
		return "MicroGatewayAssets [host = " + this.host + ", httpPort = " + this.httpPort + ", httpsPort = " + this.httpsPort + ", microGatewayPoolName = " +
				this.microGatewayPoolName + ", accessUrl = " + this.accessUrl + ", timeStamp = " + this.timeStamp + 
				", version = " +this.version + "]";
	}

}
