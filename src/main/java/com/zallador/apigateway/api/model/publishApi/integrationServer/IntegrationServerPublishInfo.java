/*
 * Carries the settings for publishing an API to one integration server: the target server, the
 * package and folder, and a set of boolean and string options for how the API is imported. It is a
 * plain bean that callers read and write through its accessors. Jackson leaves apiName and
 * packageAndFolders out of the JSON while they are null. Its fields are package-private, so
 * IntegrationServerPublishResponse reads the id and name directly when it builds a response. The
 * publish status starts at NEW and uses the status enum nested in ServiceRegistryPublishInfo.
 */
package com.zallador.apigateway.api.model.publishApi.integrationServer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

public class IntegrationServerPublishInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty(name="integrationServerId", value = "Uddi key of the integration server created in API Gateway. This field is required.")
	String integrationServerId;

	@ApiModelProperty(name="packageName", value = "Name of the package in the integration server in which the API to be published. This field is required.")
	String packageName;

	@ApiModelProperty(name = "folderName", value = "Name of the folder under the package (mentioned on 'packageName' property) in which the API to be published. This field is required.")
	String folderName;

	/**
	 * Left out of serialized JSON while null, so an object whose apiName was never set produces no
	 * apiName key.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	String apiName;

	/**
	 * These booleans default to false, so any option a request leaves out is off.
	 */
	boolean updateNativeEndpointsOfAPI;

	boolean importSwaggerBasedOnTags;

	boolean skipCustomScalarTypes;

	boolean enableMTOM;

    boolean enforceWSICompliance;

	boolean validateSchemaWithXerces;

    /**
     * Free-form string kept as given; nothing in this class checks its value.
     */
    String contentModelComplianceForWSDL;

    /**
     * Omitted from JSON while null. The getter returns the stored list itself, so a caller that
     * changes the returned list changes this object.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<PackageFolderPair>  packageAndFolders;

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public boolean isImportSwaggerBasedOnTags() {
		return importSwaggerBasedOnTags;
	}

	public void setImportSwaggerBasedOnTags(boolean importSwaggerBasedOnTags) {
		this.importSwaggerBasedOnTags = importSwaggerBasedOnTags;
	}

	public boolean isSkipCustomScalarTypes() {
		return skipCustomScalarTypes;
	}

	public void setSkipCustomScalarTypes(boolean skipCustomScalarTypes) {
		this.skipCustomScalarTypes = skipCustomScalarTypes;
	}

	public boolean isEnableMTOM() {
		return enableMTOM;
	}

	public void setEnableMTOM(boolean enableMTOM) {
		this.enableMTOM = enableMTOM;
	}

	public boolean isEnforceWSICompliance() {
		return enforceWSICompliance;
	}

	public void setEnforceWSICompliance(boolean enforceWSICompliance) {
		this.enforceWSICompliance = enforceWSICompliance;
	}

	public boolean isValidateSchemaWithXerces() {
		return validateSchemaWithXerces;
	}

	public void setValidateSchemaWithXerces(boolean validateSchemaWithXerces) {
		this.validateSchemaWithXerces = validateSchemaWithXerces;
	}

	public String getContentModelComplianceForWSDL() {
		return contentModelComplianceForWSDL;
	}

	public void setContentModelComplianceForWSDL(String contentModelComplianceForWSDL) {
		this.contentModelComplianceForWSDL = contentModelComplianceForWSDL;
	}

	public boolean isUpdateNativeEndpointsOfAPI() {
		return updateNativeEndpointsOfAPI;
	}

	public void setUpdateNativeEndpointsOfAPI(boolean updateNativeEndpointsOfAPI) {
		this.updateNativeEndpointsOfAPI = updateNativeEndpointsOfAPI;
	}

	public List<PackageFolderPair> getPackageAndFolders() {
		return packageAndFolders;
	}

	public void setPackageAndFolders(
			List<PackageFolderPair> packageAndFolders) {
		this.packageAndFolders = packageAndFolders;
	}

	public ServiceRegistryPublishInfo.PublishStatus getStatus() {
		return status;
	}

	public void setStatus(ServiceRegistryPublishInfo.PublishStatus status) {
		this.status = status;
	}

	/**
	 * Starts at NEW, so a freshly built object, or one deserialized without a status, reads NEW
	 * until setStatus changes it.
	 */
	ServiceRegistryPublishInfo.PublishStatus status = ServiceRegistryPublishInfo.PublishStatus.NEW;

	/**
	 * Carries no Swagger annotation. The IntegrationServerPublishResponse constructor copies it
	 * together with integrationServerId.
	 */
	String integrationServerName;

	public String getIntegrationServerName() {
		return integrationServerName;
	}

	public void setIntegrationServerName(String integrationServerName) {
		this.integrationServerName = integrationServerName;
	}

	public String getIntegrationServerId() {
		return integrationServerId;
	}

	public void setIntegrationServerId(String integrationServerId) {
		this.integrationServerId = integrationServerId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}


}
