/*
 * Relays WebSocket frames between an end user and the backend service, applying policies in each
 * direction. A proxied connection uses two instances: a client-facing one, created with a null
 * session, which on connect opens a client connection to the backend and keeps that backend
 * session as its peer, and a backend-facing one, created with the client's session, which forwards
 * backend frames to the client. Each text or binary frame runs the InvokeESB mediators of the
 * inline-in sequence for client frames or the inline-out sequence for backend frames, publishes an
 * event, then sends the possibly rewritten message to the peer. Closing either side stops any
 * attached client and closes the peer.
 */
package com.zallador.apigateway.is.websocket;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.api.WmWebSocketListener;
import com.zallador.is.websocket.api.WmWebSocketSession;
import com.zallador.is.websocket.client.WmWebSocketClient;
import com.zallador.is.websocket.client.WmWebSocketClientFactory;
import com.zallador.is.websocket.common.WmWebSocketFactory;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.InvokeESBMediator;
import com.zallador.pg.mediators.utils.ThrottlingCountCacheUtil;
import com.zallador.pg.metering.MeteringReporter;
import com.zallador.pg.pgmen.PgMenHandlerHelper;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.websocket.WebSocketMessageContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.synapse.Mediator;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 *
 * Websocket Listener
 *
 */
public class APIGWebSocketListener implements WmWebSocketListener {

  private static final PGLoggingResources LOG_RES =
      new PGLoggingResources(APIGWebSocketListener.class, ILoggerProvider.LoggingFacility.WEBSOCKET);

  private static final PGLogger logger = LOG_RES.logger();

  /**
   * Single-key list passed to the policy lookup so that only straight-through routing actions are
   * found.
   */
  private static final List<String> ROUTING_TEMPLATE_KEYs = new ArrayList<>(1);

  private final Service service;
  /**
   * The peer session that frames are forwarded to, not the one they arrive on; null until
   * onConnect for the client-facing side.
   */
  private WmWebSocketSession session;
  /**
   * Set only in onConnect when no peer was given, and later used to pick the policy sequence and
   * the Origin property.
   */
  private boolean isEndUserListener = false;
  private static final String STR_MESSAGE_CONTEXT = "messageContext";

  static {
    ROUTING_TEMPLATE_KEYs.add("straightThroughRouting");
  }

  public APIGWebSocketListener(Service service, WmWebSocketSession session) {

    this.service = service;
    this.session = session;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.zallador.is.websocket.api.WmWebSocketListener#onConnect(com.zallador.is.websocket.api.
   * WmWebSocketSession)
   */
  public void onConnect(WmWebSocketSession argSession) {
    boolean debugEnabled = logger.isDebugEnabled();

    if (debugEnabled) {
      logger.debugString("APIGWebSocketListener onConnect started");
    }
    // Reported before the side check, so it counts every listener whose onConnect is called.
    MeteringReporter.reportInvocation();

    // client side end user coming into API Gateway
    if (this.session == null) {
      // Set before connecting, so even a failed connect leaves this listener marked client-facing.
      this.isEndUserListener = true;

      if (debugEnabled) {
        logger.debugString("APIGWebSocketListener isEndUserListener true");
      }

      // Service side WebSocket Client
      String url = getNativeAPIUri();

      if (debugEnabled) {
        logger.debugString("Native Service URI " + url);
      }

      // The backend-facing listener gets the client's session as its peer, so backend frames flow
      // back to this client.
      WmWebSocketEndpoint webSocketClientEndpointDescriptor =
          WmWebSocketFactory.getWebSocketClientEndpoint(new APIGWebSocketListener(this.service, argSession));

      // connect to native service
      WmWebSocketClient wmWebSocketClient = WmWebSocketClientFactory.getWmWebSocketClient();

      try {
        if (debugEnabled) {
          logger.debugString("Connect Native Service URI " + url);
        }
        // Replaces the null peer with the backend session; from here on client frames go to the
        // backend.
        this.session = wmWebSocketClient.connect(url, webSocketClientEndpointDescriptor);
        // Copies the identified application onto the backend session so frames arriving from the
        // backend carry it as well.
        Object app = argSession.get("gateway.identifiedApplication");
        if (app != null) {
          this.session.put("gateway.identifiedApplication", app);
        }
        if (debugEnabled) {
          logger.info("Connected Native Service URI " + url);
        }
      } catch (Exception e) {
        logger.error("0002.8887", e);
        try {
          // The session is non-null here only when connect succeeded and a later step failed.
          if (this.session != null) {
            this.session.close();
          }
        } catch (IOException e1) {
          logger.error("0002.8887", e1);
        }
        throw new RuntimeException(e);
      }
    }

    if (debugEnabled) {
      logger.debugString("APIGWebSocketListener onConnect Completed");
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.zallador.is.websocket.api.WmWebSocketListener#onText(com.zallador.is.websocket.api.
   * WmWebSocketSession, java.lang.String)
   */
  public void onText(WmWebSocketSession argSession, String message) {
    boolean debugEnabled = logger.isDebugEnabled();
    if (debugEnabled) {
      logger.debugString("APIGWebSocketListener onText started. Message received from "
          + ((this.isEndUserListener) ? "Client" : "Server"));
    }
    WebSocketMessageContext context;
    try {
      // message received
      IPolicySequence policySequence = this.service.getTargetInLineInSequence();
      // Client frames use the inline-in sequence and backend frames use the inline-out sequence.
      if (!this.isEndUserListener) { // server side coming to client
        policySequence = this.service.getTargetInLineOutSequence();
      }
      // Returns the context after the InvokeESB mediators ran; they may have replaced the
      // "message" property.
      context = enforcePolicies(policySequence, message, "Text");

      // Taken from the session the frame arrived on; it is null if no application was identified.
      context.setProperty("gateway.identifiedApplication", argSession.get("gateway.identifiedApplication"));

      // If a mediator left a non-String value, this cast throws and the frame is not sent.
      message = (String) context.getProperty("message");

      PgMenHandlerHelper.publishEvent(context);
      // Sent on the peer session, never back on the arriving one.
      this.session.sendString(message);
    } catch (Exception e) {
      logger.error("0002.8887", e);
      // Any failure is logged and rethrown unchecked, and the frame is dropped.
      throw new RuntimeException(e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.zallador.is.websocket.api.WmWebSocketListener#onBinary(com.zallador.is.websocket.api.
   * WmWebSocketSession, byte[], int, int)
   */
  public void onBinary(WmWebSocketSession argSession, byte[] payload, int offset, int len) {

    ByteBuffer buffer = null;
    try {
      // message received
      IPolicySequence policySequence = this.service.getTargetInLineInSequence();
      if (!this.isEndUserListener) { // server side coming to client
        policySequence = this.service.getTargetInLineOutSequence();
      }
      // Wraps without copying: for offset 4 and len 10 the buffer shares payload, with position 4
      // and limit 14.
      buffer = ByteBuffer.wrap(payload, offset, len);
      WebSocketMessageContext context = enforcePolicies(policySequence, buffer, "Binary");

      // The buffer sent is whatever the mediators left under "message", not necessarily the
      // wrapped one.
      buffer = (ByteBuffer) context.getProperty("message");

      context.setProperty("gateway.identifiedApplication", argSession.get("gateway.identifiedApplication"));

      PgMenHandlerHelper.publishEvent(context);
      this.session.sendBytes(buffer);
    } catch (Exception e) {
      logger.error("0002.8887", e);
      throw new RuntimeException(e);
    }

  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.zallador.is.websocket.api.WmWebSocketListener#onClose(com.zallador.is.websocket.api.
   * WmWebSocketSession, int, java.lang.String)
   */
  public void onClose(WmWebSocketSession argSession, int statusCode, String reason) {

    try {
      // Only the client-facing side releases the count, so each connection reduces it once rather
      // than once per side.
      if (this.isEndUserListener) {
        // release the throttling count held by this connection
        Application application = (Application) argSession.get("gateway.identifiedApplication");
        if (application != null) {
          ThrottlingCountCacheUtil.reduceCount(this.service.getApiId(), application.getApplicationID());
        }
      }
      // Clients attached to either session are stopped before the peer is closed.
      stopClient(argSession);
      stopClient(this.session);
      // The peer is closed with the same code and reason, so the close carries over to the other
      // side.
      this.session.close(statusCode, reason);

    } catch (Exception e) {
      logger.error("0002.8887", e);
      throw new RuntimeException(e);
    } finally {
      if (this.isEndUserListener) {
        // The client-facing listener drops its backend session; the backend-facing one keeps its
        // client session.
        this.session = null;
      }
    }
  }

  private void stopClient(WmWebSocketSession session) {
    // Only a session holding a Jetty WebSocketClient under this key has a client to stop; others
    // return with no action.
    WebSocketClient client = (WebSocketClient) session.get("$$$WEBSOCKET_CLIENT$$$");
    if (client != null) {
      // Skips clients already stopped or stopping, so closing both sides does not stop the same
      // client twice.
      if (!client.isStopped() && !client.isStopping()) {
        try {
          client.stop();
        } catch (Exception e) {
          // failures while stopping the client are ignored
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.zallador.is.websocket.api.WmWebSocketListener#onError(com.zallador.is.websocket.api.
   * WmWebSocketSession, java.lang.Throwable)
   */
  public void onError(WmWebSocketSession argSession, Throwable cause) {
    logger.error("0002.8887", cause);
    // Treated as a close with 1006, the WebSocket code for abnormal closure; the reason may be
    // null when the cause has no message.
    onClose(argSession, 1006, cause.getMessage());
  }

  private WebSocketMessageContext enforcePolicies(IPolicySequence policySequence, Object message,
      String messageType) throws Exception {
    WebSocketMessageContext context = null;
    // A fresh context for each frame, built from the service alone with no request.
    context = WebSocketMessageContextFactory.createInstance(this.service);
    MessageContextUtils.ContextWrapper wrapperContext = MessageContextUtils.createContextWrapper(context);

    String uuid = PGUuidStringGenerator.generate();
    wrapperContext.setProperty("API-Gateway.Session.ID", uuid);
    wrapperContext.setProperty("PGService", this.service);
    wrapperContext.setProperty("service", this.service);

    // Set Message to context for executing other policy actions on it
    wrapperContext.setProperty("message", message);
    // Set text or binary message based on type
    if ("Text".equalsIgnoreCase(messageType)) {
      // The message is stored both under "message" and under a type-specific key; the callers read
      // back only "message".
      wrapperContext.setProperty("textMessage", message);
    } else {
      // messageType == "Binary"
      wrapperContext.setProperty("binaryMessage", message);
    }
    wrapperContext.setProperty("messageType", messageType);
    // Frames on the client-facing listener come from the client, and those on the backend-facing
    // one come from the server.
    wrapperContext.setProperty("Origin", this.isEndUserListener ? "Client" : "Server");
    LoggingContextSupplier.getInstance().setContextForCurrentThread(wrapperContext);

    // Get the in line policies and execute only the InvokeESB ones
    List<Mediator> asSynapseMediators = policySequence.getAsSynapseMediators();
    // Only InvokeESB mediators run per frame; the other mediators of the inline-in sequence ran
    // once when the connection was accepted.
    for (Mediator mediator : asSynapseMediators) {
      if (mediator instanceof InvokeESBMediator) {
        mediator.mediate(context);
      }
    }
    return context;
  }

  private String getNativeAPIUri() {

    // Takes the first URI from the set's iterator, so with several URIs the choice follows the
    // set's order.
    Set<String> uri = this.service.getGatewayAPI().getApiDefinition().getUri();
    String url = uri.iterator().next();
    List<String> policyEnforcements = this.service.getGatewayAPI().getPolicies();
    PolicyAction routingPolicyAction = null;
    if (policyEnforcements != null) {
      // Policies are checked in list order, and the first one with a straight-through routing
      // action wins.
      for (String policyEnforcement : policyEnforcements) {
        Policy policy = PolicyUtils.getPolicyManager().getPolicy(policyEnforcement);
        // Look up the straight through routing action of the policy
        routingPolicyAction =
            PolicyUtils.getPolicyActionFromPolicy(policy, ROUTING_TEMPLATE_KEYs, "routing");
        if (routingPolicyAction != null) {
          break;
        }
      }
    }

    if (routingPolicyAction != null) {
      List<PolicyActionParameter> parameters = routingPolicyAction.getParameters();
      List<String> endpointURIList =
          ConvertorHelper.getPolicyParameterValue("endpointUri", parameters);
      // A null or empty endpoint list keeps the URI from the API definition.
      if (endpointURIList != null && !endpointURIList.isEmpty()) {
        url = endpointURIList.get(0);// using first endpointUri always
      }
    }

    return url;
  }

}
