package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Any implementation is written as a plain JSON string and read back as a PassmanSecret by
 * PassmanSecret's Jackson handlers.
 */
@JsonSerialize(using = PassmanSecret.PassmanSecretSerializer.class)
@JsonDeserialize(using = PassmanSecret.PassmanSecretDeserializer.class)
public interface GatewaySecret extends MaskableEntity
{
    String getSecret();
    String getCachedSecret();

    /**
     * Returns the secret as held by this entity, for use in XRAY views.
     *
     * @return The secret as a string
     */
    String getXRAYView();
}
