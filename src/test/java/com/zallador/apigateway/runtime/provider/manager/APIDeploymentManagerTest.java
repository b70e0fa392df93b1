package com.zallador.apigateway.runtime.provider.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.importer.impl.ImporterFactoryTest;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.SynapseDelegator;
import com.zallador.apigateway.runtime.provider.service.rest.RestService;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.List;

import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.junit.jupiter.api.Test;

class APIDeploymentManagerTest {

    static final String ORDERS = "openapi: 3.0.1\n"
            + "info:\n  title: RoutedOrders\n  version: '1.0'\n"
            + "servers:\n  - url: http://127.0.0.1:8080/orders\n"
            + "paths:\n"
            + "  /orders/{id}:\n    get:\n      parameters:\n        - name: id\n          in: path\n"
            + "          required: true\n          schema:\n            type: string\n"
            + "      responses:\n        '200':\n          description: ok\n";

    /**
     * Registered and activated as the API manager does it, the API gets its default routing policy to the
     * server of its definition; a request path then leads to its service, resource and routing mediator.
     */
    @Test
    void deploysRoutedRestApiAndFindsItByPath() throws Exception {
        GatewayStart.behindLicenceCheck();
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        APIManager apiManager = beans.getBean(APIManager.BEAN_NAME);
        RESTGatewayAPI api = ImporterFactoryTest.importFile(ORDERS, "orders.yaml", "openapi");
        api.setId("routed-orders");
        DefaultAPIGatewayEngine.getInstance().registerAPI(api);
        APIResponse activated = apiManager.activateAPI(api, new ImporterContext());
        assertEquals(APIResponse.ResponseStatus.SUCCESS, activated.getResponseStatus(), activated.getErrorReason());

        RestServiceFinder finder = beans.getBean("restServiceFinder");
        ServiceFinderMatch match = finder.findServiceFromURL("/gateway/RoutedOrders/1.0/orders/7?full=true");
        assertEquals("routed-orders", match.getServiceKey());
        assertEquals("/orders/7", match.getResourcePath());
        RestService service = (RestService) apiManager.getRuntimeServiceProvider().getService("routed-orders", ServiceType.REST);
        RestMessageContext request = new RestMessageContext();
        service.validateResource(request, match, "GET");
        assertEquals("/orders/{id}", request.getResourcePath());
        ServiceFinderMatch unknown = finder.findServiceFromURL("/gateway/RoutedOrders/1.0/orders/7/lines");
        RestMessageContext unknownRequest = new RestMessageContext();
        assertThrows(Exception.class, () -> service.validateResource(unknownRequest, unknown, "GET"));
        assertEquals(404, unknownRequest.getResponseCode());

        request.setProperty("HTTP_METHOD_OBJECT", MethodType.GET);
        List<IPolicy> inSequence = new ArrayList<>(service.getInsequenceForCurrentInvoke(request).getList());
        RuntimePolicyAction routing = (RuntimePolicyAction) inSequence.get(inSequence.size() - 1);
        assertEquals("straightThroughRouting", routing.getPolicyTemplateKey());
        SendMediator send = (SendMediator) ((SynapseDelegator) routing.getDelegate()).getMediator();
        assertEquals("http://127.0.0.1:8080/orders/${sys:resource_path}", ((DelegatorEndpoint) send.getEndpoint()).getDefinition().getAddress());
    }

    /** A redeploy with another endpoint prefix moves the API's path; an undeploy removes it. */
    @Test
    void redeployMovesThePathAndUndeployRemovesIt() throws Exception {
        GatewayStart.behindLicenceCheck();
        APIDeploymentManager runtime = BeanConfigUtil.getInstance().getBean(APIDeploymentManager.BEAN_NAME);
        RestServiceFinder finder = BeanConfigUtil.getInstance().getBean("restServiceFinder");
        String definition = ORDERS.replace("RoutedOrders", "MovedOrders");
        RESTGatewayAPI api = ImporterFactoryTest.importFile(definition, "o.yaml", "openapi");
        api.setId("moved-orders");
        runtime.deployService(api, null, null, false, null);
        RESTGatewayAPI moved = ImporterFactoryTest.importFile(definition, "o.yaml", "openapi");
        moved.setId("moved-orders");
        moved.setApiEndpointPrefix("shop");
        runtime.deployService(moved, api, null, null, false, null);

        assertNull(finder.findServiceFromURL("/gateway/MovedOrders/1.0/orders/7").getServiceKey());
        assertEquals("moved-orders", finder.findServiceFromURL("/gateway/shop/MovedOrders/1.0/orders/7").getServiceKey());
        Service removed = runtime.undeployService("moved-orders", ServiceType.REST, "MovedOrders", null, null, null, false);
        assertEquals("moved-orders", removed.getApiId());
        assertNull(finder.findServiceFromURL("/gateway/shop/MovedOrders/1.0/orders/7").getServiceKey());
    }

    /**
     * A preflight names the method it asks for in any case: "get" finds the GET operation's
     * sequences, and a method the API does not know falls back to the API's own fault sequence.
     */
    @Test
    void preflightFindsTheRequestedMethodInAnyCase() throws Exception {
        GatewayStart.behindLicenceCheck();
        APIDeploymentManager runtime = BeanConfigUtil.getInstance().getBean(APIDeploymentManager.BEAN_NAME);
        RESTGatewayAPI api = ImporterFactoryTest.importFile(ORDERS.replace("RoutedOrders", "PreflightOrders"), "p.yaml", "openapi");
        api.setId("preflight-orders");
        runtime.deployService(api, null, null, false, null);
        RestService service = (RestService) runtime.getService("preflight-orders", ServiceType.REST);

        RestMessageContext get = new RestMessageContext();
        get.setResourcePath("/orders/{id}");
        get.setProperty("HTTP_METHOD_OBJECT", MethodType.GET);
        assertNotSame(service.getTargetInLineFaultSequence(), service.getFaultsequenceForCurrentInvoke(get));
        assertSame(service.getFaultsequenceForCurrentInvoke(get), service.getFaultsequenceForCurrentInvoke(preflight("get")));
        assertSame(service.getTargetInLineFaultSequence(), service.getFaultsequenceForCurrentInvoke(preflight("PROPFIND")));
    }

    private static RestMessageContext preflight(String requestedMethod) {
        RestMessageContext preflight = new RestMessageContext();
        preflight.setResourcePath("/orders/{id}");
        preflight.setProperty("HTTP_METHOD_OBJECT", MethodType.OPTIONS);
        preflight.setPreflightRequest(true);
        RuntimeHttpUtils.getRequestHeaders(preflight).put("Access-Control-Request-Method", requestedMethod);
        return preflight;
    }
}
