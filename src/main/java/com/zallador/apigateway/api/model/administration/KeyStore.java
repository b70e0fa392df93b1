/*
 * Holds one keystore's upload request and its outcome as a plain bean that Jackson maps to and
 * from JSON, that Swagger documents, and that the @Document annotation ties to a storage index and
 * type. Request fields such as name, type, provider, password, file name and file content sit
 * beside result fields such as isWarning, errorMsg, isLoaded and bitarray. Four comma-separated
 * strings describe the private key aliases by position and only make sense read together. accept
 * hands the object to a ModelVisitor's visit, so per-model work lives in the visitor, and any
 * exception the visitor throws propagates to the caller. Three flags are hidden from JSON and can
 * only be set from code.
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
 * NON_NULL drops only null fields from the JSON output, so the empty-string defaults on id and
 * keyStoreDescription are still written, and so are the primitive booleans that are not ignored.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "keystore")
@ApiModel(value = "KeyStore", description = "This model contains Keystore details")
public class KeyStore implements ModelAcceptVisitor<ModelVisitor>, Serializable,GatewayEntity {

    /**
     * Starts as an empty string rather than null, so getId and getEntityId return an empty string
     * until an id is assigned.
     */
    @Id
	@ApiModelProperty(value = "Keystore ID", name = "id", readOnly = true, hidden = true)
	private String id = "";

	/**
	 * The same FILENAME validator type is applied again to uploadFileName below.
	 */
	@Validator(type = ValidatorType.FILENAME)
	@ApiModelProperty(value = "The name of the keystore. It cannot contain spaces or special characters. The name of the key "
			+ "store must be unique across all the keystores created in API Gateway.")
	private String keyStoreName;

	@ApiModelProperty(value = "The description for the keystore.")
	private String keyStoreDescription = "";

	@ApiModelProperty(value = "The certificate file format of the keystore.", allowableValues = "JKS, PKCS12")
	private String keyStoreType;

	@ApiModelProperty(value = "The provider that is used for the keystore type. The default is SUN for JKS type "
			+ "and SunJSSE for PKCS12 type.", allowableValues = "SUN, SunJSSE")
	private String keyStoreProvider;

	@ApiModelProperty(value = "The keystore password that is defined at the time of keystore creation using a keystore utility.")
	private String keyStorePassword;

	@Validator(type = ValidatorType.FILENAME)
	@ApiModelProperty(value = "The name of the keystore file that will be used to save the keystore internally in API Gateway.")
	private String uploadFileName;

	@ApiModelProperty(value = "The contents of the keystore file.")
    private String fileContent;

    /**
     * This string is matched by position with pkPasswordsList, nullPKpasswds and bitarray: for
     * aliases "k1,k2", nullPKpasswds "false,true" and bitarray "1,0" describe k1 as having a
     * password and being loaded, and k2 as having none and not being loaded. This class only
     * stores the four strings and never splits them or checks that their counts agree.
     */
    @ApiModelProperty(value = "Comma separated list of alias names in the uploaded keystore file.")
    private String pkAliasesList;

	@ApiModelProperty(value = "Comma separated list of passwords in the same order as the aliases specified in pkAliasesList. If "
			+ "a particular key alias does not have a password, it is denoted by space.")
	private String pkPasswordsList;

	@ApiModelProperty(value = "Comma separated list of boolean values (false/true) indicating whether the particular alias has "
			+ "a password or not in the same order as the aliases specified in pkAliasesList. For each key alias, true indicates "
			+ "that the key alias does not have a password and false indicates that it does have a password.")
	private String nullPKpasswds;

	/**
	 * Unlike the other three positional lists, this one reports an outcome, so it is filled on the
	 * way out rather than supplied with the upload.
	 */
	@ApiModelProperty(value = "Comma separated list of bits (1/0) indicating whether the particular key alias has been successfully "
			+ "configured in API Gateway or not. For each key alias, 1 indicates that the key alias was loaded successfully and 0 indicates "
			+ "that the key alias was not loaded/configured.")
	private String bitarray;

	/**
	 * These two are primitives, so they are never null and are always serialized, defaulting to
	 * false until a result is recorded.
	 */
	private boolean isWarning = false;

	private String errorMsg;

	private boolean isLoaded;

	@JsonIgnore
	private boolean keyStorePasswordChanged;

	/**
	 * Kept out of JSON and out of the Swagger model, and defaults to an empty string rather than
	 * null, so getCaller never returns null unless null is passed to setCaller.
	 */
	@JsonIgnore
    @ApiModelProperty(hidden = true)
    private String caller = "";

	/**
	 * Stored and returned as given; nothing in this class derives it from uploadFileName.
	 */
	@ApiModelProperty(value = "The location where the keystore is saved in API Gateway.")
	private String keyStoreLocation;

	/**
	 * Whether the password given with the upload is Base64 encoded; it is decoded on input.
	 */
	@JsonIgnore
	private boolean pwdBase64Encoded;

	@Override
	@JsonIgnore
	@ApiModelProperty(hidden = true)
    public String getEntityId() {
        return this.id;
    }

    /**
     * @return the id
     */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the isWarning
	 */
	@ApiModelProperty(value = "Indicates whether a warning is thrown by the API Gateway while persisting the keystore.", name = "isWarning")
	public boolean isWarning() {
		return isWarning;
	}

	/**
	 * @param isWarning
	 *            the isWarning to set
	 */
	public void setWarning(boolean isWarning) {
		this.isWarning = isWarning;
	}

	/**
	 * @return the errorMsg
	 */
	@ApiModelProperty(value = "The error or warning or success message from persisting the keystore in API Gateway. If there "
			+ "are failures in loading a keystore or a key alias, then the reasons for the failures are indicated by this message.", name = "message")
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * @param errorMsg
	 *            the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * @return the keyStoreName
	 */
	public String getKeyStoreName() {
		return keyStoreName;
	}

	/**
	 * @return the isLoaded
	 */
	@ApiModelProperty(value = "Indicates whether the keystore is loaded or not. A keystore may not be loaded if there are "
			+ "errors while reading the keystore file or its key aliases.", name = "isLoaded")
	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * @param isLoaded
	 *            the isLoaded to set
	 */
	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	/**
	 * @param keyStoreName
	 *            the keyStoreName to set
	 */
	public void setKeyStoreName(String keyStoreName) {
        this.keyStoreName = keyStoreName;
	}

	/**
	 * @return the keyStoreDescription
	 */
	public String getKeyStoreDescription() {
		return keyStoreDescription;
	}

	/**
	 * @param keyStoreDescription
	 *            the keyStoreDescription to set
	 */
	public void setKeyStoreDescription(String keyStoreDescription) {
		this.keyStoreDescription = keyStoreDescription;
	}

	/**
	 * @return the keyStoreType
	 */
	public String getKeyStoreType() {
		return keyStoreType;
	}

	/**
	 * @param keyStoreType
	 *            the keyStoreType to set
	 */
	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	/**
	 * @return the keyStoreProvider
	 */
	public String getKeyStoreProvider() {
		return keyStoreProvider;
	}

	/**
	 * @param keyStoreProvider
	 *            the keyStoreProvider to set
	 */
	public void setKeyStoreProvider(String keyStoreProvider) {
		this.keyStoreProvider = keyStoreProvider;
	}

	/**
	 * @return the keyStorePassword
	 */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/**
	 * @param keyStorePassword
	 *            the keyStorePassword to set
	 */
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	/**
	 * @return the uploadFileName
	 */
	public String getUploadFileName() {
		return uploadFileName;
	}

	/**
	 * @param uploadFileName
	 *            the uploadFileName to set
	 */
	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	/**
	 * @return the fileContent
	 */
	public String getFileContent() {
		return fileContent;
	}

	/**
	 * @param fileContent the fileContent to set
	 */
	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	/**
	 * @return the pkAliasesList
	 */
	public String getPkAliasesList() {
		return pkAliasesList;
	}

	/**
	 * @param pkAliasesList
	 *            the pkAliasesList to set
	 */
	public void setPkAliasesList(String pkAliasesList) {
		this.pkAliasesList = pkAliasesList;
	}

	/**
	 * @return the pkPasswordsList
	 */
	public String getPkPasswordsList() {
		return pkPasswordsList;
	}

	/**
	 * @param pkPasswordsList
	 *            the pkPasswordsList to set
	 */
	public void setPkPasswordsList(String pkPasswordsList) {
		this.pkPasswordsList = pkPasswordsList;
	}

	/**
	 * @return the nullPKpasswds
	 */
	public String getNullPKpasswds() {
		return nullPKpasswds;
	}

	/**
	 * @param nullPKpasswds
	 *            the nullPKpasswds to set
	 */
	public void setNullPKpasswds(String nullPKpasswds) {
		this.nullPKpasswds = nullPKpasswds;
	}

	/**
	 * @return the bitarray
	 */
	public String getBitarray() {
		return bitarray;
	}

	/**
	 * @param bitarray
	 *            the bitarray to set
	 */
	public void setBitarray(String bitarray) {
		this.bitarray = bitarray;
	}

    /**
     * @return the keyStorePasswordChanged
     */
    public boolean isKeyStorePasswordChanged() {
        return keyStorePasswordChanged;
    }

    /**
     * @param keyStorePasswordChanged
     *            the keyStorePasswordChanged to set
     */
    public void setKeyStorePasswordChanged(boolean keyStorePasswordChanged) {
        this.keyStorePasswordChanged = keyStorePasswordChanged;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zallador.apigateway.api.model.ModelAcceptVisitor#accept(com.zallador.apigateway.api.model.ModelVisitor)
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
        // Call visit on visitor
        v.visit(this);
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

	public String getKeyStoreLocation() {
		return keyStoreLocation;
	}

	public void setKeyStoreLocation(String keyStoreLocation) {
		this.keyStoreLocation = keyStoreLocation;
	}

	/**
	 * Annotated on both the field and the getter, so the flag never appears in JSON output and is
	 * never taken from input.
	 */
	@JsonIgnore
	public boolean isPwdBase64Encoded() {
		return pwdBase64Encoded;
	}

	public void setPwdBase64Encoded(boolean pwdBase64Encoded) {
		this.pwdBase64Encoded = pwdBase64Encoded;
	}

}
