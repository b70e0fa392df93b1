/*
 * Maps JMS consumer aliases to and from pipeline documents and invokes the Integration Server
 * services in the wm.server.ws folder to add, read, delete and list consumer endpoints. Writes go
 * through buildJMSConsumerObj, which flattens the model into a top-level document with nested
 * transportInfo and messageInfo documents. Reads go through buildJMSConsumerObjFromIData, which
 * rebuilds the model from the same structure. create first calls get and treats any non-null
 * result as an existing alias, switching to update. get swallows invocation errors and returns
 * null, while the other methods let exceptions propagate.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.jms.JMSConsumerAlias;
import com.zallador.apigateway.core.jms.ISJMSConsumerManager;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state; all keys, service names and the logger are static constants, so one
 * instance can serve every call.
 */
public class ISJMSConsumerManagerImpl implements ISJMSConsumerManager {

    /**
     * Service names resolved inside the WM_SERVER_WS folder; update reuses the add service rather
     * than a separate update service.
     */
    private static final String ADD_CONSUMER_ENDPOINT = "addConsumerEndpoint";
    private static final String GET_CONSUMER_ENDPOINT = "getConsumerEndpoint";
    private static final String DELETE_CONSUMER_ENDPOINT = "deleteConsumerEndpoint";
    private static final String LIST_ALL_CONSUMER_ENDPOINTS = "listAllConsumerEndpoints";

    private static final String ALIAS = "alias";
    private static final String DESCRIPTION = "description";
    private static final String ENDPOINTS = "endpoints";
    private static final String MESSAGE_INFO = "messageInfo";
    private static final String USER = "user";
    private static final String PASS_FIELD = "password";
    private static final String TIMESTAMP_PRECISION_IN_MILLIS = "timestampPrecisionInMillis";
    private static final String TIMESTAMP_TIME_TO_LIVE = "timestampTimeToLive";
    private static final String TIMESTAMP_MAXIMUM_SKEW = "timestampMaximumSkew";
    private static final String TRANSPORT_TYPE = "transportType";
    private static final String JMS_ALIAS_TYPE = "jmsAliasType";
    private static final String JMS_CONN_ALIAS = "jmsConnAlias";
    private static final String JNDI_PROV_ALIAS = "jndiProvAlias";
    private static final String CONN_FACTORY_NAME = "connFactoryName";
    private static final String TRANSPORT_INFO = "transportInfo";
    private static final String KEY_STORE_ALIAS = "keyStoreAlias";
    private static final String KEY_ALIAS = "keyAlias";
    private static final String TRUST_STORE_ALIAS = "trustStoreAlias";
    /**
     * Sent only for updates and always set to the same value as alias, so this class never renames
     * an endpoint.
     */
    private static final String OLD_ALIAS  = "oldAlias";
    /**
     * Written into every model built by the read mapper instead of being read from the service
     * output.
     */
    private static final String CONSUMER = "CONSUMER";
    private static final String JMS = "JMS";
    private static final String EXECUTE_ACL = "executeACL";

    private static final String WM_SERVER_WS = "wm.server.ws";
    private static final String UPDATE = "update";
    private static final String CREATE = "create";

    /**
     * Only get logs through this logger; the other methods report failure by throwing.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISJMSConsumerManagerImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public void create(JMSConsumerAlias jmsConsumerAlias) throws Exception {
        //check if it's already exist
        JMSConsumerAlias existingJMSAlias = get(jmsConsumerAlias.getAlias());
        // get returns null only when the lookup or mapping throws, so any successful lookup routes
        // creation to update and makes create behave as an upsert.
        if (existingJMSAlias != null) {
            update(jmsConsumerAlias);
        }else {
            IData input = IDataFactory.create();
            buildJMSConsumerObj(input, jmsConsumerAlias, CREATE);
            Service.doInvoke(WM_SERVER_WS, ADD_CONSUMER_ENDPOINT, input);
        }
    }

    /**
     * Fills the caller's input document in place; nested documents are completed and their cursors
     * destroyed before being attached to the top level.
     */
    private void buildJMSConsumerObj(IData input, JMSConsumerAlias jmsConsumerAlias, String operation){
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, ALIAS, jmsConsumerAlias.getAlias());
        //only applicable for the updated flag
        if (UPDATE.equalsIgnoreCase(operation)){
            IDataUtil.put(inputCursor, OLD_ALIAS, jmsConsumerAlias.getAlias());
        }
        IDataUtil.put(inputCursor, DESCRIPTION, jmsConsumerAlias.getDescription());
        IData transportInfo = IDataFactory.create();
        IDataCursor transportInfoCursor = transportInfo.getCursor();
        // Transport type is fixed to JMS regardless of the model, matching the filter used in
        // getAll.
        IDataUtil.put(transportInfoCursor, TRANSPORT_TYPE, JMS);
        IDataUtil.put(transportInfoCursor, JMS_ALIAS_TYPE, jmsConsumerAlias.getJmsAliasType());
        IDataUtil.put(transportInfoCursor, JMS_CONN_ALIAS, jmsConsumerAlias.getJmsConnAlias());
        IDataUtil.put(transportInfoCursor, JNDI_PROV_ALIAS, jmsConsumerAlias.getJndiProvAlias());
        IDataUtil.put(transportInfoCursor, CONN_FACTORY_NAME, jmsConsumerAlias.getConnFactoryName());
        // The nested cursor is released before the document is stored under transportInfo, and the
        // same order is used for messageInfo below.
        transportInfoCursor.destroy();
        IDataUtil.put(inputCursor, TRANSPORT_INFO, transportInfo);
        IData messageInfo = IDataFactory.create();
        IDataCursor messageInfoCursor = messageInfo.getCursor();
        IDataUtil.put(messageInfoCursor, USER, jmsConsumerAlias.getUser());
        // Credentials and key store references all live in the messageInfo sub-document, not at
        // the top level.
        IDataUtil.put(messageInfoCursor, PASS_FIELD, jmsConsumerAlias.getPassword());
        IDataUtil.put(messageInfoCursor, KEY_STORE_ALIAS, jmsConsumerAlias.getKeyStoreAlias());
        IDataUtil.put(messageInfoCursor, KEY_ALIAS, jmsConsumerAlias.getKeyAlias());
        IDataUtil.put(messageInfoCursor, TRUST_STORE_ALIAS, jmsConsumerAlias.getTrustStoreAlias());
        IDataUtil.put(messageInfoCursor, TIMESTAMP_PRECISION_IN_MILLIS, jmsConsumerAlias.getTimestampPrecisionInMillis());
        IDataUtil.put(messageInfoCursor, TIMESTAMP_TIME_TO_LIVE, jmsConsumerAlias.getTimestampTimeToLive());
        IDataUtil.put(messageInfoCursor, TIMESTAMP_MAXIMUM_SKEW, jmsConsumerAlias.getTimestampMaximumSkew());
        messageInfoCursor.destroy();
        IDataUtil.put(inputCursor, MESSAGE_INFO, messageInfo);
        // Placed at the top level beside alias and description, which is where the read mapper
        // looks for it.
        IDataUtil.put(inputCursor, EXECUTE_ACL, jmsConsumerAlias.getExecuteACL());
        inputCursor.destroy();
    }

    /**
     * Reverse of buildJMSConsumerObj; if transportInfo or messageInfo is absent, the fields they
     * carry stay at their defaults on the model.
     */
    private void buildJMSConsumerObjFromIData(IData input, JMSConsumerAlias jmsConsumerAlias){
        IDataCursor endpointsCursor = input.getCursor();
        jmsConsumerAlias.setAlias(IDataUtil.getString(endpointsCursor, ALIAS));
        jmsConsumerAlias.setDescription(IDataUtil.getString(endpointsCursor, DESCRIPTION));
        jmsConsumerAlias.setExecuteACL(IDataUtil.getString(endpointsCursor, EXECUTE_ACL));
        // aliasType and transportType are constants here, so every model produced by get or getAll
        // reports CONSUMER and JMS.
        jmsConsumerAlias.setAliasType(CONSUMER);
        jmsConsumerAlias.setTransportType(JMS);
        IData transportInfo = IDataUtil.getIData(endpointsCursor, TRANSPORT_INFO);
        if (transportInfo != null) {
            IDataCursor transportInfoCursor = transportInfo.getCursor();
            jmsConsumerAlias.setJmsAliasType(IDataUtil.getString(transportInfoCursor, JMS_ALIAS_TYPE));
            jmsConsumerAlias.setJmsConnAlias(IDataUtil.getString(transportInfoCursor, JMS_CONN_ALIAS));
            jmsConsumerAlias.setJndiProvAlias(IDataUtil.getString(transportInfoCursor, JNDI_PROV_ALIAS));
            jmsConsumerAlias.setConnFactoryName(IDataUtil.getString(transportInfoCursor, CONN_FACTORY_NAME));
            transportInfoCursor.destroy();
        }
        IData messageInfo = IDataUtil.getIData(endpointsCursor, MESSAGE_INFO);
        if (messageInfo != null) {
            IDataCursor messageInfoCursor = messageInfo.getCursor();
            jmsConsumerAlias.setUser(IDataUtil.getString(messageInfoCursor,USER));
            jmsConsumerAlias.setPassword(IDataUtil.getString(messageInfoCursor,PASS_FIELD));
            jmsConsumerAlias.setKeyStoreAlias(IDataUtil.getString(messageInfoCursor,KEY_STORE_ALIAS));
            jmsConsumerAlias.setKeyAlias(IDataUtil.getString(messageInfoCursor,KEY_ALIAS));
            jmsConsumerAlias.setTrustStoreAlias(IDataUtil.getString(messageInfoCursor, TRUST_STORE_ALIAS));
            // All three timestamp settings are read back as strings with getString.
            jmsConsumerAlias.setTimestampPrecisionInMillis(IDataUtil.getString(messageInfoCursor, TIMESTAMP_PRECISION_IN_MILLIS));
            jmsConsumerAlias.setTimestampTimeToLive(IDataUtil.getString(messageInfoCursor, TIMESTAMP_TIME_TO_LIVE));
            jmsConsumerAlias.setTimestampMaximumSkew(IDataUtil.getString(messageInfoCursor, TIMESTAMP_MAXIMUM_SKEW));
            messageInfoCursor.destroy();
        }
        endpointsCursor.destroy();
    }
    /**
     * Sends the full model plus oldAlias equal to alias, so the endpoint with that name is
     * overwritten with every field from the model.
     */
    @Override
    public void update(JMSConsumerAlias jmsConsumerAlias) throws Exception {
        IData input = IDataFactory.create();
        buildJMSConsumerObj(input, jmsConsumerAlias, UPDATE);
        Service.doInvoke(WM_SERVER_WS, ADD_CONSUMER_ENDPOINT, input);
    }

    /**
     * Only alias and transport type identify the endpoint to remove; the other model fields are
     * ignored.
     */
    public void delete(JMSConsumerAlias jmsConsumerAlias) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, ALIAS, jmsConsumerAlias.getAlias());
        IDataUtil.put(inputCursor, TRANSPORT_TYPE, JMS);
        inputCursor.destroy();
        Service.doInvoke(WM_SERVER_WS, DELETE_CONSUMER_ENDPOINT, input);
    }

    /**
     * Any exception from the invocation or mapping is logged by message and turned into null, so
     * callers cannot tell a failed call from a missing alias.
     */
    @Override
    public JMSConsumerAlias get(String jmsConsumerAliasName) {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, ALIAS, jmsConsumerAliasName);
        IDataUtil.put(inputCursor, TRANSPORT_TYPE, JMS);
        inputCursor.destroy();
        try{
            // The output is mapped as-is; a document missing fields yields a model with those
            // fields unset rather than null.
            IData output = Service.doInvoke(WM_SERVER_WS, GET_CONSUMER_ENDPOINT, input);
            JMSConsumerAlias jmsConsumerAlias = new JMSConsumerAlias();
            buildJMSConsumerObjFromIData(output, jmsConsumerAlias);
            return jmsConsumerAlias;
        }catch(Exception e){
            logger.errorString(e.getMessage());
            return null;
        }
    }

    /**
     * Invokes the list service with an empty input and, unlike get, lets its exceptions reach the
     * caller.
     */
    @Override
    public List<JMSConsumerAlias> getAll() throws Exception {
        List<JMSConsumerAlias> jmsConsumerAliasList = new ArrayList<>();
        IData input = IDataFactory.create();
        IData output = Service.doInvoke(WM_SERVER_WS, LIST_ALL_CONSUMER_ENDPOINTS, input);
        IDataCursor endpointCursor = output.getCursor();
        IData[] consumerAliasList = IDataUtil.getIDataArray(endpointCursor, ENDPOINTS);
        // The array reference stays usable after its cursor is destroyed, so iteration happens
        // afterwards.
        endpointCursor.destroy();
        for (IData consumerAlias : consumerAliasList) {

            String transportType = null;
            IDataCursor consumerAliasCursor = consumerAlias.getCursor();
            IData transportInfo = IDataUtil.getIData(consumerAliasCursor, TRANSPORT_INFO);
            consumerAliasCursor.destroy();
            if (transportInfo != null) {
                IDataCursor transportInfoCursor = transportInfo.getCursor();
                transportType = IDataUtil.getString(transportInfoCursor, TRANSPORT_TYPE);
                transportInfoCursor.destroy();
            }
            // Comparison is case-sensitive; for example an entry whose transportType is "jms", or
            // one with no transportInfo, is skipped.
            if (transportType != null && transportType.equals(JMS)) {
                JMSConsumerAlias jmsConsumerAlias = new JMSConsumerAlias();
                // Reuses the single-entry mapper, so listed models get the same CONSUMER alias
                // type as those from get.
                buildJMSConsumerObjFromIData(consumerAlias, jmsConsumerAlias);
                jmsConsumerAliasList.add(jmsConsumerAlias);
            }
        }
        // Empty when no endpoint carries transport type JMS.
        return jmsConsumerAliasList;
    }
}
