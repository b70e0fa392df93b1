package com.zallador.apigateway.core.importer.impl;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

/**
 * A Swagger 2 parser that reports a definition it cannot parse by returning a {@link SwaggerError}
 * (which carries the cause) instead of null or an exception.
 */
public class SagSwaggerParser extends SwaggerParser {

    @Override
    public Swagger parse(String swaggerAsString) {
        try {
            Swagger swagger = super.parse(swaggerAsString);
            if (swagger == null) {
                return new SwaggerError(new IllegalArgumentException("The content is not a valid Swagger definition"));
            }
            return swagger;
        } catch (Exception e) {
            return new SwaggerError(e);
        }
    }

    /**
     * The result of a failed parse: an empty Swagger model holding the exception.
     */
    public static class SwaggerError extends Swagger {

        private final Exception exception;

        public SwaggerError(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }
    }
}
