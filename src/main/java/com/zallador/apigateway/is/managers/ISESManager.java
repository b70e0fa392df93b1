/*
 * Posts an Elasticsearch event through the gateway client service of Integration Server. The event
 * data is serialized to JSON and placed in an IData under the key "string". It is then sent with a
 * JSON Content-Type header, basic-auth credentials, and the configured truststore, keystore and
 * key alias. An empty destination URL ends the call quietly. A serialization failure is rethrown
 * as EventsException, while a failed send only adds to the ELASTICSEARCH_DESTINATION error metric
 * and is logged.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.common.IESManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.EventsException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.pgmen.events.es.ESEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Custom implementation for API-Gateway Elasticsearch Event Destination for Integration Server.
 */
public class ISESManager implements IESManager  {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ISESManager.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
    private static ISESManager instance = new ISESManager();

    public static ISESManager getInstance() {
        return instance;
    }

    /**
     * A single reader shared by all callers, used to fetch the stored password secret.
     */
    private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();

    public void sendToES(ESEvent esEvent, String indexName) throws Exception {
        // get the elasticsearch url
        String esUrl = getESUrl(esEvent,indexName);
        if (StringUtils.isEmpty(esUrl)) {
            LOG_RES.logger().debugString(() -> {return "Elasticsearch event destination URL is empty";});
            return;
        }

        // Headers are passed as rows of name/value pairs; one row is enough for the Content-Type.
        String[][] headers = new String[1][2];
        headers[0][0] = "Content-Type";
        headers[0][1] = "application/json";

        // Create the event IData
        IData eventInput = IDataFactory.create();
        IDataCursor edc = eventInput.getCursor();
        ObjectMapper mapperObj = new ObjectMapper();

        try {
            // Set the event details
            String jsonResp = mapperObj.writeValueAsString(esEvent.getEventData());
            edc.insertAfter("string", jsonResp);
        } catch (JsonProcessingException jsonProcessingException) {
            // Serialization problems are the only error passed back to the caller, wrapped with
            // the original exception and its message.
            throw new EventsException(JsonProcessingException.class,jsonProcessingException,jsonProcessingException.getLocalizedMessage(), null);
        }

        // Send the event
        try {
            // only basic auth ('username' and 'password')
            IData auth = CommonUtils.createAuthIData(getESUsername(), getESPassword());

            // Send the event to Elasticsearch using gatewayClient
            CommonUtils.invokeGatewayClient(esUrl, "post", auth, eventInput, headers,
                    getESTrustStore(), getESKeyStore(), getESKeyStoreAlias());
        } catch (Exception e) {
            // Errors from building the auth IData or from the gateway client call are swallowed
            // here, so the caller cannot tell the event was lost.
            ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.ELASTICSEARCH_DESTINATION);
            LOG_RES.logger().debugString(() -> {return "Error while invoking service apigateway:gatewayClient to send event to Elasticsearch: " + e.getMessage();});
        }
    }

    public String getESPassword() {
        // The password is read from the passman store under the elasticsearch handle key on every
        // call, not cached.
        return passmanStoreReader.readSecret("gateway.destination.elasticsearch.handle");
    }
    /**
     * Synchronized on the shared instance, so URL resolution runs for one thread at a time.
     */
    private synchronized String getESUrl(ESEvent event, String indexName) {
       return getElasticsearchUrl(event,indexName);
    }

}
