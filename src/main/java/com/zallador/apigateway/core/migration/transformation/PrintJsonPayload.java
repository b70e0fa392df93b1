/*
 * Exposes a FreeMarker template method that renders its first argument as indented JSON using
 * Jackson. Map adapters are serialized from their wrapped Java object, sequences are
 * deep-unwrapped first, and any other argument raises a template error.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import freemarker.template.DefaultListAdapter;
import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;
import freemarker.template.utility.DeepUnwrap;

import java.io.IOException;
import java.util.List;

public class PrintJsonPayload implements TemplateMethodModelEx {
    // Template function that prints a map or sequence as indented JSON
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        // A new mapper is built and configured on every call, so no mapper state is shared between
        // invocations.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            // Return an empty string if there is no argument
            if (arguments == null || arguments.size() == 0) return "";

            // Only the first argument is read; any extra arguments are ignored.
            Object arg = arguments.get(0);
            if (arg instanceof DefaultMapAdapter) {
                return mapper.writeValueAsString(((DefaultMapAdapter) arg).getWrappedObject());

            } else if (arg instanceof TemplateSequenceModel) {
                // DeepUnwrap turns nested template models back into plain Java values that Jackson
                // can serialize.
                return mapper.writeValueAsString(DeepUnwrap.unwrap((TemplateSequenceModel) arg));

            } else {
                // A plain string or number argument, for example, ends up here.
                throw new TemplateModelException("invalid Payload");
            }

        } catch (IOException e) {
            // Jackson serialization failures are IOExceptions, so they surface to the template as
            // TemplateModelException.
            throw new TemplateModelException(e);
        }
    }

}
