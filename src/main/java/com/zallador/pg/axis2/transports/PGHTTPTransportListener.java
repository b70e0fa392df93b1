/*
 * Screens every incoming /ws request with the gateway filter processors, then decides who handles
 * it. A filter rejection ends the request with a 403 and no cookies, and a free-forever rejection
 * is answered by a helper. A schema URL that carries only a service key gets the API name added,
 * so later code sees the full path. Native services and WSDL/XSD fetches go to the parent
 * listener. Known REST services and CORS preflights go to dedicated handlers. Anything else has
 * its Content-Type rewritten before the parent runs it. The printServiceWSDL override builds WSDL
 * and XSD documents for virtual services that have no native descriptor.
 */
package com.zallador.pg.axis2.transports;

import com.zallador.apigateway.api.model.APIWsdlParams;
import com.zallador.apigateway.api.model.WsdlMode;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.soap.WSDLWSPolicyHandler;
import com.zallador.apigateway.core.soap.XmlSchemaResolver;
import com.zallador.apigateway.is.util.FreeForeverUtils;
import com.zallador.pg.APIGatewayFilterProcessorDataProviderIS;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.dispatch.PGServiceFindResult;
import com.zallador.pg.dispatch.PGServiceFinder;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.exceptions.APIGatewayFilterProcessorException;
import com.zallador.pg.exceptions.FreeForeverProcessorException;
import com.zallador.pg.filter.APIGatewayFilterProcessorData;
import com.zallador.pg.filter.APIGatewayFilterProcessorDataProvider;
import com.zallador.pg.filter.FilterProcessorFactory;
import com.zallador.pg.http.CORSHttpHandler;
import com.zallador.pg.http.MediatorHttpHandler;
import com.zallador.pg.http.RestMessageContextFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.VersioningUtils;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.net.HttpHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.axis2.util.Utils;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.ws.commons.schema.XmlSchema;

/**
 * HTTP transport listener for /ws calls that runs the gateway filters and routes virtual service invocations.
 */
public class PGHTTPTransportListener extends HTTPTransportListener {

  static final PGLoggingResources LOG_RES = new PGLoggingResources(ISSSLTransport.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);
  protected static final PGLogger LOGGER = LOG_RES.logger();

  /**
   * Set as the response type by every WSDL and XSD writer below.
   */
  private static final String CONTENT_TYPE_XML = "text/xml";

  @Override
  public boolean process(ProtocolState state) throws IOException, AccessException {

    /* FILTER PROCESSING */
    try {
      // One provider wraps the state for all filters, while each filter gets its own data object.
      // An exception from one filter leaves forEach, so the filters after it never see the
      // request.
      APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider = new APIGatewayFilterProcessorDataProviderIS(state);

      FilterProcessorFactory.getFilterProcessors()
                            .stream()
                            .forEach(filterProcessor -> filterProcessor.handleIncoming(new APIGatewayFilterProcessorData(apiGatewayFilterProcessorDataProvider)));
    } catch (APIGatewayFilterProcessorException e) {
      final HTTPResponse response = state.getResponse();
      // Drops any cookie already set on the response, so it is not sent out with the rejection.
      response.getHeader().clearField("Set-Cookie");
      response.getHeader().setResponse(HttpStatus.SC_FORBIDDEN, HttpStatus.getStatusText(HttpStatus.SC_FORBIDDEN));
      // Returns without calling the parent, so the rejected request is never dispatched.
      return true;
    } catch (FreeForeverProcessorException e) {
      // The helper writes the status code and message carried by the exception and supplies the
      // return value.
      return FreeForeverUtils.handleFreeForeverProcessorException(state.getResponse(), e.getStatusCode(), e.getStatusMessage());
    }

    String requestURL = state.getReqHdr().getRequestUrl();
    if (HttpUtils.isXSDRequest(requestURL)) {
      // Returns "" unless the URL has the form ws/KEY?... with exactly two path parts and KEY
      // names a known service.
      String serviceName = computeRequestWithoutServiceName(requestURL);
      if (LOGGER.isDebugEnabled()) LOGGER.debugString("PGHTTPTransportListener: xsd request: missing service name: |" + serviceName + "|");
      if (serviceName.length() > 0) {
        // For example, "/ws/KEY?xsd=a.xsd" with API name "Name" becomes "/ws/Name/KEY?xsd=a.xsd".
        // quoteReplacement keeps any '$' or '\' in the name literal.
        String newRequestURL = requestURL.replaceFirst("/ws", Matcher.quoteReplacement("/ws/" + serviceName));
        // The state, the header and the request each hold a copy of the URL, so all three are
        // overwritten to keep them in agreement.
        state.setHttpRequestUrl(newRequestURL);
        state.getReqHdr().overwriteReqUrl(newRequestURL);
        state.getRequest().overwriteReqUrl(newRequestURL);
        requestURL = newRequestURL;
      }

    }

    if (LOGGER.isDebugEnabled()) LOGGER.debugString("PGHTTPTransportListener: remoteAddr: " + state.getRemoteAddr() + ", request: " + requestURL);
    /*
     * 1. native/non-pg invocations and wsdl/xsd requests go to super.process
     * 2. known rest services are handled by the mediator
     * 3. OPTIONS with Origin and Access-Control-Request-Method is a CORS pre-flight
     * 4. otherwise the regular pipeline runs
     */

    // if native/non-pg = regular
    if (isNonPGInvoke(requestURL)) return super.process(state);

    // The flag is checked first, so the bean lookup and the REST tree search only run when the
    // extended setting is on.
    if (BaseUtils.getPropertyAsBoolean("extended", "apig_rest_service_redirect") && isKnownRestService(requestURL)) {
      MediatorHttpHandler handler = new MediatorHttpHandler("ws");
      return handler.process(state);
    }

    // OPTIONS
    // origin
    // Access-Control-Request-Method
    if (isCORSPreflightRequest(state)) {
      CORSHttpHandler handler = new CORSHttpHandler("ws");
      return handler.process(state);
    }

    // Content-Type rewriting is applied only on this last path, never to native, REST, CORS or
    // WSDL/XSD requests.
    resetCustomContentTypes(state);

    return super.process(state);
  }

  private boolean isCORSPreflightRequest(ProtocolState state) {
    HttpHeader reqHdr = state.getReqHdr();
    // All three conditions must hold; a request missing either header takes the regular pipeline.
    return (reqHdr.getRequestType() == 5 && reqHdr.getFieldValue("Origin") != null && reqHdr.getFieldValue("Access-Control-Request-Method") != null);
  }

  /**
   * Replaces the Content-Type header with the configured custom content type, if one is mapped for it. A multipart/form-data
   * mapping keeps the boundary of the original header. Without Content-Type and SOAPAction headers the default content type is set.
   * 
   * @param state
   */
  protected void resetCustomContentTypes(ProtocolState state) {
    // The configured map is keyed by the exact Content-Type string the client sent. For example,
    // "text/plain; charset=UTF-8" matches only a key written exactly that way.
    HttpHeader reqHdr = state.getReqHdr();
    String soapActionHeader = reqHdr.getFieldValue("SOAPAction");
    String contentType = reqHdr.getFieldValue("Content-Type");

    if (contentType != null) {
      // The custom content-type configuration is fetched from the bean on every request that has a
      // Content-Type.
      IConfigurationManager manager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
      final Configuration configuration = manager.getConfiguration("customContentTypes");
      Map<String, Object> properties = configuration.getProperties();
      if (properties.containsKey(contentType)) {
        String computedContentType = (String) properties.get(contentType);
        // The charset is taken from the client's original header, not from the mapped value.
        String charSetEncoding = TransportUtils.getCharSetEncoding(contentType);

        if ("multipart/form-data".equals(computedContentType)) {
          // For example, a client value "x/y; boundary=abc" mapped to "multipart/form-data" yields
          // "multipart/form-data;boundary=abc".
          String boundary = addBoundaryInformation(contentType);
          if (boundary != null) computedContentType = computedContentType + ";" + boundary;
        }

        // setting content-type of target request based on it
        setContentEncodingHeader(reqHdr, state, computedContentType, charSetEncoding);
        // Keeps the client's original Content-Type under a separate header after the real one has
        // been replaced.
        reqHdr.setField("custom-content-type", contentType);
      }
    } else if (soapActionHeader == null) {// no Content-Type and no SOAPAction, so set the default content-type
      setDefaultContentType(state, reqHdr);
    }

  }

  /**
   * Sets the content type on the header and on the content info of the state.
   * 
   */
  public static void setContentEncodingHeader(HttpHeader hdr, ProtocolState state, String header, String charEncoding) {
    hdr.setField("Content-Type", header);
    // The cast requires the state to be an HTTPState; any other ProtocolState fails here with a
    // ClassCastException.
    ContentInfo contentInfo = ((HTTPState) state).getContentInfo();
    contentInfo.setContentType(header);

    // do it only when there is a charset in the contentType of the original request
    if (charEncoding != null) contentInfo.setContentEncoding(charEncoding);

  }

  public static void setDefaultContentType(ProtocolState state, HttpHeader reqHdr) {
    final int requestType = reqHdr.getRequestType();
    // Only request types 1 and 2 get a default; any other type is left without a Content-Type.
    if (requestType == 2 || requestType == 1) {
      setContentEncodingHeader(reqHdr, state, "application/json", null);
      // Marker header recording that the gateway added the Content-Type rather than the client
      // sending it.
      reqHdr.setField("pg.isContentType.added", "true");
    }
  }

  public static boolean isKnownRestService(String requestURL) {

    // A new finder is built on each call and only borrows the service tree of the factory's
    // finder, so the bean's own finder is not reconfigured.
    RestMessageContextFactory beanFactory = (RestMessageContextFactory) BeanConfigUtil.getInstance().getBean("restMessageContextFactory");
    RestServiceFinder serviceFinder = new RestServiceFinder();
    serviceFinder.setDirective("ws");
    serviceFinder.setServiceTree(beanFactory.getServiceFinder().getServiceTree());
    ServiceFinderMatch match = serviceFinder.findServiceFromURL(requestURL);
    // A match counts as known only when it resolves to a service key.
    return match.getServiceKey() != null;
  }

  protected boolean isNonPGInvoke(String requestURL) {
    // A URL whose descriptor name has no native web service descriptor is treated as a virtual
    // service call.
    WSDServiceName uriDesc = new WSDServiceName(requestURL);
    NSWSDescriptor theWSD = Namespace.getWebServiceDescriptor(uriDesc.getWsdNSName());
    boolean isAVirtualServiceInvoke = (theWSD == null);

    // True when the URL is non-null and either names a native service or is any WSDL, follow-up
    // WSDL or XSD request. Virtual SOAP invocations give false.
    return (requestURL != null && (!isAVirtualServiceInvoke || HttpUtils.isWSDLRequest(requestURL) || HttpUtils.isSubsequentWSDLRequest(requestURL) || HttpUtils.isXSDRequest(requestURL)));
  }

  @Override
  protected void printServiceWSDL(String uri, MessageContext msgContext, AxisHttpRequest requestAdapter, AxisHttpResponse responseAdapter) throws AccessException, AxisFault, SocketException, NSException {
    WSDServiceName wsdSvcName = new WSDServiceName(uri);
    NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName());
    // Read on every WSDL request, so a change to the port layout setting applies to the next
    // fetch.
    WsdlMode wsdlMode = WsdlMode.getMode(ExtendedSettingsUtils.getWsdlPortLayout());

    LOGGER.debugString(() -> "PGHTTPTransportListener: " + uri + ", wsd: " + wsd);

    // the wsdl must not be cached
    responseAdapter.setHeader("Cache-Control", "no-cache, no-store");

    if (wsd != null) {
      super.printServiceWSDL(uri, msgContext, requestAdapter, responseAdapter);
      return;
    } else {
      PGServiceFindResult findResult = new PGServiceFindResult();
      // Takes the path after the service context path, trims its slashes and splits it on '/' into
      // the segments PGServiceFinder resolves.
      String serviceOpPart = Utils.getServiceAndOperationPart(uri, msgContext.getConfigurationContext().getServiceContextPath());
      if (serviceOpPart != null) {
        serviceOpPart = VersioningUtils.removeLeadingAndTrailingSlash(serviceOpPart);
        String[] pathElementsArray = serviceOpPart.split("/");
        if (pathElementsArray.length > 0) {
          ArrayList<String> pathElementsCollection = new ArrayList<>(Arrays.asList(pathElementsArray));
          PGServiceFinder serviceFinder = new PGServiceFinder();
          // Marks the context as non-REST before the finder reads it.
          msgContext.setDoingREST(false);
          findResult = serviceFinder.findServiceFromURL(msgContext, pathElementsCollection);
        }
      }
      if (LOGGER.isDebugEnabled()) LOGGER.debugString("PGHTTPTransportListener: " + findResult);
      if (!findResult.isServiceFound()) super.printServiceWSDL(uri, msgContext, requestAdapter, responseAdapter);
      else {
        String wsdlName = wsdSvcName.getParameter("wsdl");
        String xsdName = wsdSvcName.getParameter("xsd");

        // The xsd parameter is checked first, so it wins even when a wsdl parameter is also
        // present. In MEDIATOR_COMP mode every WSDL request is handled by printMediatorWSDL;
        // otherwise a named WSDL is a sub-document and no name means the root WSDL.
        if (xsdName != null) {
          printXSD(responseAdapter, findResult.getService(), xsdName);
        } else if (wsdlMode == WsdlMode.MEDIATOR_COMP) {
          printMediatorWSDL(requestAdapter, responseAdapter, findResult.getService(), wsdlName);
        } else if (wsdlName != null) {
          printSubWSDL(responseAdapter, findResult.getService(), wsdlName);
        } else {// root wsdl
          printWSDL(responseAdapter, findResult, wsdlMode);
        }
      }
    }
  }

  private void printXSD(AxisHttpResponse responseAdapter, AxisService service, String xsdName) throws AxisFault {
    try {

      responseAdapter.setStatus(HttpStatus.SC_OK);
      responseAdapter.setContentType(CONTENT_TYPE_XML);

      // make sure the requested schema can be resolved by name
      checkSchemaResolve(service, xsdName);

      if (LOGGER.isDebugEnabled()) LOGGER.debugString("PGHTTPTransportListener: printXSD - xsdName: " + xsdName);

      service.printXSD(responseAdapter.getOutputStream(), xsdName);
    } catch (Exception e) {
      LOGGER.errorString("PGHTTPTransportListener: printXSD error: " + e);
      // Any failure, including one from writing the stream after the status was set, is rethrown
      // as an AxisFault.
      throw AxisFault.makeFault(e);
    }
  }

  private void checkSchemaResolve(AxisService service, String xsdName) {
    Map<String, XmlSchema> mappingTable = XmlSchemaResolver.setupSchemaStructures(service);
    if (mappingTable != null) {
      XmlSchema refSchema = mappingTable.get(xsdName); // if found do nothing
      if (refSchema == null) {
        // schema not found, search by the file name of the source URI
        Map<String, XmlSchema> schemaMap = new HashMap<>();
        for (Map.Entry<String, XmlSchema> e:mappingTable.entrySet()) {
          XmlSchema schema = e.getValue();
          String sourceURI = schema.getSourceURI() == null ? "" : schema.getSourceURI();
          int offName = sourceURI.lastIndexOf('/');
          String schemaFileName = (offName >= 0) ? sourceURI.substring(offName) : sourceURI;
          // Every match uses the same key, so when several source URIs contain the name, the last
          // one iterated stays.
          if (schemaFileName.indexOf(xsdName) >= 0) schemaMap.put(xsdName, schema);
        }
        mappingTable.putAll(schemaMap);
      }
    }
  }

  private void printWSDL(AxisHttpResponse responseAdapter, PGServiceFindResult findResult, WsdlMode wsdlMode) throws AxisFault {

    responseAdapter.setStatus(HttpStatus.SC_OK);
    responseAdapter.setContentType(CONTENT_TYPE_XML);

    // The WSDL is generated by the API manager for the API registered under the service key, using
    // the gateway's endpoints for that API.
    APIWsdlParams.APIWsdlConsumerParams wsdlParams = new APIWsdlParams.APIWsdlConsumerParams(true);
    wsdlParams.setWsdlMode(wsdlMode);

    APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
    APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
    BaseGatewayAPI api = engine.getAPI(findResult.getServiceKey());
    if (LOGGER.isDebugEnabled()) LOGGER.debugString("PGHTTPTransportListener: printWSDL - api: " + api + ", wsdlMode: " + wsdlMode);
    // If no API is registered for the key, the response keeps status 200 and the XML type but gets
    // an empty body.
    if (api != null) {
      try {
        String wsdl = apiManager.getWsdl(api, Arrays.asList(apiManager.getGatewayEndPoints(api)), wsdlParams);
        // apply workarounds
        wsdl = handleSpecials(wsdl, findResult.getService());
        // *now append wsdl to response
        if (LOGGER.isDebugEnabled()) LOGGER.debugString("PGHTTPTransportListener: printWSDL - put wsdl to adapter, size = " + (wsdl == null ? 0 : wsdl.length()));
        // Written as UTF-8, matching the encoding handleSpecials uses to read the service's WSDL.
        if (wsdl != null) responseAdapter.getOutputStream().write(wsdl.getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        LOGGER.errorString("PGHTTPTransportListener: printWSDL error: " + e);
        throw AxisFault.makeFault(e);
      }
    }
  }

  private void printMediatorWSDL(AxisHttpRequest requestAdapter, AxisHttpResponse responseAdapter, AxisService service, String wsdlName) throws AxisFault, SocketException {
    responseAdapter.setStatus(HttpStatus.SC_OK);
    responseAdapter.setContentType(CONTENT_TYPE_XML);

    // With no wsdl name the service prints its full WSDL, otherwise the named user WSDL; both use
    // the host taken from the request.
    if (wsdlName == null) service.printWSDL(responseAdapter.getOutputStream(), getHost(requestAdapter));
    else {
      service.printUserWSDL(responseAdapter.getOutputStream(), wsdlName, getHost(requestAdapter));
    }
  }

  private String handleSpecials(String wsdl, AxisService axisService) {
    try {
      wsdl = removeNativeWSPolicies(wsdl);

      // ws policies of the native wsdl of the axis service
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      // The native WSDL is rendered into memory only to supply the policies that are copied
      // across.
      axisService.printWSDL(bo);

      // The buffer is decoded as UTF-8.
      WSDLWSPolicyHandler wsPolHandler = new WSDLWSPolicyHandler(new String(bo.toByteArray(), StandardCharsets.UTF_8));
      String updatedWsdl = wsPolHandler.transferWSPolicies(wsdl);
      // A null result leaves the policy-stripped WSDL from the first step.
      if (updatedWsdl == null) return wsdl; // no transfer of ws policies

      return updatedWsdl;
    } catch (Exception e) {

      LOGGER.errorString("PGHTTPTransportListener: handleSpecials error: " + e);
      // If the strip step itself failed, this is the unmodified input.
      return wsdl;// return not updated version
    }

  }

  private String removeNativeWSPolicies(String wsdl) {
    WSDLWSPolicyHandler wsPolHandler = new WSDLWSPolicyHandler(wsdl);
    return wsPolHandler.removeWSPolicyEntries();
  }

  private void printSubWSDL(AxisHttpResponse responseAdapter, AxisService service, String wsdlName) throws AxisFault {
    responseAdapter.setStatus(HttpStatus.SC_OK);
    responseAdapter.setContentType(CONTENT_TYPE_XML);
    // Unlike the mediator path, no host is passed when writing the sub-WSDL.
    service.printUserWSDL(responseAdapter.getOutputStream(), wsdlName);
  }

  /**
   * Returns the boundary part of the client's content type, e.g. from Content-Type:multipart/form-data; boundary=----xyz,
   * or null if there is none.
   */
  private static String addBoundaryInformation(String contentTypeFromClient) {
    // 1. check if boundary is available:
    int startOfBoundary = contentTypeFromClient.indexOf("boundary");
    // Returns everything from "boundary" to the end of the header, including any parameters after
    // it. For example, "multipart/x; boundary=ab" gives "boundary=ab".
    if (startOfBoundary != -1) return contentTypeFromClient.substring(startOfBoundary);
    return null;
  }

  private String computeRequestWithoutServiceName(String requestURL) {
    String name = "";
    // Uses the gateway's own slash-trimming helper, not the Axis2 Utils imported above.
    requestURL = com.zallador.pg.utils.Utils.removeLeadingAndTrailingSlash(requestURL);

    int off = requestURL.indexOf('?');
    // A '?' is required past the first character; without one no service name is computed.
    if (off > 0) {
      String[] xsdParts = requestURL.substring(0, off).split("/");
      if (xsdParts.length == 2) {
        PGServiceFinder serviceFinder = new PGServiceFinder();
        String serviceKey = xsdParts[1];
        Service service = serviceFinder.getServiceByKey(serviceKey);
        if (service != null) name = service.getApiName();
      }
    }
    // A service with a null API name still yields "", so the caller's length check stays safe.
    return name == null ? "" : name;
  }

}
