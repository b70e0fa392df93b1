package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Interface for secrets, used to register the Jackson serializer and
 * deserializer.
 */
@JsonSerialize(using = PassmanSecret.PassmanSecretSerializer.class)
@JsonDeserialize(using = PassmanSecret.PassmanSecretDeserializer.class)
public interface GatewaySecret extends MaskableEntity {

	public String getSecret();

	/**
	 * Implementations may differ from getSecret; PassmanSecret returns the held value with no
	 * store lookup.
	 */
	public String getXRAYView();

}
