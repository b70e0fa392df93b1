/*
 * Routes API Gateway requests to an IS HTTP handler chosen by URL context, and decides whether a
 * URL names a registered gateway service. The current APIGState sits in a per-thread slot.
 * processRequest fills that slot if it is empty and clears it in finally. isMediatorRequest picks
 * its lookup by URL prefix: a GraphQL finder for /gql/, a REST finder for paths outside /ws/ with
 * a callback, mediator or gateway directive, and a path lookup for /ws/ paths.
 */
package com.zallador.apigateway.is.enterprisegateway;

import com.zallador.is.apigateway.APIGRequestProcessor;
import com.zallador.is.apigateway.APIGState;
import com.zallador.pg.axis2.transports.PGHTTPTransportListener;
import com.zallador.pg.dispatch.GraphQLServiceFinder;
import com.zallador.pg.dispatch.PGServiceFinder;
import com.zallador.pg.dispatch.RestServiceFinder;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.dispatch.ServicePathTree;
import com.zallador.pg.dispatch.model.Node;
import com.zallador.pg.http.GraphQLHTTPHandler;
import com.zallador.pg.http.MediatorHttpHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.VersioningUtils;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.ProtocolState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * This implementation will do the mediator request processing with APIGState
 */
public class APIGRequestProcessorImpl implements APIGRequestProcessor {

  private static final String WS_CONTEXT = "/ws/";
  private static final String MEDIATOR_CONTEXT = "/mediator/";
  private static final String CALLBACK = "/callback/";
  private static final String GRAPHQL = "/gql/";
  private static final String STR_WS = "ws";
  private static final String STR_SLASH = "/";
  private static ThreadLocal<APIGState> state = null;
  static {
    // There is one slot per thread, so getCurrentState only sees a state set earlier on the same
    // thread.
    state = new ThreadLocal<>();
  }

  public static APIGState getCurrentState() {
    return state.get();
  }

  public static void setCurrentState(APIGState currentState) {
    state.set(currentState);
  }

  /**
   * Dispatches the request to the handler matching its URL context.
   */
  @Override
  public APIGState processRequest(APIGState apiGatewayState) {
    APIGState apigState = state.get();
    if (apigState == null) {
      // A state that is already stored is kept while the handler runs, but finally still clears
      // it.
      setCurrentState(apiGatewayState);
    }
    try {
      ProtocolState protocolState = apiGatewayState.getProtocolState();
      String requestUrl = protocolState.getRequestUrl();
      HTTPHandler handler = null;
      // The checks run in a fixed order: /ws/ first, then /callback/, then /gql/. For example,
      // "/gateway/x/callback/y" goes to the callback handler. A URL containing /mediator/ gets a
      // MediatorHttpHandler with the "mediator" directive, and every other URL gets one with
      // "gateway".
      if (!requestUrl.contains(WS_CONTEXT)) {
        if (!requestUrl.contains(CALLBACK)) {
          if (!requestUrl.contains(GRAPHQL)) {
            String directive = "gateway";
            if (requestUrl.contains(MEDIATOR_CONTEXT)) {
              directive = "mediator";
            }
            handler = new MediatorHttpHandler(directive);
          } else {
            handler = new GraphQLHTTPHandler("gql");
          }
        } else {
          handler = HTTPDispatch.getHandler("callback");
        }
      } else {
        handler = HTTPDispatch.getHandler("ws");
      }
      handler.process(protocolState);

    } catch (AccessException | IOException e) {
      // Only AccessException and IOException become a fault flag on the returned state. Other
      // exceptions propagate once finally has run.
      apiGatewayState.setFault(true);
    } finally {
      // Clearing the slot keeps a thread that is reused for later work from carrying this
      // request's state into the next one.
      setCurrentState(null);
    }

    return apiGatewayState;
  }

  @Override
  public boolean isMediatorRequest(APIGState apiGatewayState) {
    ProtocolState protocolState = apiGatewayState.getProtocolState();
    String requestUrl = protocolState.getRequestUrl();

    // The query is appended so the finders see the same full URL that the deciders pass to the
    // String overload.
    if (protocolState.getHttpRequestUrlQuery() != null) {
      requestUrl += "?" + protocolState.getHttpRequestUrlQuery();
    }
    return isMediatorRequest(requestUrl);
  }

  @Override
  public boolean isMediatorRequest(String requestUrl) {
    boolean isRestServiceRedirect =
        BaseUtils.getPropertyAsBoolean("extended", "apig_rest_service_redirect");
    // This is a prefix check on the leading-slash form only. The /ws/ branch also accepts "ws/"
    // without a leading slash.
    if (requestUrl.startsWith(GRAPHQL)) {
      GraphQLServiceFinder finder =
          (GraphQLServiceFinder) BeanConfigUtil.getInstance().getBean("graphqlServiceFinder");
      ServiceFinderMatch finderMatch = finder.findServiceFromURL(requestUrl);
      return finderMatch != null && StringUtils.isNotEmpty(finderMatch.getServiceKey());
    } else if (!requestUrl.startsWith(WS_CONTEXT) && !requestUrl.startsWith(WS_CONTEXT.substring(1))) {
      RestServiceFinder finder =
          (RestServiceFinder) BeanConfigUtil.getInstance().getBean("restServiceFinder");
      // Adding a leading slash to "callback/..." lets the "/callback/" indexOf test below match
      // it.
      if (requestUrl.startsWith("callback/")) {
        requestUrl = STR_SLASH + requestUrl;
      }
      if (requestUrl.indexOf(CALLBACK) > -1) {
        ServicePathTree serviceTree = finder.getServiceTree();
        // The callback lookup uses a new finder that shares the bean's service tree, so the
        // "callback" directive is never set on the bean itself.
        finder = new RestServiceFinder();
        finder.setDirective("callback");
        finder.setServiceTree(serviceTree);
      } else if (isRestServiceRedirect && requestUrl.indexOf(MEDIATOR_CONTEXT) > -1) {
        finder.setDirective("mediator");
      } else {
        finder.setDirective("gateway");
      }
      ServiceFinderMatch finderMatch = finder.findServiceFromURL(requestUrl);
      return finderMatch != null && finderMatch.getServiceKey() != null
          && !finderMatch.getServiceKey().isEmpty();
    }
    else {
      // A URL starting with "ws" gets a leading slash, so "ws/Svc/op" becomes "/ws/Svc/op" and
      // indexOf below finds "/ws/".
      if (requestUrl.startsWith(STR_WS)) {
        requestUrl = STR_SLASH + requestUrl;
      }
      if (isRestServiceRedirect && PGHTTPTransportListener.isKnownRestService(requestUrl)) {
        return true;
      }
      // Adding 4, the length of "/ws/", skips past the first "/ws/". For example,
      // "/ws/OrderService/getOrder/" becomes "OrderService/getOrder/", then
      // "OrderService/getOrder", which splits into two elements.
      String serviceOpPart = requestUrl.substring(requestUrl.indexOf(WS_CONTEXT) + 4);
      String serviceOpPartWithoutSlashes =
          VersioningUtils.removeLeadingAndTrailingSlash(serviceOpPart);
      String[] pathElementsArray = serviceOpPartWithoutSlashes.split(STR_SLASH);
      if (pathElementsArray.length > 0) {
        ArrayList<String> pathElementsCollection = new ArrayList<>(Arrays.asList(pathElementsArray));
        PGServiceFinder serviceFinder = new PGServiceFinder();
        Node nodeMatching = serviceFinder.findServiceFromURL(pathElementsCollection, true);

        // A match counts only if the node exists, is not the tree root and has a type.
        return nodeMatching != null && !nodeMatching.isRoot() && nodeMatching.getType() != null;
      } else {
        return false;
      }
    }
  }
}
