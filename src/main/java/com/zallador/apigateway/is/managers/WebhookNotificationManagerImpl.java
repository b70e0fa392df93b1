/*
 * Delivers webhook notifications for gateway events. notify fetches the webhooks for the
 * notification's event from the webhookManager bean and gives each one its own single-thread
 * executor, so every delivery runs asynchronously and notify returns without waiting. On that
 * thread, postEvent serializes the notification to JSON and builds the input document for the
 * apigateway:gatewayClient service: URL, POST method, body, optional basic auth, headers and, for
 * https, a truststore. It then invokes the service with access checking turned off on the thread's
 * InvokeState. For https targets, enableSSL first puts the configured outbound client credentials
 * and key chain into that InvokeState; all failures are only logged at debug level.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.WebhookManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.webhook.Webhook;
import com.zallador.apigateway.webhook.WebhookNotification;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.ISPGKeystoreManager;
import com.zallador.pg.webhook.IWebhookNotificationManager;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.ISKeyAndCert;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.ServerException;

import java.net.InetAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class WebhookNotificationManagerImpl implements IWebhookNotificationManager {
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(WebhookNotificationManagerImpl.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
    private static final String HTTP_CLIENT = "apigateway:gatewayClient";
    private static final String GATEWAY_CLIENT_INVOKING_TOKEN = "gatewayClientInvokingToken";
    private static final String INVOK_CLIENT = "invokingClient";

    /**
     * Shared by every delivery thread; getDataString sets it to leave out null fields before each
     * serialization.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void notify(WebhookNotification notification) {
        LOG_RES.logger().debugString("Sending webhook notification for event " + notification.getEvent());

        WebhookManager manager = (WebhookManager) BeanConfigUtil.getInstance().getBean("webhookManager");
        List<Webhook> webhooks = manager.getWebhooksByEventType(notification.getEvent(), true);

        // An empty list ends the call before any executor or thread is created.
        if (webhooks.isEmpty()) {
            LOG_RES.logger().debugString("No webhooks found for " + notification.getEvent());
            return;
        }

        webhooks.forEach(webhook -> {
            // Threads are built with the ServerThread constructor instead of plain threads;
            // postEvent reads and sets InvokeState on that thread.
            ExecutorService executor = Executors.newSingleThreadExecutor(ServerThread::new);
            executor.submit(() -> {
                postEvent(notification, webhook);
            });
            // shutdown does not cancel the task already submitted; it only refuses new work, so
            // the thread ends once postEvent returns.
            executor.shutdown();
        });
    }

    /**
     * Any exception from building the inputs, parsing the URL or invoking the client is caught
     * below, so a failing webhook does not affect deliveries to the others.
     */
    private void postEvent(WebhookNotification notification, Webhook webhook) {
        LOG_RES.logger().debugString(String.format("Sending webhook notification for webhook id: %s", webhook.getId()));
        InvokeState state = null;

        try {
            // The sender is set before serialization so the host name is part of the JSON body.
            notification.setSender(InetAddress.getLocalHost().getHostName());
            IData inputs = IDataFactory.create();
            IDataCursor inputCursor = inputs.getCursor();
            inputCursor.insertAfter("url", webhook.getConfig().getUrl());
            inputCursor.insertAfter("method", "post");
            inputCursor.insertAfter("loadAs", "bytes");

            String payload = getDataString(notification);
            LOG_RES.logger().debugString(String.format(
                    "Sending webhook notification for webhook id: %s, Event: %s, URL: %s, Payload: %s",
                    webhook.getId(), notification.getEvent(), webhook.getConfig().getUrl(), payload));
            // The body is passed as a document whose "string" entry holds the JSON text.
            inputCursor.insertAfter("data", IDataFactory.create(new Object[][]{{"string", payload}}));
            // getCredentials returns null when the username or password is missing, and auth then
            // holds null.
            inputCursor.insertAfter("auth", getCredentials(webhook));
            inputCursor.insertAfter("headers", getHeadersData(webhook));
            inputCursor.insertAfter("method", "post");

            // A URL that does not parse throws URISyntaxException here, before the invoke, so
            // nothing is sent for that webhook.
            URI uri = new URI(webhook.getConfig().getUrl());
            if ("https".equals(uri.getScheme())) {
                this.enableSSL();
                inputCursor.insertAfter("trustStore", this.getTruststoreAlias(webhook));
            }

            // Access checking is turned off only after the SSL setup; the finally block turns it
            // back on.
            state = setInvokeState();

            String gatewayClientInvokingToken = (String) BeanConfigUtil.getGlobalErrorProperty(
                    GATEWAY_CLIENT_INVOKING_TOKEN, "extended");
            // The token comes from the global "extended" property and is passed as invokingClient.
            IDataUtil.put(inputCursor, INVOK_CLIENT, gatewayClientInvokingToken);

            // Synchronous call on the executor thread; the response is read right after it
            // returns.
            IData response = Service.doInvoke(NSName.create(HTTP_CLIENT), inputs);

            // The status is only logged, so a non-success status does not count as a failure.
            String statusStr = (String) new IDataMap(response).getNested("header", "status");
            LOG_RES.logger().debugString(String.format("Webhook notification response status code for webhook id %s is %s",
                    webhook.getId(), statusStr));
        } catch (Exception e) {
            LOG_RES.logger().debugStackTrace("Exception in sending webhook notification for webhook id " + webhook.getId(), e);
        } finally {
            // state is still null if an exception happened before setInvokeState, and then there
            // is nothing to re-enable.
            if (state != null) {
                state.setCheckAccess(true);
            }
        }
    }

    /**
     * Basic credentials are returned only when both values are non-empty; for example, a username
     * with an empty password gives null, and the request goes without auth.
     */
    private IData getCredentials(Webhook webhook) {
        IData defaultcreds = null;
        String userName = webhook.getConfig().getUsername();
        String password = webhook.getConfig().getPassword();
        if (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
            defaultcreds = IDataFactory.create(new Object[][]{
                    {"type", "basic"},
                    {"user", userName},
                    {"pass", password}
            });
        }
        return defaultcreds;
    }

    private IData getHeadersData(Webhook webhook) {
        Map<String, String> headersMap = new HashMap<>();
        if (webhook.getConfig().getHeaders() != null) {
            headersMap.putAll(webhook.getConfig().getHeaders());
        }
        // Put after the configured headers, so it replaces a configured "Content-Type". A
        // "content-type" key is different in a case-sensitive HashMap, so it stays alongside this
        // one.
        headersMap.put("Content-Type", "application/json;charset=UTF-8");
        return IDataFactory.create(CommonUtils.getHeadersArray(headersMap));
    }

    private String getDataString(final Object data) {
        String dataString;
        try {
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            dataString = objectMapper.writeValueAsString(data);
        } catch (final JsonProcessingException e) {
            // On a serialization error the webhook still receives a POST, with "{}" as its body.
            dataString = "{}";
        }
        return dataString;
    }
    /**
     * Reuses the thread's InvokeState or installs a new one, and returns it so postEvent can turn
     * checking back on in its finally block.
     */
    private InvokeState setInvokeState() {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null) {
            state = InvokeState.create();
            InvokeState.setCurrentState(state);
        }
        state.setCheckAccess(false);
        return state;
    }

    private void enableSSL() {
        String keyStoreAlias = null;
        String keyAlias = null;

        // A null configuration or null properties leave both aliases null, and no client key is
        // set.
        Configuration keystoreOutboundConfig = ISPGKeystoreManager.getKeyStoreConfiguration();
        if(keystoreOutboundConfig != null){
            Map<String, Object> properties = keystoreOutboundConfig.getProperties();
            if(properties != null){
                keyStoreAlias = (String) properties.get("outboundKeystoreName");
                keyAlias = (String) properties.get("outboundKeyAlias");
            }
        }

        // Both aliases must be non-empty. A ServerException is logged and the request goes on
        // without client credentials.
        if (StringUtils.isNotEmpty(keyStoreAlias) && StringUtils.isNotEmpty(keyAlias)) {
            try {
                ClientSecurityCredentials clientCreds = new ClientSecurityCredentials(keyStoreAlias, keyAlias);
                KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);
                // The private key entry's certificate chain is converted with getIaikCertificates
                // and paired with its private key.
                ISKeyAndCert kac = new ISKeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()),
                        keyEntry.getPrivateKey());
                setKACtoInvokeState(clientCreds, kac);
            } catch (ServerException e) {
                LOG_RES.logger().debugStackTrace("Error while enabling SSL", e);
            }
        }
    }

    /**
     * enableSSL runs before setInvokeState, so the InvokeState created here can be the one
     * setInvokeState later reuses.
     */
    private static void setKACtoInvokeState(ClientSecurityCredentials clientCreds, ISKeyAndCert kac) {
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            is = new InvokeState();
            InvokeState.setCurrentState(is);
        }
        InvokeState state = is;
        InvokeState.setClientSecurityCredentials(clientCreds);
        is.setKeyAndChain(kac);
    }

    private String getTruststoreAlias(Webhook webhook){
        String truststoreAlias = webhook.getConfig().getTruststoreAlias();
        // An empty or null webhook-level alias falls back to the global outbound truststore.
        if(StringUtils.isEmpty(truststoreAlias)){
            truststoreAlias = ISPGKeystoreManager.getGlobalOutboundTruststore();
        }
        return truststoreAlias;
    }

}
