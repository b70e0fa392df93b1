/*
 * Models a truststore for the gateway's administration API. Clients send the store's name, type,
 * provider, password, file name and file content, and the gateway reports back aliases, a loaded
 * flag, a warning flag and a message. Jackson maps the class to and from JSON and the Swagger
 * annotations describe it. @Document ties it to an index and type for storage, and visitors
 * process it through accept. Fields marked @JsonIgnore carry only server-side state and are never
 * read from or written to JSON.
 */
package com.zallador.apigateway.api.model.administration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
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

/**
 * Null fields are left out of the JSON. Because id starts as an empty string and the loaded and
 * warning flags are primitives, those are written even if never set explicitly.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "truststores")
@ApiModel(value = "TrustStore", description = "Model containing the properties of a truststore in API Gateway")
public class TrustStore implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable {

	private static final long serialVersionUID = -2242197032124920291L;

	@Id
	@ApiModelProperty(value = "The unique identifier for the truststore.", name = "id", readOnly = true)
	private String id = "";

	@ApiModelProperty(value = "The name of the truststore. It cannot contain spaces or special characters.")
	private String keyStoreName;

	@ApiModelProperty(value = "The description for the truststore.")
	private String keyStoreDescription;

	@ApiModelProperty(value = "The certificate file format of the truststore.", allowableValues = "JKS")
	private String keyStoreType;

	@ApiModelProperty(value = "The provider that is used for the truststore type.", allowableValues = "SUN")
	private String keyStoreProvider;

	@ApiModelProperty(value = "The location where the truststore is saved in API Gateway.")
	private String keyStoreLocation;

	@ApiModelProperty(value = "The truststore password that is defined at the time of truststore creation using a "
			+ "keystore utility.")
	private String keyStorePassword;

	@ApiModelProperty(value = "The name of the truststore file that will be used to save the truststore internally "
			+ "in API Gateway.")
	@Validator(type = ValidatorType.FILENAME)
	private String uploadFileName;

	@ApiModelProperty(value = "The contents of the truststore file.")
	private String fileContent;

	@ApiModelProperty(value = "The list of aliases that are available within the truststore.", readOnly = true)
	private String[] certificateAliases;

	private boolean isLoaded;

	private boolean isWarning;

	@ApiModelProperty(value = "The warning message if any. Applies only if isWarning = true")
	private String message;

	@ApiModelProperty(hidden = true)
	@JsonIgnore
	private boolean keyStorePasswordChanged;

	@ApiModelProperty(hidden = true)
	@JsonIgnore
	private String caller = "";

	/**
	 * Whether the password given with the upload is Base64 encoded; it is decoded on input.
	 */
	@JsonIgnore
	private boolean pwdBase64Encoded;

	@Override
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public String getEntityId() {
		return id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyStoreName() {
		return keyStoreName;
	}

	public void setKeyStoreName(String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}

	public String getKeyStoreDescription() {
		return keyStoreDescription;
	}

	public void setKeyStoreDescription(String keyStoreDescription) {
		this.keyStoreDescription = keyStoreDescription;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getKeyStoreProvider() {
		return keyStoreProvider;
	}

	public void setKeyStoreProvider(String keyStoreProvider) {
		this.keyStoreProvider = keyStoreProvider;
	}

	public String getKeyStoreLocation() {
		return keyStoreLocation;
	}

	public void setKeyStoreLocation(String keyStoreLocation) {
		this.keyStoreLocation = keyStoreLocation;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getUploadFileName() {
		return uploadFileName;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public String getFileContent() {
		return fileContent;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	/**
	 * Returns the stored array itself rather than a copy, so changes a caller makes to its
	 * elements are seen by this object; the setter likewise keeps the reference it is given.
	 */
	public String[] getCertificateAliases() {
		return certificateAliases;
	}

	public void setCertificateAliases(String[] certificateAliases) {
		this.certificateAliases = certificateAliases;
	}

	@ApiModelProperty(name = "isLoaded", value = "Indicates whether the truststore is loaded or not. A truststore "
			+ "may not be loaded if there are errors while reading the truststore file.")
	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	@ApiModelProperty(name = "isWarning", value = "Indicates whether there is a warning message from the API Gateway "
			+ "while the truststore was created/modified.")
	public boolean isWarning() {
		return isWarning;
	}

	public void setWarning(boolean isWarning) {
		this.isWarning = isWarning;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isKeyStorePasswordChanged() {
		return keyStorePasswordChanged;
	}

	public void setKeyStorePasswordChanged(boolean keyStorePasswordChanged) {
		this.keyStorePasswordChanged = keyStorePasswordChanged;
	}

	/**
	 * Passing this to visit lets the visitor run its handling for the TrustStore type; any
	 * exception thrown by visit propagates unchanged to whoever called accept.
	 */
	@Override
	public void accept(final ModelVisitor v) throws Exception {
		v.visit(this);
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	/**
	 * Jackson merges annotations across a property's field and accessors, and the field is already
	 * ignored, so this flag cannot be set from a request body and is set only through its setter.
	 */
	@JsonIgnore
	public boolean isPwdBase64Encoded() {
		return pwdBase64Encoded;
	}

	public void setPwdBase64Encoded(boolean pwdBase64Encoded) {
		this.pwdBase64Encoded = pwdBase64Encoded;
	}
}
