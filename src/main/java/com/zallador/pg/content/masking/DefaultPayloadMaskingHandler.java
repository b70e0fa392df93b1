/*
 * Applies a PayloadMasker to the whole text of an IContent and writes the masked text back into
 * that same content object. The handler holds one identifier type, which defaults to REGEX when
 * none or null is given, and reports its name through getSupportedIdentifierTypes. maskContent
 * does not itself read that type; it only passes the text to the masker. Any failure is logged and
 * rethrown as IllegalStateException.
 */
package com.zallador.pg.content.masking;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PayloadMasker;

/**
 * Masks the text of a payload with a {@link PayloadMasker}. Without an identifier type it applies the
 * regular expression maskers, which suit any text payload.
 */
public class DefaultPayloadMaskingHandler implements IPayloadMaskingHandler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(DefaultPayloadMaskingHandler.class,
            ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    private final PayloadIdentifierTypes identifierType;

    public DefaultPayloadMaskingHandler() {
        this(PayloadIdentifierTypes.REGEX);
    }

    public DefaultPayloadMaskingHandler(PayloadIdentifierTypes identifierType) {
        // A null type becomes REGEX, so identifierType is never null and the toString call below
        // cannot fail.
        this.identifierType = identifierType == null ? PayloadIdentifierTypes.REGEX : identifierType;
    }

    @Override
    public String getSupportedIdentifierTypes() {
        // Returns the enum constant's name, for example "JSONPATH".
        return identifierType.toString();
    }

    @Override
    public IContent maskContent(IContent content, PayloadMasker masker) {
        // Null content or a null masker returns the argument untouched instead of failing.
        if (content == null || masker == null) {
            return content;
        }
        String text = content.getAsString();
        // Null or empty text is returned as is, so the masker is only called with some text.
        if (text == null || text.isEmpty()) {
            return content;
        }
        // The content is changed in place, so the object returned is the one passed in. An
        // exception from mask or convertFromString is logged with its message and then wrapped.
        try {
            content.convertFromString(masker.mask(text));
        } catch (Exception e) {
            LOG_RES.logger().error("0103.0067", new Object[] { e.getMessage() }, e);
            throw new IllegalStateException("Payload masking failed", e);
        }
        return content;
    }
}
