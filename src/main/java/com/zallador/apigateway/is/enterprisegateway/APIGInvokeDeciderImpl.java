package com.zallador.apigateway.is.enterprisegateway;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.APIGInvokeDecider;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.lic.KeyInfo;

import java.util.List;
import java.util.function.Predicate;

/**
 * <p>
 * Decides for an incoming request whether it is handed to API Gateway
 * ({@link APIGInvokeDecider}).
 * </p>
 */
public class APIGInvokeDeciderImpl implements APIGInvokeDecider {

  private static final String STR_ACCESS_APIS_THROUGH_EXTERNAL_PORT =
      "forwardInternalAPIsRequest";

  private static final String STR_APIS_ACCESSIBLE_Through_External_Port =
      "APIsAccessibleThroughExternalPort";

  private static final String STR_APIURIs = "APIURIs";

  private static final String STR_EXTENDED = "extended";

  private static final PGLoggingResources LOG_RES =
      new PGLoggingResources(APIGInvokeDeciderImpl.class,
          ILoggerProvider.LoggingFacility.MEN_RUNTIME);

  /**
   * <p>
   * returns true if the request should be handled by API Gateway: the
   * PolicyManagementGateway is licensed, the request is not a mediator
   * request, forwarding of internal API requests is disabled and the request
   * URL matches one of the configured internal API URIs.
   * </p>
   * <p>
   * Otherwise, this method will return false and let the existing IS
   * handler continue with the request processing.
   * </p>
   *
   * @see com.wm.app.b2b.server.APIGInvokeDecider#isAPIGInvoke(com.wm.app.b2b.server.HTTPState)
   */
  @Override
  public boolean isAPIGInvoke(HTTPState state) {

    LOG_RES.logger().traceString(
        "APIGInvokeDecider Invocation request check started");

    APIGRequestProcessorImpl requestProc = new APIGRequestProcessorImpl();

    boolean policyManagementGatewayLicensed =
        KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed();
    LOG_RES.logger().traceString(
        () -> "policyManagementGatewayLicensed - " + policyManagementGatewayLicensed);
    if (!policyManagementGatewayLicensed) {
      return false;
    }

    String requestUrl = state.getRequestUrl();

    if (state.getHttpRequestUrlQuery() != null) {
      requestUrl += "?" + state.getHttpRequestUrlQuery();
    }

    boolean mediatorRequest = requestProc.isMediatorRequest(requestUrl);
    LOG_RES.logger().traceString(() -> "is Mediator Request " + mediatorRequest);
    if (mediatorRequest) {
      return false;
    }

    // check for external port
    ConfigurationManager configurationManager =
        (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
    Configuration extendedConfiguration = configurationManager.getConfiguration(STR_EXTENDED);
    String accessAPIsThroughExternalPorts =
        (String) extendedConfiguration.getProperties().get(STR_ACCESS_APIS_THROUGH_EXTERNAL_PORT);

    LOG_RES.logger().traceString(
        () -> "accessAPIsThroughExternalPorts " + accessAPIsThroughExternalPorts);

    if ("true".equalsIgnoreCase(accessAPIsThroughExternalPorts)) {
      return false;
    }

    // requests to the configured internal API URIs are handled by API Gateway
    Configuration configuration =
        configurationManager.getConfiguration(STR_APIS_ACCESSIBLE_Through_External_Port);

    @SuppressWarnings("unchecked")
    List<String> apiURIs = (List<String>) configuration.getProperties().get(STR_APIURIs);

    if (apiURIs == null || apiURIs.isEmpty()) {
      return false;
    }

    String accessURI = new String(requestUrl);

    Predicate<String> p = uri -> accessURI.indexOf(uri) > -1;

    boolean anyMatch = apiURIs.stream().anyMatch(p);

    LOG_RES.logger().traceString(() -> "is request URI Matches with Internal APIs " + anyMatch);

    return anyMatch;

  }
}
