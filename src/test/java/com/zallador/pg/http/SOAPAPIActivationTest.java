/*
 * Creates a SOAP API in the gateway's own definition form with its WSDL inline, then activates it.
 * The test checks three things: the service finder resolves the API's path segments to its id, the
 * operation carries one routing mediator, and the Axis2 service's operation is received by
 * PGProxyMessageReceiver. After deactivation it checks that the service manager and the Axis2
 * configuration both drop the service. Nothing is sent to the native address.
 */
package com.zallador.pg.http;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.doc;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.axis2.description.AxisService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.apigateway.runtime.provider.service.soap.PGService;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.PGProxyMessageReceiver;
import com.zallador.pg.dispatch.PGServiceFinder;
import com.zallador.pg.service.ServiceManager;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * A SOAP API made through the API resource (in the gateway's own form, its WSDL inline) is deployed to the
 * SOAP runtime when activated: its service is found by the web service path, its operation carries the API's
 * routing, and its Axis2 service's operations are received by the gateway. Deactivation takes it out again.
 */
class SOAPAPIActivationTest {

    /**
     * A document/literal WSDL with one operation, echo, whose soapAction is urn:echo.
     * SOAPAPICallTest reuses it and replaces the soap:address string with its own native URL.
     */
    static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
            + " xmlns:tns='urn:echo' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:echo'>"
            + "<types><xsd:schema targetNamespace='urn:echo'><xsd:element name='echo' type='xsd:string'/>"
            + "<xsd:element name='echoResponse' type='xsd:string'/></xsd:schema></types>"
            + "<message name='in'><part name='p' element='tns:echo'/></message><message name='out'><part name='p' element='tns:echoResponse'/></message>"
            + "<portType name='Echo'><operation name='echo'><input message='tns:in'/><output message='tns:out'/></operation></portType>"
            + "<binding name='EchoBinding' type='tns:Echo'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='echo'><soap:operation soapAction='urn:echo'/><input><soap:body use='literal'/></input>"
            + "<output><soap:body use='literal'/></output></operation></binding><service name='EchoService'><port name='EchoPort'"
            + " binding='tns:EchoBinding'><soap:address location='http://127.0.0.1:1/native/echo'/></port></service></definitions>";

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
    }

    @Test
    void activatedSoapApiIsDeployedToTheSoapRuntime() throws Exception {
        // The first eight characters of a random UUID keep the name unique across runs while
        // keeping it short.
        String name = "soapactivationtestEcho" + UUID.randomUUID().toString().substring(0, 8);
        // The definition gives type soap, the WSDL, the native URI array, and the echo operation
        // as enabled in namespace urn:echo.
        IData created = RestCalls.call(ResourceType.API, "POST", null, null, "apiName", name, "apiDefinition",
                doc("type", "soap", "wsdl", WSDL, "nativeUri", new String[] {"http://127.0.0.1:1/native/echo"},
                        "operationsInfo", new IData[] {doc("name", "echo", "namespace", "urn:echo", "enabled", Boolean.TRUE)}));
        String id = value(created, "apiResponse", "api", "id");
        // The SOAP service manager bean is looked up before the try block so it can be used both
        // to check deployment and to check removal.
        ServiceManager soap = BeanConfigUtil.getInstance().getBean(PGServiceFinder.SOAP_SERVICE_MANAGER);
        try {
            assertEquals("SOAP", value(created, "apiResponse", "api", "type"));
            assertEquals(Boolean.TRUE, value(RestCalls.call(ResourceType.API, "PUT", id, "activate"), "apiResponse", "api", "isActive"));
            // The finder is given the path segments [name, "1"] and must return a service whose
            // key equals the API id.
            assertEquals(id, new PGServiceFinder().findServiceFromURL(List.of(name, "1"), true).getServiceKey());
            PGService service = (PGService) soap.get(id);
            // The API's routing policy is enforced on the operation.
            assertEquals(1, service.getOperationForQName(new QName("urn:echo", "echo")).getTargetInLineInSequence().getAsSynapseMediators().size());
            // The PGService's Axis service id is the link to the matching service in the Axis2
            // configuration.
            String axisName = service.getAxisServiceId();
            AxisService axisService = PolicyGateway.getAxisConfiguration().getService(axisName);
            assertTrue(axisService.getOperationByAction("urn:echo").getMessageReceiver() instanceof PGProxyMessageReceiver);

            RestCalls.call(ResourceType.API, "PUT", id, "deactivate");
            // Once deactivated, the manager no longer holds an entry for the id, and the Axis2
            // configuration has no service under that name.
            assertNull(soap.get(id));
            assertNull(PolicyGateway.getAxisConfiguration().getServiceForActivation(axisName));
        } finally {
            // The delete sits in finally so the API is removed even when an assertion fails; the
            // check only requires that some response came back.
            assertNotNull(RestCalls.call(ResourceType.API, "DELETE", id, null));
        }
    }
}
