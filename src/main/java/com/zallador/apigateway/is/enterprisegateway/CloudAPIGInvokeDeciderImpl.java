/*
 * Decides on cloud installations whether IS hands a request to API Gateway. Empty URLs and admin
 * UI requests (WmRoot, .dsp) stay with IS, and so do URLs that APIGRequestProcessorImpl recognises
 * as mediator services. Everything else goes to the gateway. When Basic credentials are present
 * and a system property gives an integration cloud URL, the credentials are verified there and the
 * matching IS user is set on the current invoke state. A verification failure returns false.
 */
package com.zallador.apigateway.is.enterprisegateway;

import com.zallador.apigateway.auth.connection.CloudThirdPartyLoginVerifier;
import com.zallador.apigateway.auth.model.UserObject;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.APIGInvokeDecider;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Map;

/**
 * <p>
 * Decides for an incoming request whether it is handed to API Gateway
 * ({@link APIGInvokeDecider}) when running in the cloud.
 * </p>
 */
public class CloudAPIGInvokeDeciderImpl implements APIGInvokeDecider
{
  /**
   * This is the name of the system property that retrieveICURL reads to get the integration cloud
   * URL.
   */
  private static final String ICinstance = "watt.cloudthirdpartylogin.url";

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(CloudAPIGInvokeDeciderImpl.class,
      ILoggerProvider.LoggingFacility.MEN_RUNTIME);

  /**
   * <p>
   * returns false for empty, WmRoot or .dsp requests, for mediator requests
   * and when the Basic authentication against the integration cloud fails.
   * </p>
   * <p>
   * Otherwise, this method will return true.
   * </p>
   *
   * @see com.wm.app.b2b.server.APIGInvokeDecider#isAPIGInvoke(com.wm.app.b2b.server.HTTPState)
   */
  @Override
  public boolean isAPIGInvoke(HTTPState state)
  {
    LOG_RES.logger().traceString("APIGInvokeDecider Invocation request check started");
    APIGRequestProcessorImpl requestProc = new APIGRequestProcessorImpl();

    String requestUrl = state.getRequestUrl();

    // A null URL skips this check. For example, "/WmRoot/index.dsp" returns false here.
    if(requestUrl != null && (requestUrl.trim().isEmpty() || requestUrl.contains("WmRoot") || requestUrl.contains(".dsp")))
    {
      return false;
    }
    if(state.getHttpRequestUrlQuery() != null)
    {
      requestUrl += "?" + state.getHttpRequestUrlQuery();
    }
    boolean isMediatorRequest = requestProc.isMediatorRequest(requestUrl);
    if(isMediatorRequest)
    {
      LOG_RES.logger().traceString("isVirutalAPI request - " + true);
      return false;
    }

    String userName = null;
    String password = null;
    // Verify user and password
    Map<String, String> headers = state.getReqHdr().getFieldsMap();
    if(headers != null)
    {
      String authorization = headers.get("Authorization");
      // The "Basic" prefix test is case-sensitive. Any other scheme, or no header at all, leaves
      // the credentials null, and the method goes on to return true.
      if(authorization != null && authorization.startsWith("Basic"))
      {
        // Authorization: Basic base64credentials
        String base64Credentials = authorization.substring("Basic".length()).trim();
        String credentials;
        try
        {
          // Base64 that does not decode raises IllegalArgumentException, which is caught and
          // turned into false.
          credentials =
              new String(Base64.getDecoder().decode(base64Credentials), Charset.forName("UTF-8"));
        } catch(IllegalArgumentException e)
        {
          LOG_RES.logger().traceString("User authentication failed");
          return false;
        }
        // credentials = username:password
        final String[] values = credentials.split(":", 2);
        if(values.length == 2)
        {
          userName = values[0];
          password = values[1];
        }
      }
    }
    if(userName != null && password != null)
    {
      // Apigateway component validates the user and password if
      // Integration cloud URL is available.
      String integrationCloudURL = retrieveICURL();
      // Without an integration cloud URL, the credentials are not checked and the request still
      // returns true.
      if(integrationCloudURL != null && !integrationCloudURL.isEmpty())
      {
        try
        {
          CloudThirdPartyLoginVerifier samlIssuer =
              new CloudThirdPartyLoginVerifier(integrationCloudURL);
          UserObject userInfo = samlIssuer.getUserObject(userName, password);

          InvokeState is = InvokeState.getCurrentState();

          // The IS user is set only when the verifier returned user info and an invoke state
          // exists. A null userInfo still ends in true.
          if(userInfo != null && is != null)
          {
            User user = UserManager.getUser(userInfo.getUser_name());

            InvokeState.setCurrentState(is);
            InvokeState.setCurrentUser(user);

          }
        } catch(Exception e)
        {
          // Any exception during verification or user lookup rejects the request for the gateway.
          LOG_RES.logger().traceString("User authentication failed");
          return false;

        }
      }
    }
    return true;
  }

  private String retrieveICURL()
  {
    return System.getProperty(ICinstance);
  }
}
