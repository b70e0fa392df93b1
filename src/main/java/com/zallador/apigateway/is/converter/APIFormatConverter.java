/*
 * Turns the Swagger model produced by a RestAPIToSwaggerConverter into pipeline entries, one key
 * per top-level Swagger field. convertToIData checks the object's type and passes toSwagger()
 * output to convertToSwagger. Structured sections are serialized with Jackson, skipping null
 * properties, and the JSON text is parsed into IData through the inherited jsonStringToDocument;
 * the spec version, host and base path go in as plain strings. Each section that is null in the
 * model is left out of the pipeline.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.exporter.RestAPIToSwaggerConverter;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.models.ExternalDocs;
import io.swagger.models.Info;
import io.swagger.models.Model;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.models.parameters.Parameter;

import java.util.List;
import java.util.Map;

public class APIFormatConverter extends AbstractConverter {

    public static final String BEAN_NAME = "apiFormatConverter";

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        return null;
    }

    /**
     * Writes each section under the same key name it has in the Swagger model, so a consumer can
     * read "paths", "definitions" and the rest by their usual names.
     */
    private void convertToSwagger(Swagger swagger, IDataCursor pipelineCursor)
            throws JsonProcessingException, Exception {
        ObjectMapper mapper = new ObjectMapper();
        // With NON_NULL, null bean properties are left out of the JSON, so the resulting IData has
        // no key for them instead of a null value.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // The version string is put without a null check, unlike every other section.
        IDataUtil.put(pipelineCursor, "swagger", swagger.getSwagger());

        Info info = swagger.getInfo();
        if (info != null) {
            // Example: an Info with title "Pets" and version "1.0" and no description becomes an
            // IData holding only title and version.
            IData swaggerInfo = jsonStringToDocument(mapper.writeValueAsString(info));
            IDataUtil.put(pipelineCursor, "info", swaggerInfo);
        }
        
        String swaggerHost = swagger.getHost();
        if (swaggerHost != null) {
            IDataUtil.put(pipelineCursor, "host", swaggerHost);
        }
        
        String swaggerBasePath = swagger.getBasePath();
        if (swaggerBasePath != null) {
            IDataUtil.put(pipelineCursor, "basePath", swaggerBasePath);
        }
        
        List<Scheme> swaggerSchemes = swagger.getSchemes();
        if (swaggerSchemes != null) {
            // A list serializes to a JSON array, and that array text is what jsonStringToDocument
            // receives here, as for consumes, produces, tags and security below.
            IData schemes = jsonStringToDocument(mapper.writeValueAsString(swaggerSchemes));
            IDataUtil.put(pipelineCursor, "schemes", schemes);
        }

        List<String> swaggerConsumes = swagger.getConsumes();
        if (swaggerConsumes != null) {
            IData consumes = jsonStringToDocument(mapper.writeValueAsString(swaggerConsumes));
            IDataUtil.put(pipelineCursor, "consumes", consumes);
        }

        List<String> swaggerProduces = swagger.getProduces();
        if (swaggerProduces != null) {
            IData produces = jsonStringToDocument(mapper.writeValueAsString(swaggerProduces));
            IDataUtil.put(pipelineCursor, "produces", produces);
        }

        Map<String, Path> swaggerPaths = swagger.getPaths();
        if (swaggerPaths != null) {
            // The paths map is keyed by path template, so each template becomes a key inside the
            // "paths" document.
            IData paths = jsonStringToDocument(mapper.writeValueAsString(swaggerPaths));
            IDataUtil.put(pipelineCursor, "paths", paths);
        }

        Map<String, Model> swaggerDefinitions = swagger.getDefinitions();
        if (swaggerDefinitions != null) {
            IData definitions = jsonStringToDocument(mapper.writeValueAsString(swaggerDefinitions));
            IDataUtil.put(pipelineCursor, "definitions", definitions);
        }

        Map<String, Parameter> swaggerParameters = swagger.getParameters();
        if (swaggerParameters != null) {
            IData parameters = jsonStringToDocument(mapper.writeValueAsString(swaggerParameters));
            IDataUtil.put(pipelineCursor, "parameters", parameters);
        }

        Map<String, Response> swaggerResponses = swagger.getResponses();
        if (swaggerResponses != null) {
            IData responses = jsonStringToDocument(mapper.writeValueAsString(swaggerResponses));
            IDataUtil.put(pipelineCursor, "responses", responses);
        }

        Map<String, SecuritySchemeDefinition> swaggerSecurityDefinitions = swagger.getSecurityDefinitions();
        if (swaggerSecurityDefinitions != null) {
            // Security scheme definitions are polymorphic model objects; Jackson writes whatever
            // properties each concrete type exposes.
            IData securityDefinitions = jsonStringToDocument(mapper.writeValueAsString(swaggerSecurityDefinitions));
            IDataUtil.put(pipelineCursor, "securityDefinitions", securityDefinitions);
        }

        List<Tag> swaggerTags = swagger.getTags();
        if (swaggerTags != null) {
            IData tags = jsonStringToDocument(mapper.writeValueAsString(swaggerTags));
            IDataUtil.put(pipelineCursor, "tags", tags);
        }

        List<SecurityRequirement> swaggerSecurity = swagger.getSecurity();
        if (swaggerSecurity != null) {
            IData security = jsonStringToDocument(mapper.writeValueAsString(swaggerSecurity));
            IDataUtil.put(pipelineCursor, "security", security);
        }

        ExternalDocs swaggerExternalDocs = swagger.getExternalDocs();
        if (swaggerExternalDocs != null) {
            IData externalDocs = jsonStringToDocument(mapper.writeValueAsString(swaggerExternalDocs));
            IDataUtil.put(pipelineCursor, "externalDocs", externalDocs);
        }
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // Any other object type leaves the cursor unchanged and raises no error.
        if (object instanceof RestAPIToSwaggerConverter) {
            RestAPIToSwaggerConverter response = (RestAPIToSwaggerConverter) object;
            convertToSwagger(response.toSwagger(), pipelineCursor);
        }
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

    }

}
