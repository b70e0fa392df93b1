/*
 * Decides whether an incoming WebSocket upgrade for one service is accepted, and builds the
 * listener that will relay its frames. create first runs every registered filter processor against
 * the upgrade request. It then builds a message context that carries a fresh session id and the
 * service, and runs the service's inline-in policy mediators except InvokeESB and Send. Any
 * refusal sets a status on the upgrade response and returns null instead of a listener. On success
 * the application identified by the policies is stored in the session, and a listener with no peer
 * session is returned, which marks it as the client-facing side.
 */
package com.zallador.apigateway.is.websocket;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.is.util.FreeForeverUtils;
import com.zallador.is.websocket.api.WmWebSocketCreator;
import com.zallador.is.websocket.api.WmWebSocketListener;
import com.zallador.is.websocket.api.WmWebSocketSession;
import com.zallador.is.websocket.api.WmWebSocketUpgradeRequest;
import com.zallador.is.websocket.api.WmWebSocketUpgradeResponse;
import com.zallador.pg.APIGatewayFilterProcessorDataProviderIS;
import com.zallador.pg.exceptions.APIGatewayFilterProcessorException;
import com.zallador.pg.exceptions.FreeForeverProcessorException;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.filter.APIGatewayFilterProcessorData;
import com.zallador.pg.filter.APIGatewayFilterProcessorDataProvider;
import com.zallador.pg.filter.FilterProcessorFactory;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.InvokeESBMediator;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.websocket.WebSocketMessageContext;

import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.builtin.SendMediator;

public class APIGWebSocketCreator implements WmWebSocketCreator {

  private static final PGLoggingResources LOG_RES =
      new PGLoggingResources(APIGWebSocketCreator.class, ILoggerProvider.LoggingFacility.WEBSOCKET);

  private static final PGLogger logger = LOG_RES.logger();
  private static final String STR_MESSAGE_CONTEXT = "messageContext";

  /**
   * Fixed for the life of the creator and shared by every connection it accepts.
   */
  private final Service service;

  public APIGWebSocketCreator(Service service) {
    super();
    this.service = service;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.zallador.is.websocket.api.WmWebSocketCreator#create(com.zallador.is.websocket.api.
   * WmWebSocketSession,
   * com.zallador.is.websocket.api.WmWebSocketUpgradeRequest, com.zallador.is.websocket.api.
   * WmWebSocketUpgradeResponse)
   */
  public WmWebSocketListener create(WmWebSocketSession session, WmWebSocketUpgradeRequest req,
      WmWebSocketUpgradeResponse resp) {
    // Enforce FreeForever and other mandatory interceptors
    // client side end user coming into API Gateway

    logger.debugString(
        "WebSocket API Opening Connection. API Name : " + this.service.getApiName() + ", Version : "
            + this.service.getApiVersion());
    try {
      // One provider wraps the upgrade request; each processor gets its own data object built over
      // that same provider.
      APIGatewayFilterProcessorDataProvider apiGatewayFilterProcessorDataProvider =
          new APIGatewayFilterProcessorDataProviderIS(req);
      // Processors run in list order, and the first one that throws stops the rest from running.
      FilterProcessorFactory.getFilterProcessors().stream()
          .forEach(filterProcessor -> filterProcessor
              .handleIncoming(new APIGatewayFilterProcessorData(apiGatewayFilterProcessorDataProvider)));
    } catch (APIGatewayFilterProcessorException e) {
      // A filter rejection becomes 403 with no reason text, and no listener is created.
      resp.setStatusCode(403);
      return null;
    } catch (FreeForeverProcessorException e) {
      resp.setStatusCode(e.getStatusCode());
      resp.setStatusReason(e.getStatusMessage());
      // For example, if getRemainingDaysInMonth returns 5, the header value is "5 day(s)".
      resp.setHeader("Retry-After", FreeForeverUtils.getRemainingDaysInMonth() + " day(s)");
      return null;
    }

    // Unlike the per-frame contexts in the listener, this one is built from the upgrade request as
    // well as the service.
    WebSocketMessageContext context = WebSocketMessageContextFactory.createInstance(req, this.service);
    MessageContextUtils.ContextWrapper wrapperContext = MessageContextUtils.createContextWrapper(context);

    // A fresh id for each accepted connection attempt.
    String uuid = PGUuidStringGenerator.generate();
    wrapperContext.setProperty("API-Gateway.Session.ID", uuid);
    // The service is stored under two keys so code reading either name finds it.
    wrapperContext.setProperty("PGService", this.service);
    wrapperContext.setProperty("service", this.service);

    // Binds the wrapper as the logging context of this thread before the policies run, so their
    // log lines carry this connection's properties.
    LoggingContextSupplier.getInstance().setContextForCurrentThread(wrapperContext);
    try {
      // Enforce all the in-line policies except Invoke ESB and Send
      enforceConnectionCreationPolicies(context);

      // Keep the identified application in the session
      Application app = (Application) MessageContextUtils.getProperty(context, "gateway.identifiedApplication");
      // The application is read first through the helper, then straight from the context as a
      // fallback.
      if (app == null) {
        app = (Application) context.getProperty("gateway.identifiedApplication");
      }
      if (app != null) {
        // Stored in the session so the listener can attach it to every frame and can release its
        // throttling count in onClose.
        session.put("gateway.identifiedApplication", app);
      }
    } catch (PolicyViolationException e) {
      logger.error("0002.8887", e);
      // A policy may leave a status code on the context; only an Integer is honoured, and anything
      // else, including null, gives 500.
      Object property = context.getProperty("pg.enforce.statusCode");
      if (property instanceof Integer) {
        resp.setStatusCode(((Integer) property).intValue());
      } else {
        resp.setStatusCode(500);
      }
      // Notify the filter processors of the fault
      FilterProcessorFactory.getFilterProcessors().stream()
          .forEach(filterProcessor -> filterProcessor.handleOutgoingFault(context));
      // Returned only after the filter processors have been told of the fault, mirroring the null
      // return on filter rejection.
      return null;
    }
    logger.debugString(
        "WebSocket API Opening Connection. API Name : " + this.service.getApiName() + ", Version : "
            + this.service.getApiVersion() + " Completed");

    // The null peer session marks the listener as client-facing, so its onConnect opens the
    // backend connection.
    return new APIGWebSocketListener(this.service, null);
  }

  /**
   * Runs each inline-in mediator in list order except InvokeESB and Send; InvokeESB mediators are
   * the ones the listener runs per frame. The boolean from mediate is not checked, so a mediator
   * returning false does not stop later ones.
   */
  private boolean enforceConnectionCreationPolicies(MessageContext context) throws PolicyViolationException {
    logger.debugString(
        "Enforcing WebSocket API Connection enforcement Policies. API Name : " + this.service.getApiName()
            + ", Version : " + this.service.getApiVersion());
    // Get the in line policies and execute all other than InvokeESB and Send
    IPolicySequence targetInLineInSequence = this.service.getTargetInLineInSequence();
    List<Mediator> asSynapseMediators = targetInLineInSequence.getAsSynapseMediators();
    for (Mediator mediator : asSynapseMediators) {
      if (!(mediator instanceof InvokeESBMediator) && !(mediator instanceof SendMediator)) {
        logger.debugString("Enforcing Mediator : " + mediator.getClass().getName());
        mediator.mediate(context);
      }
    }
    logger.debugString(
        "Enforcing WebSocket API Connection enforcement Policies. API Name : " + this.service.getApiName()
            + ", Version : " + this.service.getApiVersion() + " :Completed");
    // Always true; the caller ignores the result.
    return true;
  }

}
