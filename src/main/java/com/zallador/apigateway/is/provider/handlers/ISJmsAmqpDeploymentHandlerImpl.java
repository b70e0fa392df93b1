/*
 * Starts and stops JMS/AMQP inbound listeners for REST services that carry an enable-JMS-or-AMQP
 * mediator. handleDeploy resolves the mediator's connection alias and one session, then registers
 * a listener for each configuration under an id built from the API and the configuration's fields.
 * handleUndeploy rebuilds the same ids and unregisters those listeners. On deploy, any failure is
 * logged and rethrown as a RuntimeException. On undeploy, a failure is only logged.
 */
package com.zallador.apigateway.is.provider.handlers;

import com.zallador.apigateway.runtime.provider.handlers.ISJmsAmqpDeploymentHandler;
import com.zallador.apigateway.runtime.provider.service.rest.RestService;
import com.zallador.pg.jms.JMSConnectionHandler;
import com.zallador.pg.jms.JMSListenerIntializer;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.routing.EnableJmsOrAmqpMediator;
import com.zallador.pg.service.Service;
import com.wm.app.b2b.server.jms.ConnectionAlias;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Session;

/**
 * On deploy, creates one JMS/AMQP listener per configuration. On undeploy, removes each listener
 * using the same listener id.
 */
public class ISJmsAmqpDeploymentHandlerImpl implements ISJmsAmqpDeploymentHandler<Service> {

    /**
     * Logging resources are bound to the service-management facility, and the shared logger below
     * is derived from them.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISJmsAmqpDeploymentHandlerImpl.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    protected static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean handleDeploy(com.zallador.pg.service.Service service) {
        try {
            EnableJmsOrAmqpMediator enableJmsOrAmqpMediator = null;
            // Only a RestService carrying the "enableJmsORAmqp" mediator is deployed. For any
            // other service this method just returns true.
            if (service instanceof RestService ){
                // If another type is stored under this key, the cast throws ClassCastException.
                // The outer catch logs it and rethrows it as the generic deployment failure.
                enableJmsOrAmqpMediator = (EnableJmsOrAmqpMediator) ((RestService)service).getMediatorMap().get("enableJmsORAmqp");
            }

            if (enableJmsOrAmqpMediator != null) {

                ConnectionAlias connectionAlias = null;
                Session session = null;
                // Counts loop passes so the retry condition can stop after the third attempt.
                int attempts = 0;
                // Makes up to 3 attempts with no delay between them. An exception in one attempt
                // is only traced, and the next attempt follows.
                do {
                    attempts++;
                    try {
                        connectionAlias = JMSConnectionHandler.getInstance().getConnection(enableJmsOrAmqpMediator.getConnectionAlias());
                        if (connectionAlias != null) {
                            // A session is requested only when an alias was returned, so a null
                            // alias leaves session null and forces another attempt.
                            session = JMSConnectionHandler.getInstance().getSession(connectionAlias, "DEFAULT_CONSUMER_ASSET", Session.AUTO_ACKNOWLEDGE);
                        }
                    }catch (Exception e ){
                        logger.traceString("Exception while instantiating JMS connection,session objects. " +e.getMessage());
                    }
                }while ((connectionAlias == null || session == null) && attempts < 3);


                // Failed to instantiate ConnectionAlias object
                if (connectionAlias == null || !connectionAlias.isConnected()) {
                    // The retry loop never checks isConnected. An alias that returns a session but
                    // is disconnected therefore ends the loop after one attempt and fails here.
                    logger.infoString("Unable to instantiate connectionAlias::" + enableJmsOrAmqpMediator.getConnectionAlias());
                    // The outer catch logs this exception at error level and replaces it with an
                    // exception carrying the same message.
                    throw new RuntimeException("JMS_AMQP Deployment handler failed");
                }

                // Failed to instantiate session object.
                if (session == null) {
                    logger.infoString("Unable to instantiate session object for connection::"
                            + enableJmsOrAmqpMediator.getConnectionAlias());
                    throw new RuntimeException("JMS_AMQP Deployment handler failed");
                }

                // Records the ids of successfully registered listeners so that a later failure can
                // unregister exactly those.
                List<String> createdListenerIds = new ArrayList<>();
                try {
                    List<EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration> amqpConfList =
                            enableJmsOrAmqpMediator.getEnableJmsOrAmqpConfigurations();

                    for (EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration amqpConf : amqpConfList) {
                        // The id joins apiId, resource, method, source name and source type, then
                        // the selector and content type when they are not null. For example,
                        // "api1" + "/orders" + "POST" + "q1" + "QUEUE" gives
                        // "api1/ordersPOSTq1QUEUE". handleUndeploy must build the same string, or
                        // the listener is not found.
                        StringBuilder listenerId = new StringBuilder();
                        listenerId.append(service.getApiId() + amqpConf.getResource()
                                + amqpConf.getMethodType() + amqpConf.getSourceName()
                                + amqpConf.getSourceType());
                        if (amqpConf.getSelector() != null) {
                            listenerId.append(amqpConf.getSelector());
                        }
                        if (amqpConf.getContentType() != null) {
                            listenerId.append(amqpConf.getContentType());
                        }
                        // Every configuration shares the single alias and session obtained above.
                        // The selector is passed both inside the configuration and on its own.
                        JMSListenerIntializer.getInstance().createListenerUsingSelector(connectionAlias, amqpConf,
                                listenerId.toString(), amqpConf.getSelector(), session, service.getApiId());
                        // An id is added only after creation returns. A listener whose creation
                        // threw is therefore not in the rollback list.
                        createdListenerIds.add(listenerId.toString());
                    }
                } catch (Exception e) {

                    // A failure stops the remaining configurations. Listeners already created are
                    // unregistered and the session is closed; the cause's message is dropped.
                    for (String createdId : createdListenerIds) {
                        try {
                            // Each id is unregistered in its own try, so one failing unregister
                            // does not stop the rest of the rollback.
                            JMSListenerIntializer.getInstance().unregisterListenerIfExists(createdId);
                        } catch (Exception unregisterEx) {
                            logger.traceString("Exception while unregistering listener " + createdId + ". " + unregisterEx.getMessage());
                        }
                    }
                    try {
                        // The session is closed only on this failure path. On success this method
                        // leaves it open.
                        session.close();
                    } catch (Exception closeEx) {
                        logger.traceString("Exception while closing JMS session. " + closeEx.getMessage());
                    }
                    // The outer catch logs this message and then throws its own generic exception
                    // in its place.
                    throw new RuntimeException("Unable to activate the JMS/AMQP inbound endpoint");
                }
            }
            // Reached both after a successful deploy and when no mediator applies. Failure never
            // yields false, because it always throws.
            return true;
        } catch (Exception e) {
            logger.errorString("JmsAmqpDeploymentHandler::handleDeploy:"+e.getMessage());
            // Every failure reaches the caller with this one message, so the specific cause is
            // visible only in the error log.
            throw  new RuntimeException("JMS_AMQP Deployment handler failed");
        }

    }

    @Override
    public void handleUndeploy(Service service, boolean shuttingDown) {
        EnableJmsOrAmqpMediator enableJmsOrAmqpMediator = null;
        if (service instanceof RestService ){
            // The lookup and cast sit outside the try below. A wrongly typed mediator therefore
            // propagates out of handleUndeploy rather than being logged.
            enableJmsOrAmqpMediator = (EnableJmsOrAmqpMediator) ((RestService)service).getMediatorMap().get("enableJmsORAmqp");
        }
        // Errors are only logged. The first failure skips unregistering the remaining listeners.
        if (enableJmsOrAmqpMediator != null) {
            try {
                List<EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration> amqpConfList =
                        enableJmsOrAmqpMediator.getEnableJmsOrAmqpConfigurations();

                for (EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration amqpConf : amqpConfList) {
                    // Must match the concatenation order in handleDeploy exactly. For example, a
                    // null selector with content type "json" gives the same id only because both
                    // methods skip null values the same way.
                    StringBuilder listenerId = new StringBuilder();
                    listenerId.append(service.getApiId() + amqpConf.getResource()
                            + amqpConf.getMethodType() + amqpConf.getSourceName()
                            + amqpConf.getSourceType());
                    if (amqpConf.getSelector() != null) {
                        listenerId.append(amqpConf.getSelector());
                    }
                    if (amqpConf.getContentType() != null) {
                        listenerId.append(amqpConf.getContentType());
                    }
                    // unregister listener
                    JMSListenerIntializer.getInstance().unregisterListenerIfExists(listenerId.toString());
                }
            } catch (Exception e) {
                // The message is logged at error level and nothing is rethrown. Listeners after
                // the failing one stay registered.
                logger.errorString("JmsAmqpDeploymentHandler::handleUndeploy:"+e.getMessage());
            }
        }
    }
}
