/*
 * Keeps JMS provider endpoint aliases on the server in step with JMSProviderAlias objects by
 * calling services of the wm.server.ws folder through Service.doInvoke. create and update flatten
 * an alias into an IData pipeline with buildJMSProviderObj and send it to addProviderEndpoint.
 * Both raise ISJMSProviderException when the service answers with the illegal-characters message.
 * get and getAll read endpoint records back and rebuild aliases with buildJMSProviderObjFromIData,
 * keeping only records whose transport type is JMS. create calls get first, so it depends on get
 * returning null for an alias the server does not know.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.jms.JMSProviderAlias;
import com.zallador.apigateway.core.jms.ISJMSProviderManager;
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

public class ISJMSProviderManagerImpl implements ISJMSProviderManager {

    /**
     * Checked exception that carries the service's own message text back to the caller when create
     * or update is rejected for illegal characters in the alias.
     */
    public static class ISJMSProviderException extends Exception {
        public ISJMSProviderException(String message) {
            super(message);
        }
    }

    /**
     * Pipeline keys and service names used by the calls below; service names such as
     * addProviderEndpoint are invoked inside the WM_SERVER_WS folder.
     */
    private static final String ADD_PROVIDER_ENDPOINT = "addProviderEndpoint";
    private static final String ALIAS = "alias";
    private static final String ALIAS_TYPE = "aliasType";
    private static final String CREATE = "create";
    private static final String DELETE_PROVIDER_ENDPOINT = "deleteProviderEndpoint";
    private static final String DELIVERY_MODE = "deliveryMode";
    private static final String DESCRIPTION = "description";
    private static final String ENDPOINT = "endpoint";
    private static final String ENDPOINTS = "endpoints";
    private static final boolean FALSE = false;
    private static final String GET_PROVIDER_ENDPOINT = "getProviderEndpoint";
    private static final String INCLUDE_CONN_FACTORY_NAME = "includeConnFactoryName";
    private static final String INCLUDE_JNDI_PARAMS = "includeJNDIParams";
    private static final String JMS = "JMS";
    private static final String JMS_TRIGGER_NAME = "jmsTriggerName";
    private static final String KEY_ALIAS = "keyAlias";
    private static final String KEY_STORE_ALIAS = "keyStoreAlias";
    private static final String LIST_ALL_PROVIDER_ENDPOINTS = "listAllProviderEndpoints";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_INFO = "messageInfo";
    private static final String OLD_ALIAS = "oldAlias";
    private static final String PRIORITY = "priority";
    private static final String PROVIDER = "PROVIDER";
    private static final String QUEUE = "Queue";
    private static final String REPLY_TO_DEST_NAME = "replyToDestName";
    private static final String REPLY_TO_DEST_TYPE = "replyToDestType";
    private static final String TIMESTAMP_MAXIMUM_SKEW = "timestampMaximumSkew";
    private static final String TIMESTAMP_PRECISION_IN_MILLIS = "timestampPrecisionInMillis";
    private static final String TIMESTAMP_TIME_TO_LIVE = "timestampTimeToLive";
    private static final String TIME_TO_LIVE = "timeToLive";
    private static final String TRANSPORT_INFO = "transportInfo";
    private static final String TRANSPORT_TYPE = "transportType";
    private static final String TRUST_STORE_ALIAS = "trustStoreAlias";
    private static final String UPDATE = "update";
    private static final String WM_SERVER_WS = "wm.server.ws";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISJMSProviderManagerImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();


    @Override
    public void create(JMSProviderAlias jmsProviderAlias) throws Exception {
        // An alias that already exists is updated instead of added, so create() acts as an upsert.
        // The lookup service fails for an unknown alias; get() then returns null and the add path
        // is taken.
        if (get(jmsProviderAlias.getAlias()) != null) {
            update(jmsProviderAlias);
        } else {
            IData input = IDataFactory.create();
            buildJMSProviderObj(input, jmsProviderAlias, CREATE);
            // Both add and update call addProviderEndpoint; the pipelines they send differ only in
            // the oldAlias key, which buildJMSProviderObj adds for UPDATE.
            IData output = Service.doInvoke(WM_SERVER_WS, ADD_PROVIDER_ENDPOINT, input);
            IDataCursor outputCursor = output.getCursor();
            String message = IDataUtil.getString(outputCursor,MESSAGE);
            // Only this one message, compared ignoring case, counts as a failure; any other
            // message, or none, lets the call return normally.
            if("Web Service Endpoint alias contains illegal characters.".equalsIgnoreCase(message)){
                throw new ISJMSProviderException(message);
            }

            outputCursor.destroy();
        }
    }

    /**
     * Writes the alias into the caller's request pipeline: alias, description and the fixed
     * PROVIDER and JMS type keys at the top, then a transportInfo record and a messageInfo record
     * nested under their keys. createOrUpdate only decides whether oldAlias is added, and it is
     * compared ignoring case. Each cursor opened here is destroyed once its record is written.
     */
    private void buildJMSProviderObj(IData input, JMSProviderAlias jmsProviderAlias, String createOrUpdate) {
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, ALIAS, jmsProviderAlias.getAlias());
        // oldAlias gets the same value as alias, so the update names the existing entry by the
        // alias it already has.
        if (UPDATE.equalsIgnoreCase(createOrUpdate)) IDataUtil.put(inputCursor,OLD_ALIAS, jmsProviderAlias.getAlias());
        IDataUtil.put(inputCursor, DESCRIPTION, jmsProviderAlias.getDescription());
        IDataUtil.put(inputCursor, ALIAS_TYPE, PROVIDER);
        IDataUtil.put(inputCursor, TRANSPORT_TYPE, JMS);

        // transport info
        IData transportInfo = IDataFactory.create();
        IDataCursor transportInfoCursor = transportInfo.getCursor();
        IDataUtil.put(transportInfoCursor, TRANSPORT_TYPE, JMS);
        // The reply-to destination type is always sent as Queue, whatever the alias holds; only
        // the destination name comes from the alias.
        IDataUtil.put(transportInfoCursor, REPLY_TO_DEST_TYPE, QUEUE);
        IDataUtil.put(transportInfoCursor, REPLY_TO_DEST_NAME, jmsProviderAlias.getReplyToDestName());
        // The trigger name is derived from the alias rather than taken from its jmsTriggerName
        // field, e.g. alias orders gives wm.namespace.ws:wseTrigger_orders.
        IDataUtil.put(transportInfoCursor, JMS_TRIGGER_NAME, "wm.namespace.ws:wseTrigger_" + jmsProviderAlias.getAlias());
        IDataUtil.put(transportInfoCursor, DELIVERY_MODE, jmsProviderAlias.getDeliveryMode());
        // The cast narrows the time-to-live to an int before it goes into the pipeline, so a value
        // outside the int range is not kept as given.
        IDataUtil.put(transportInfoCursor, TIME_TO_LIVE, (int) jmsProviderAlias.getTimeToLive());
        IDataUtil.put(transportInfoCursor, PRIORITY, jmsProviderAlias.getPriority());
        // Any text other than true (ignoring case) becomes false, e.g. "yes" gives false, and an
        // unset flag takes FALSE; the pipeline gets a Boolean, not text.
        IDataUtil.put(transportInfoCursor, INCLUDE_CONN_FACTORY_NAME,
                (jmsProviderAlias.getIncludeConnFactoryName() != null) ? Boolean.parseBoolean(jmsProviderAlias.getIncludeConnFactoryName()) :  FALSE);
        IDataUtil.put(transportInfoCursor, INCLUDE_JNDI_PARAMS,
                (jmsProviderAlias.getIncludeJNDIParams() != null) ? Boolean.parseBoolean(jmsProviderAlias.getIncludeJNDIParams()) :  FALSE);
        transportInfoCursor.destroy();

        IDataUtil.put(inputCursor, TRANSPORT_INFO, transportInfo);

        // Endpoint messaging info
        IData messageInfo = IDataFactory.create();
        IDataCursor messageInfoCursor = messageInfo.getCursor();
        IDataUtil.put(messageInfoCursor, KEY_STORE_ALIAS, jmsProviderAlias.getKeyStoreAlias());
        IDataUtil.put(messageInfoCursor, KEY_ALIAS, jmsProviderAlias.getKeyAlias());
        IDataUtil.put(messageInfoCursor, TRUST_STORE_ALIAS, jmsProviderAlias.getTrustStoreAlias());
        IDataUtil.put(messageInfoCursor, TIMESTAMP_PRECISION_IN_MILLIS, jmsProviderAlias.getTimestampPrecisionInMillis());
        IDataUtil.put(messageInfoCursor, TIMESTAMP_TIME_TO_LIVE, jmsProviderAlias.getTimestampTimeToLive());
        IDataUtil.put(messageInfoCursor, TIMESTAMP_MAXIMUM_SKEW, jmsProviderAlias.getTimestampMaximumSkew());
        messageInfoCursor.destroy();

        IDataUtil.put(inputCursor, MESSAGE_INFO, messageInfo);

        inputCursor.destroy();
    }

    /**
     * Fills a caller-supplied alias from an endpoint record, the reverse of buildJMSProviderObj.
     * aliasType and transportType are set to the fixed PROVIDER and JMS values instead of being
     * read, and a missing transportInfo or messageInfo record leaves its fields untouched.
     */
    private void buildJMSProviderObjFromIData(IData input, JMSProviderAlias jmsProviderAlias) {
        IDataCursor inputCursor = input.getCursor();
        jmsProviderAlias.setAlias(IDataUtil.getString(inputCursor, ALIAS));
        jmsProviderAlias.setDescription(IDataUtil.getString(inputCursor, DESCRIPTION));
        jmsProviderAlias.setAliasType(PROVIDER);
        jmsProviderAlias.setTransportType(JMS);

        // transport info
        IData transportInfo = IDataUtil.getIData(inputCursor, TRANSPORT_INFO);
        if (transportInfo != null) {
            IDataCursor transportInfoCursor = transportInfo.getCursor();

            jmsProviderAlias.setReplyToDestType(IDataUtil.getString(transportInfoCursor, REPLY_TO_DEST_TYPE));
            jmsProviderAlias.setReplyToDestName(IDataUtil.getString(transportInfoCursor, REPLY_TO_DEST_NAME));
            jmsProviderAlias.setJmsTriggerName(IDataUtil.getString(transportInfoCursor, JMS_TRIGGER_NAME));
            jmsProviderAlias.setDeliveryMode(IDataUtil.getString(transportInfoCursor, DELIVERY_MODE));
            IDataUtil.get(transportInfoCursor, TIME_TO_LIVE);
            // The stored value is cast to String and parsed, and a missing value gives 0. A
            // non-numeric string throws NumberFormatException and a non-String value throws
            // ClassCastException; get() rethrows either one as an unchecked exception.
            jmsProviderAlias.setTimeToLive((IDataUtil.get(transportInfoCursor, TIME_TO_LIVE) != null) ? Integer.parseInt((String) IDataUtil.get(transportInfoCursor, TIME_TO_LIVE)) : 0L);
            // Priority follows the same parsing rules as time to live, with 0 when the key is
            // absent; e.g. a stored "4" gives 4.
            jmsProviderAlias.setPriority((IDataUtil.get(transportInfoCursor,PRIORITY) != null) ? Integer.parseInt((String) IDataUtil.get(transportInfoCursor,PRIORITY)) : 0);
            // The connection factory flag is read as a boolean and becomes "true" or "false"; the
            // JNDI flag on the next line is read as a string instead.
            jmsProviderAlias.setIncludeConnFactoryName(String.valueOf(IDataUtil.getBoolean(transportInfoCursor,INCLUDE_CONN_FACTORY_NAME)));
            jmsProviderAlias.setIncludeJNDIParams(String.valueOf(IDataUtil.getString(transportInfoCursor, INCLUDE_JNDI_PARAMS)));

            transportInfoCursor.destroy();
        }


        // Endpoint messaging info
        IData messageInfoInfo = IDataUtil.getIData(inputCursor,  MESSAGE_INFO);
        if (messageInfoInfo != null) {
            IDataCursor messageInfoCursor = messageInfoInfo.getCursor();

            jmsProviderAlias.setKeyStoreAlias(IDataUtil.getString(messageInfoCursor, KEY_STORE_ALIAS));
            jmsProviderAlias.setKeyAlias(IDataUtil.getString(messageInfoCursor, KEY_ALIAS));
            jmsProviderAlias.setTrustStoreAlias(IDataUtil.getString(messageInfoCursor, TRUST_STORE_ALIAS));

            jmsProviderAlias.setTimestampPrecisionInMillis(IDataUtil.getString(messageInfoCursor,  TIMESTAMP_PRECISION_IN_MILLIS));
            jmsProviderAlias.setTimestampTimeToLive(IDataUtil.getString(messageInfoCursor,TIMESTAMP_TIME_TO_LIVE));
            jmsProviderAlias.setTimestampMaximumSkew(IDataUtil.getString(messageInfoCursor,TIMESTAMP_MAXIMUM_SKEW));
            messageInfoCursor.destroy();
        }
        inputCursor.destroy();
    }

    /**
     * Sends the full alias, with oldAlias set, without checking that the alias exists; create is
     * the path that checks. Only the illegal-characters message raises ISJMSProviderException.
     */
    @Override
    public void update(JMSProviderAlias jmsProviderAlias) throws Exception {
        IData input = IDataFactory.create();
        buildJMSProviderObj(input, jmsProviderAlias, UPDATE);

        IData output = Service.doInvoke(WM_SERVER_WS, ADD_PROVIDER_ENDPOINT, input);
        IDataCursor outputCursor = output.getCursor();
        String message = IDataUtil.getString(outputCursor,MESSAGE);
        if("Web Service Endpoint alias contains illegal characters.".equalsIgnoreCase(message)){
            throw new ISJMSProviderException(message);
        }
        outputCursor.destroy();

    }

    /**
     * Only the alias name and JMS transport type are sent, so the other fields of the argument
     * play no part. Exceptions from the invocation reach the caller, but the output is not checked
     * for a message.
     */
    public void delete(JMSProviderAlias jmsProviderAlias) throws Exception {

        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        IDataUtil.put(inputCursor, ALIAS, jmsProviderAlias.getAlias());

        IDataUtil.put(inputCursor, TRANSPORT_TYPE, JMS);
        inputCursor.destroy();

        IData output = Service.doInvoke(WM_SERVER_WS, DELETE_PROVIDER_ENDPOINT, input);
        IDataCursor outputCursor = output.getCursor();

        outputCursor.destroy();
    }

    /**
     * Returns an alias only when the endpoint record has a transportInfo whose transportType is
     * exactly JMS; a missing endpoint or transportInfo, or another transport, gives null.
     */
    @Override
    public JMSProviderAlias get(String jmsProvideAliasName) {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();

        IDataUtil.put(inputCursor, ALIAS, jmsProvideAliasName);
        IDataUtil.put(inputCursor, TRANSPORT_TYPE, JMS);
        inputCursor.destroy();

        try {
            IData output = Service.doInvoke(WM_SERVER_WS, GET_PROVIDER_ENDPOINT, input);
            IDataCursor outputCursor = output.getCursor();

            IData endpoint = IDataUtil.getIData(outputCursor, ENDPOINT);
            if (endpoint == null) return null;
            IDataCursor endpointCursor = endpoint.getCursor();

            IData transportInfo = IDataUtil.getIData(endpointCursor, TRANSPORT_INFO);
            if (transportInfo == null) return null;

            IDataCursor transportInfoCursor = transportInfo.getCursor();
            String transportType = IDataUtil.getString(transportInfoCursor, TRANSPORT_TYPE);
            transportInfoCursor.destroy();

            // This test is case-sensitive, unlike the one in getAll, so a record typed jms is
            // listed by getAll but not returned here.
            if (!transportType.equals(JMS)) return null;
            JMSProviderAlias jmsProviderAlias = new JMSProviderAlias();
            buildJMSProviderObjFromIData(endpoint, jmsProviderAlias);

            return jmsProviderAlias;
        } catch (Exception e) {
            logger.errorString(e.getMessage());
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            return null;
        }
    }

    /**
     * Calls the list service with a null pipeline and keeps the records whose transportInfo names
     * JMS in any letter case, in the order the service returns them. Records without transportInfo
     * are skipped, and the list is empty when none match.
     */
    @Override
    public List<JMSProviderAlias> getAll() throws Exception {
        IData input = null;

        List<JMSProviderAlias> jmsProviderAliasList = new ArrayList<>();
        IData output = Service.doInvoke(WM_SERVER_WS, LIST_ALL_PROVIDER_ENDPOINTS, input);

        for (IData providerAlias : IDataUtil.getIDataArray(output.getCursor(), ENDPOINTS)) {
            IData transportInfo = IDataUtil.getIData(providerAlias.getCursor(), TRANSPORT_INFO);
            if (transportInfo != null) {

                IDataCursor transportInfoCursor = transportInfo.getCursor();
                String transportType = IDataUtil.getString(transportInfoCursor, TRANSPORT_TYPE);
                if (transportType.equalsIgnoreCase(JMS)) {
                    JMSProviderAlias jmsProviderAlias = new JMSProviderAlias();
                    buildJMSProviderObjFromIData(providerAlias, jmsProviderAlias);
                    jmsProviderAliasList.add(jmsProviderAlias);
                }
            }
        }

        return jmsProviderAliasList;
    }
}
