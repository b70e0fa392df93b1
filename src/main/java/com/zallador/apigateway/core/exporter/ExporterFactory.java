package com.zallador.apigateway.core.exporter;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.init.BeanConfigUtil;

public class ExporterFactory {


    /**
     * Gets the swagger exporter.
     *
     * @param apiManager the api manager
     * @param api        the api
     * @return the swagger exporter
     */
    public static ISwaggerConverter getSwaggerExporter(APIManager apiManager, GatewayAPI api) {
        // Only REST and SOAP APIs get a Swagger exporter; any other type yields null, so callers
        // must check the result.
        if (!api.isRestAPI() && !api.isSoapAPI()) {
            return null;
        }
        APIGatewayEngine engine =
                DefaultAPIGatewayEngine.getInstance();
        // The converters receive the object returned by getClonedOldAPIByType, not the api passed
        // in.
        BaseGatewayAPI clonedAPI =
                engine.getClonedOldAPIByType(api, BaseGatewayAPI.class);
        if (api.isRestAPI()) {
            return new RestAPIToSwaggerConverter(apiManager, getPolicyManager(), clonedAPI);
        } else if (api.isSoapAPI()) {
            return new SOAPAPIToSwaggerConverter(apiManager, getPolicyManager(), clonedAPI);
        }
        return null;
    }

    /**
     * Gets the open API exporter.
     *
     * @param apiManager the api manager
     * @param api        the api
     * @return the open API exporter
     */
    public static IOpenAPIConverter getOpenAPIExporter(APIManager apiManager, GatewayAPI api) {
        if (!api.isRestAPI() && !api.isSoapAPI()) {
            return null;
        }
        // Unlike the Swagger and RAML paths, the REST OpenAPI converter receives the passed API
        // itself; only the SOAP branch asks the engine for the cloned API.
        if (api.isRestAPI()) {
            return new RestAPIToOpenAPIConverter(apiManager, getPolicyManager(), api);
        } else if (api.isSoapAPI()) {
            APIGatewayEngine engine =
                    DefaultAPIGatewayEngine.getInstance();
            BaseGatewayAPI clonedAPI =
                    engine.getClonedOldAPIByType(api, BaseGatewayAPI.class);
            return new SOAPAPIToOpenAPIConverter(apiManager, getPolicyManager(), clonedAPI);
        }
        return null;
    }

    public static IRamlConverter getRamlExporter(APIManager apiManager, GatewayAPI api) {
        // Only REST and SOAP APIs get a RAML exporter; other types return null.
        if (!api.isRestAPI() && !api.isSoapAPI()) {
            return null;
        }
        APIGatewayEngine engine =
                DefaultAPIGatewayEngine.getInstance();
        BaseGatewayAPI clonedAPI = engine.getClonedOldAPIByType(api, BaseGatewayAPI.class);

        if (api.isRestAPI()) {
            return new RestAPIToRamlConverter(apiManager, getPolicyManager(), clonedAPI);
        } else if (api.isSoapAPI()) {
            return new SOAPAPIToRamlConverter(apiManager, getPolicyManager(), clonedAPI);
        }
        return null;
    }

    /**
     * Gets the type definition registry exporter for GraphQL APIs.
     *
     * @param api the api
     * @return the exporter, or null if the API is not a GraphQL API
     */
    public static ITypeDefinitionRegistryConverter getTypeDefinitionRegistryExporter(GatewayAPI api)  {
        // Only GraphQL APIs are handled; any other type returns null.
        if (!api.isGraphQLAPI()) {
            return null;
        }
        APIGatewayEngine engine =
                DefaultAPIGatewayEngine.getInstance();
        BaseGatewayAPI clonedAPI = engine.getClonedOldAPIByType(api, BaseGatewayAPI.class);
        return new GraphQLAPIToRegistryConverter(clonedAPI);
    }

    /**
     * Gets the policy manager.
     *
     * @return the policy manager
     */
    private static PolicyManager getPolicyManager() {
        // Looked up from the bean registry on every call rather than held in a field.
        return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
    }
}
