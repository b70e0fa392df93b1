/*
 * OData API definition for the gateway engine. checkIfOperationExists passes as soon as it finds
 * an enabled entity set whose entity type has an enabled method; otherwise it reports error
 * 0001.0111. Cloning is a Jackson JSON round trip, and the old model is this same instance. Nested
 * classes bind the base lifecycle operators to this type. All of them but the mock enabler simply
 * delegate to the base execute.
 */
package com.zallador.apigateway.core.api.apis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.odata.EntitySet;
import com.zallador.apigateway.api.model.odata.EntityType;
import com.zallador.apigateway.api.model.odata.MethodParameters;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.core.api.operations.BaseAPIOperations;
import com.zallador.apigateway.core.importer.ImporterContext;

import java.io.IOException;
import java.util.Map;

public class ODataGatewayAPI extends BaseGatewayAPI<ODataGatewayAPI> {

    /**
     * Version id for Java serialization of this class.
     */
    private static final long serialVersionUID = 8893965883089873375L;

    @Override
    public void checkIfOperationExists() throws Exception {
        // Message wording used when no API definition is present; it is replaced by resources once
        // one is.
        String operation = "operation";
        String add = "add";

        if (getApiDefinition() != null) {
            operation = "resources";
            final ODataAPI apiDef = (ODataAPI) getApiDefinition();
            
            Map<String, EntitySet> entitySets = apiDef.getEntitySets();            
            // A null or empty entity-set map falls straight through to the error.
            if (entitySets != null && !entitySets.isEmpty()) {
                for (Map.Entry<String, EntitySet> entry : entitySets.entrySet()) {
                    EntitySet entitySet = entry.getValue();
                    if (entitySet.isObjectEnabled()) {
                        // The entity set names its type, which is looked up by that name; a set
                        // whose type is missing from the map is skipped.
                        EntityType entityType = apiDef.getEntityTypes().get(entitySet.getEntityType());
                        if (entityType != null) {
                            for (Map.Entry<String, MethodParameters> eachMethod : entityType.getEntityMethods().entrySet()) {
                                // Example: enabled set Orders, type Order with GET disabled and
                                // POST enabled, returns here at POST. If every set or method is
                                // disabled, the loops end and the error below is raised.
                                if (eachMethod.getValue().isObjectEnabled()) return;                                
                            }
                        }
                    }
                }               
            }
        }

        // With a definition but nothing enabled, resources and add fill the placeholders; with no
        // definition, operation is used instead.
        log.logAndThrowException("0001.0111", new Object[] {operation, getApiName(), add, operation}, "error", "badRequest");
    }

    @Override
    public void generateDefaultMockedResponses() throws Exception {
    }

    @Override
    public void retainDefaultMockedResponses(ODataGatewayAPI oldApi) throws Exception {
    }

    @Override
    public ODataGatewayAPI cloneAPI() throws IOException {
        // Copies through JSON, so only what Jackson writes out and reads back through the class's
        // properties carries over to the copy.
        final ObjectMapper mapper = new ObjectMapper();
        final String apiString = mapper.writeValueAsString(this);
        return mapper.readValue(apiString, ODataGatewayAPI.class);
    }

    @Override
    public void convertToNewModel() {
    }

    @Override
    public ODataGatewayAPI convertToOldModel() {
        // Returns the same instance, not a copy, so changes to the result change this API.
        return this;
    }

    /**
     * The API OData creator operator
     * 
     *
     */
    public static class ODataAPICreator extends BaseAPIOperations.BaseAPICreator<ODataGatewayAPI> {

        @Override
        public ODataGatewayAPI execute(final ImporterContext context) throws Exception {
            // Delegates unchanged to the base creator.
            return super.execute(context);
        }

    }

    /**
     * The API OData updator operator
     * 
     *
     */
    public static class ODataAPIUpdator extends BaseAPIOperations.BaseAPIUpdator<ODataGatewayAPI> {

        public ODataAPIUpdator(final ODataGatewayAPI apiToDelete) {
            super(apiToDelete);
        }

        @Override
        public ODataGatewayAPI execute(final ImporterContext context) throws Exception {
            return super.execute(context);
        }
    }

    /**
     * The API OData deletor operator
     * 
     *
     */
    public static class ODataAPIDeletor extends BaseAPIOperations.BaseAPIDeletor<ODataGatewayAPI> {

        public ODataAPIDeletor(final ODataGatewayAPI apiToDelete) {
            super(apiToDelete);
        }

        @Override
        public ODataGatewayAPI execute(final ImporterContext context) throws Exception {
            return super.execute(context);
        }
    }

    /**
     * The API OData activator operator
     * 
     *
     */
    public static class ODataAPIActivator extends BaseAPIOperations.BaseAPIActivator<ODataGatewayAPI> {

        public ODataAPIActivator(final ODataGatewayAPI apiToActivate) {
            super(apiToActivate);
        }

        @Override
        public ODataGatewayAPI execute(final ImporterContext context) throws Exception {
            return super.execute(context);
        }
    }

    /**
     * The API OData deactivator operator
     * 
     *
     */
    public static class ODataAPIDeactivator extends BaseAPIOperations.BaseAPIDeactivator<ODataGatewayAPI> {

        public ODataAPIDeactivator(final ODataGatewayAPI apiToDeactivate) {
            super(apiToDeactivate);
        }

        @Override
        public ODataGatewayAPI execute(final ImporterContext context) throws Exception {
            return super.execute(context);
        }
    }

    /**
     * The API OData mock operator
     * 
     *
     */
    public static class ODataAPIMockEnabler extends BaseAPIOperations.BaseAPIMockEnabler<ODataGatewayAPI> {

        public ODataAPIMockEnabler(final ODataGatewayAPI apiToDeactivate) {
            super(apiToDeactivate);
        }

        @Override
        public ODataGatewayAPI execute(final ImporterContext context) throws Exception {
            // A null from the base operator is passed straight back without touching mock
            // responses.
            ODataGatewayAPI mockedApi = super.execute(context);
            if (mockedApi == null) {
                return null;
            }

            // Default responses are generated only when the context does not ask to retain
            // existing ones; otherwise this step only logs.
            if (!context.isRetainDefaultMockResponse()) {
                logger.debugString("Generating the default mocked responses");
                mockedApi.generateDefaultMockedResponses();
            } else {
                logger.debugString("Retaining the mocked responses");
            }

            return mockedApi;
        }
    }

    /**
     * The API OData un-mock operator
     * 
     *
     */
    public static class ODataAPIMockDisabler extends BaseAPIOperations.BaseAPIMockDisabler<ODataGatewayAPI> {

        public ODataAPIMockDisabler(final ODataGatewayAPI apiToDeactivate) {
            super(apiToDeactivate);
        }

        @Override
        public ODataGatewayAPI execute(final ImporterContext context) throws Exception {
            return super.execute(context);
        }
    }
}
