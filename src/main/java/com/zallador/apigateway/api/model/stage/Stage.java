/*
 * Holds one promotion stage: its id, name, description and URL, plus the credentials and key
 * aliases used to reach the target API Gateway. A stage is made either through the constructor or
 * through the nested Builder, which Jackson also uses when reading JSON: it calls the withX
 * methods for the properties present, then build(). There are no setters, so values are fixed once
 * built, and fields left unset stay null and are left out when written as JSON.
 */
package com.zallador.apigateway.api.model.stage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Abstraction over the Promotion stages.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "stages")
@JsonDeserialize(builder = Stage.Builder.class)
public class Stage implements Serializable, GatewayEntity {

	public static final String STAGE_ID = "stage";

	/**
	 * Marked read-only in the Swagger model, so the documented schema treats the id as output, yet
	 * it can still be set through Builder.withId when JSON is read.
	 */
	@Id
	@ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
	private String id;
	@ApiModelProperty("Unique name for the stage")
	private String name;
	@ApiModelProperty("Description for the stage")
	private String description;
	@ApiModelProperty("The URL of the host machine where the stage is deployed on an API Gateway installation")
	private String url;
	@ApiModelProperty("The username of a registered API Gateway user who has the Manage promotions functional privilege in the target API Gateway instance")
	private String username;
	@ApiModelProperty("A valid password of the API Gateway user identified by the attribute Username")
	private String password;
	@ApiModelProperty("The alias of the keystore containing the private key that is used for performing asset promotion from one (source) stage to another (target) stage.\n"
			+ "The Keystore alias field contains a list of the available keystore aliases in API Gateway. If there are no "
			+ "configured keystore aliases, this field lists the default Integration Server keystore, DEFAULT_IS_KEYSTORE .")
	private String keystoreAlias;
	@ApiModelProperty("The alias of the private key that is stored in the keystore specified by the keystore alias.\n"
			+ "The Key alias field contains a list of the available aliases in the selected keystore. If there are no configured keystores, "
			+ "this field is empty")
	private String keyAlias;

	/**
	 * All eight parameters are Strings, so callers must keep this exact order; build() relies on
	 * it, and a swapped pair would still compile.
	 */
	public Stage(String id, String name, String description, String url, String username, String password, String keystoreAlias, String keyAlias) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.url = url;
		this.username = username;
		this.password = password;
		this.keystoreAlias = keystoreAlias;
		this.keyAlias = keyAlias;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getKeystoreAlias() {
		return keystoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	/**
	 * Hidden from JSON so the id is not written a second time under another property name; it just
	 * returns getId().
	 */
	@JsonIgnore
	public String getEntityId() {
		return getId();
	}

	@JsonPOJOBuilder
	public static class Builder {
		String id;
		String name;
		String description;
		String url;
		String username;
		String password;
		String keystoreAlias;
		String keyAlias;

		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		public Builder withDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder withUrl(String url) {
			this.url = url;
			return this;
		}

		public Builder withUsername(String username) {
			this.username = username;
			return this;
		}

		public Builder withPassword(String password) {
			this.password = password;
			return this;
		}
		
		public Builder withKeystoreAlias(String keystoreAlias) {
			this.keystoreAlias = keystoreAlias;
			return this;
		}
 
		public Builder withKeyAlias(String keyAlias) {
			this.keyAlias = keyAlias;
			return this;
		}

		public Builder withId(final String id) {
			this.id = id;
			return this;
		}

		/**
		 * No validation happens here: any field never set is passed as null, so a builder given
		 * only withName("dev") yields a stage whose id, url and credentials are null.
		 */
		public Stage build() {
			return new Stage(id, name, description, url, username, password, keystoreAlias, keyAlias);
		}
	}
}
