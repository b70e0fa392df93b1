/*
 * GraphQL API definition for the gateway engine. checkIfOperationExists passes when the query root
 * type, or failing that the mutation root type, holds at least one enabled field; otherwise it
 * reports error 0001.0111. getTypeName resolves each root type's name, and operationExists looks
 * that name up in the SDL type map. Cloning goes through a Jackson JSON round trip, mock response
 * generation and retention throw UnsupportedOperationException, and convertToOldModel gives null.
 * Nested classes bind the base create, update, delete, activate and deactivate operators to this
 * type.
 */
package com.zallador.apigateway.core.api.apis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.graphql.GqlFieldDefinition;
import com.zallador.apigateway.api.model.graphql.GqlObjectTypeDefinition;
import com.zallador.apigateway.api.model.graphql.GqlOperationTypeDefinition;
import com.zallador.apigateway.api.model.graphql.GqlSDLDefinitions;
import com.zallador.apigateway.api.model.graphql.GqlSchemaDefinition;
import com.zallador.apigateway.api.model.graphql.GqlTypeDefinition;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;
import com.zallador.apigateway.core.api.operations.BaseAPIOperations;

import java.io.IOException;
import java.util.Map;

public class GraphQLGatewayAPI extends BaseGatewayAPI<GraphQLGatewayAPI> {

    /**
     * Version id for Java serialization; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 3232138830425963941L;

    /**
     * Fills both the missing-item and the item-to-add slots of the error message.
     */
    private static final String OPERATION = "operation";

    @Override
    public void checkIfOperationExists() throws Exception{
        final GraphQLAPI apiDef = (GraphQLAPI) getApiDefinition();
        GqlSDLDefinitions sdlDefinitions = apiDef.getSdlDefinitions();
        GqlSchemaDefinition schemaDefinition = sdlDefinitions.getSchemaDefinition();

        Map<String, GqlTypeDefinition> typeDefinitionMap = sdlDefinitions.getTypes();

        // Example: with no schema block, query resolves to Query. If Query has fields a (disabled)
        // and b (enabled), the check returns here and mutation is never examined.
        String queryTypeName = getTypeName(schemaDefinition, "query");
        if (queryTypeName != null && operationExists(queryTypeName, typeDefinitionMap)) {
            return;
        }
        String mutationTypeName = getTypeName(schemaDefinition, "mutation");
        if (mutationTypeName != null && operationExists(mutationTypeName, typeDefinitionMap)) {
            return;
        }

        // Reached when neither root type is found or neither has an enabled field; subscription
        // types are not consulted.
        log.logAndThrowException("0001.0111", new Object[] {OPERATION, getApiName(), "add/expose", OPERATION}, "error", "badRequest");
    }

    private String getTypeName(GqlSchemaDefinition schemaDefinition, String type) {
        if (schemaDefinition != null) {
            // An explicit schema block wins, so schema { query: RootQ } yields RootQ.
            GqlOperationTypeDefinition definition = schemaDefinition.getOperationTypeDefinition(type);
            if (definition != null) {
                return definition.getTypeName().getName();
            }
        }
        // Fallback to default names
        switch (type) {
            case "query":
                return "Query";
            case "mutation":
                return "Mutation";
            // Only query and mutation have defaults, so any other type name gives null.
            default:
                return null;
        }
    }

    private boolean operationExists(String typeName, Map<String, GqlTypeDefinition> typeDefinitionMap) {
        // A name absent from the type map counts as having no operation.
        GqlObjectTypeDefinition typeDefinition = (GqlObjectTypeDefinition) typeDefinitionMap.get(typeName);
        if (typeDefinition != null) {
            // One enabled field is enough; an empty field list gives false.
            return typeDefinition.getFieldDefinitions().stream().anyMatch(GqlFieldDefinition::isEnabled);
        }
        return false;
    }

    @Override
    public void generateDefaultMockedResponses() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void retainDefaultMockedResponses(GraphQLGatewayAPI oldApi) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public GraphQLGatewayAPI cloneAPI() throws IOException {
        // The copy holds only what Jackson writes out and reads back through this class's
        // properties, built as new objects from the JSON text.
        final ObjectMapper mapper = new ObjectMapper();
        final String apiString = mapper.writeValueAsString(this);
        return mapper.readValue(apiString, GraphQLGatewayAPI.class);
    }

    @Override
    public GraphQLGatewayAPI convertToOldModel() {
        //No old model for GraphQL
        return null;
    }

    /**
     * The API GraphQL creator operator
     * 
     *
     */
    public static class GraphQLAPICreator extends BaseAPIOperations.BaseAPICreator<GraphQLGatewayAPI> {

    }

    /**
     * The API GraphQL updator operator
     * 
     *
     */
    public static class GraphQLAPIUpdator extends BaseAPIOperations.BaseAPIUpdator<GraphQLGatewayAPI> {

        public GraphQLAPIUpdator(final GraphQLGatewayAPI apiToDelete) {
            super(apiToDelete);
        }
    }

    /**
     * The API GraphQL deletor operator
     * 
     *
     */
    public static class GraphQLAPIDeletor extends BaseAPIOperations.BaseAPIDeletor<GraphQLGatewayAPI> {

        public GraphQLAPIDeletor(final GraphQLGatewayAPI apiToDelete) {
            super(apiToDelete);
        }
    }

    /**
     * The API GraphQL activator operator
     * 
     *
     */
    public static class GraphQLAPIAPIActivator extends BaseAPIOperations.BaseAPIActivator<GraphQLGatewayAPI> {

        public GraphQLAPIAPIActivator(final GraphQLGatewayAPI apiToActivate) {
            super(apiToActivate);
        }
    }

    /**
     * The API GraphQL deactivator operator
     * 
     *
     */
    public static class GraphQLAPIDeactivator extends BaseAPIOperations.BaseAPIDeactivator<GraphQLGatewayAPI> {

        public GraphQLAPIDeactivator(final GraphQLGatewayAPI apiToDeactivate) {
            super(apiToDeactivate);
        }
    }
}
