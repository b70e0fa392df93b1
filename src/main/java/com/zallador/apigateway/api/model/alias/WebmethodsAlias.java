/*
 * Alias for an Integration Server service, with the service name, the user to run it as and a flag
 * for spec compliance. It holds no secrets, so its secret hooks are empty and it adds no handles.
 * Serialization passes the whole object to the given serializer and deserializer.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebmethodsAlias extends Alias {

	private static final long serialVersionUID = 321828679934642927L;

	@ApiModelProperty(name = "serviceName", value = "the webMethods Integration Server service name")
	String serviceName;

	@ApiModelProperty(name = "runAsUser", value = "User in gateway under whom" +
			" you want to invoke this service")
	String runAsUser;

	/**
	 * A primitive boolean defaults to false and is never null, so the NON_NULL rule never leaves
	 * it out of the JSON.
	 */
	@ApiModelProperty(name = "complyToISSpec", value = "A boolean value wheather" +
			" the given service complies to the IS sepcification")
	boolean complyToISSpec;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getRunAsUser() {
		return runAsUser;
	}

	public void setRunAsUser(String runAsUser) {
		this.runAsUser = runAsUser;
	}

	public boolean isComplyToISSpec() {
		return complyToISSpec;
	}

	public void setComplyToISSpec(boolean complyToISSpec) {
		this.complyToISSpec = complyToISSpec;
	}

	@Override
	public AliasType getType() {
		return AliasType.webmethods;
	}

	/**
	 * No secrets are kept, so saving, retrieving and cleaning do nothing.
	 */
	@Override
  public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {}

	@Override
  public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {}

	@Override
	public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
	}

	@Override
	public void serializeProperties(AliasSerializer serializer) throws Exception {
		// Hands the whole alias to the serializer, which reads its fields from it.
		serializer.serialize(this);

	}

	@Override
	public void deserializeProperties(AliasDeserializer deserializer) throws Exception {
		deserializer.deserialize(this);
	}

	/**
	 * Adds no handles, since nothing is written to the secrets store.
	 */
	@Override
  public void computeHandles(List<String> passmanHandles) {
	}
}
