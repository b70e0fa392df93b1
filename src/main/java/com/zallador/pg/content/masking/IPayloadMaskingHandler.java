package com.zallador.pg.content.masking;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.mediators.PayloadMasker;

/**
 * Masks a payload with the masker of the identifier type it supports.
 */
public interface IPayloadMaskingHandler {

    /**
     * @return the name of the {@link com.zallador.pg.content.identification.PayloadIdentifierTypes}
     *         whose masker this handler applies
     */
    String getSupportedIdentifierTypes();

    /**
     * @return the masked content, or the content unchanged when masker is null
     */
    IContent maskContent(IContent content, PayloadMasker masker);
}
