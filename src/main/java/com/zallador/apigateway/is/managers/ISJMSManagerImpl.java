/*
 * Creates, updates, deletes, reads, enables and disables JMS connection aliases on the Integration
 * Server by calling services in the wm.server.jms namespace through Service.doInvoke. Writes go
 * through buildJMSObj, which flattens a JMSConnectionAlias into an IData pipeline and parses its
 * string fields into ints and booleans with defaults. Reads call getConnectionAliasReport, turn
 * the returned IData into JSON and map it back to JMSConnectionAlias with Jackson. create first
 * asks get whether the alias exists and hands off to update when it does. Most service replies
 * whose success value is "false" become an ISJMSException carrying the reply's message.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.core.jms.ISJMSManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state: each call builds its own IData pipeline and, for reads, its own
 * ObjectMapper, so calls do not share data except the static update-type map.
 */
public class ISJMSManagerImpl implements ISJMSManager {

    private final static PGLoggingResources LOG_RES = new PGLoggingResources(ISJMSManagerImpl.class,
                                                                             ILoggerProvider.LoggingFacility.ADMINISTRATION);
   private final static PGLogger logger = LOG_RES.logger();

   /**
    * Output key checked after a write; only a value equal to "false" ignoring case counts as
    * failure, so a reply with no success value at all (null) raises nothing, because
    * equalsIgnoreCase(null) returns false.
    */
   private static final String SUCCESS = "success";
   private static final String FALSE = "false";
   private static final String NONE = "NONE";
   private static final String UPDATE_CONNECTION_ALIAS = "updateConnectionAlias";
   private static final String GET_CONNECTION_ALIAS_REPORT = "getConnectionAliasReport";
   private static final String CREATE_CONNECTION_ALIAS = "createConnectionAlias";
   private static final String DISABLE_CONNECTION_ALIAS = "disableConnectionAlias";
   private static final String DELETE_CONNECTION_ALIAS = "deleteConnectionAlias";
   private static final String ENABLE_CONNECTION_ALIAS = "enableConnectionAlias";

   /**
    * Default written for boolean fields whose string value is null; IDataUtil.put receives it
    * autoboxed, the same as a parsed value.
    */
   private static final boolean FALSE_BOOLEAN = false;

   private static final String ENABLED = "enabled";
   private static final String DESCRIPTION = "description";
   private static final String ASSOCIATION_TYPE = "associationType";
   private static final String TRANSACTION_TYPE = "transactionType";
   private static final String CLIENT_ID = "clientID";
   private static final String USER = "user";
   private static final String PASS_FIELD = "password";
   private static final String CLASS_LOADER = "classLoader";
   private static final String CSQ_SIZE = "csqSize";
   private static final String CSQ_DRAIN_IN_ORDER = "csqDrainInOrder";
   private static final String OPT_TEMP_QUEUE_CREATE = "optTempQueueCreate";
   private static final String ALLOW_REPLY_TO_CONSUMER = "allowReplyToConsumer";
   private static final String MANAGE_DESTINATIONS = "manageDestinations";
   private static final String JNDI_ENABLE_FOLLOW_THE_MASTER = "jndi_enableFollowTheMaster";
   private static final String JNDI_CONNECTION_FACTORY_POLLING_INTERVAL = "jndi_connectionFactoryPollingInterval";
   private static final String JNDI_CONNECTION_FACTORY_UPDATE_TYPE = "jndi_connectionFactoryUpdateType";
   private static final String JNDI_AUTOMATICALLY_CREATE_UM_ADMIN_OBJECTS = "jndi_automaticallyCreateUMAdminObjects";
   private static final String JNDI_JNDI_ALIAS_NAME = "jndi_jndiAliasName";
   private static final String JNDI_CONNECTION_FACTORY_LOOKUP_NAME = "jndi_connectionFactoryLookupName";


   private static final String PRODUCER_CACHING_MODE = "producerCachingMode";
   private static final String PRODUCER_MAX_RETRY_ATTEMPTS = "producerMaxRetryAttempts";
   private static final String PRODUCER_RETRY_INTERVAL = "producerRetryInterval";
   private static final String ALLOW_NEW_CONNECTION_PER_TRIGGER = "allowNewConnectionPerTrigger";
   private static final String PRODUCER_SESSION_POOL_SIZE = "producerSessionPoolSize";
   private static final String PRODUCER_SESSION_POOL_MIN_SIZE = "producerSessionPoolMinSize";
   private static final String CACHE_PRODUCERS_POOL_SIZE = "cacheProducersPoolSize";
   private static final String CACHE_PRODUCERS_POOL_MIN_SIZE = "cacheProducersPoolMinSize";
   private static final String CACHE_PRODUCERS_QUEUE_LIST = "cacheProducersQueueList";
   private static final String POOL_TIMEOUT = "poolTimeout";

   private static final String PRODUCER_SESSION_POOL_SIZE_DIV_CACHE_ENABLED_PER = "producerSessionPoolSize_divCacheEnabledPer";
   private static final String PRODUCER_SESSION_POOL_MIN_SIZE_DIV_CACHE_ENABLED_PER = "producerSessionPoolMinSize_divCacheEnabledPer";
   private static final String CACHE_PRODUCERS_POOL_SIZE_DIV_CACHE_ENABLED_PER = "cacheProducersPoolSize_divCacheEnabledPer";
   private static final String CACHE_PRODUCERS_POOL_MIN_SIZE_DIV_CACHE_ENABLED_PER = "cacheProducersPoolMinSize_divCacheEnabledPer";
   private static final String CACHE_PRODUCERS_QUEUE_LIST_DIV_CACHE_ENABLED_PER = "cacheProducersQueueList_divCacheEnabledPer";
   private static final String POOL_TIMEOUT_DIV_CACHE_ENABLED_PER = "poolTimeout_divCacheEnabledPer";

   private static final String CACHE_PRODUCERS_QUEUE_LIST_DIV_CACHE_ENABLED_PER_WM = "cacheProducersQueueList_divCacheEnabledPer_WM";
   private static final String CACHE_PRODUCERS_QUEUE_LIST_DIV_CACHE_ENABLED_PER_JNDI = "cacheProducersQueueList_divCacheEnabledPer_JNDI";
   private static final String POOL_TIMEOUT_DIV_CACHE_ENABLED_PER_WM = "poolTimeout_divCacheEnabledPer_WM";
   private static final String POOL_TIMEOUT_DIV_CACHE_ENABLED_PER_JNDI = "poolTimeout_divCacheEnabledPer_JNDI";


   private static final String UM_LOGGING_OUTPUT = "um_loggingOutput";
   private static final String UM_PRODUCER_MESSAGE_TRACKING = "um_producerMessageTracking";
   private static final String UM_CONSUMER_MESSAGE_TRACKING = "um_consumerMessageTracking";
   private static final String UM_PRODUCER_INCLUDED_STRINGS = "um_producerIncludedStrings";
   private static final String UM_CONSUMER_INCLUDED_STRINGS = "um_consumerIncludedStrings";

   /**
    * Namespace of every service invoked here; each method pairs it with one of the operation names
    * above.
    */
   private static final String WM_SERVER_JMS = "wm.server.jms";
   private static final String ALIAS_NAME = "aliasName";
   private static final String ALIAS_DATA_LIST = "aliasDataList";
   private static final String MESSAGE = "message";

   /**
    * Keys equal values, so this acts as a list of accepted update types; lookups are
    * case-sensitive, and a null type is not a key, so both "client_poll" and null fall back to
    * NONE in buildJMSObj.
    */
   private static HashMap<String, String> connectionFactoryUpdateType = new HashMap<>();

   static{
      connectionFactoryUpdateType.put(NONE, NONE);
      connectionFactoryUpdateType.put("CLIENT_POLL", "CLIENT_POLL");
      connectionFactoryUpdateType.put("JNDI_POLL", "JNDI_POLL");
      connectionFactoryUpdateType.put("NOTIFICATION", "NOTIFICATION");

   }

   /**
    * get returns null both when the alias is missing and when the report call fails, because get
    * logs and swallows its exceptions, so a failed lookup leads to a create attempt rather than an
    * error.
    */
   @Override
   public void create(JMSConnectionAlias jmsConn) throws Exception {
      if (get(jmsConn.getAliasName()) != null) {
         update(jmsConn);
      } else {
         IData input = IDataFactory.create();
         buildJMSObj(input, jmsConn);
         IData output = Service.doInvoke(WM_SERVER_JMS, CREATE_CONNECTION_ALIAS, input);
         // A failure raises ISJMSException with the service's own message, which may be null if
         // the reply carries none.
         if (FALSE.equalsIgnoreCase((String) IDataUtil.get(output.getCursor(), SUCCESS))) {
            throw new ISJMSManagerImpl.ISJMSException((String) IDataUtil.get(output.getCursor(), MESSAGE));
         }
      }
   }

   /**
    * Sends the same full pipeline as create but calls updateConnectionAlias directly, without
    * checking that the alias exists first.
    */
   @Override
   public void update(JMSConnectionAlias jmsConn) throws Exception {
      IData input = IDataFactory.create();
      buildJMSObj(input, jmsConn);
      IData output = Service.doInvoke(WM_SERVER_JMS, UPDATE_CONNECTION_ALIAS, input);

      if (FALSE.equalsIgnoreCase((String) IDataUtil.get(output.getCursor(), SUCCESS))) {
         throw new ISJMSManagerImpl.ISJMSException((String) IDataUtil.get(output.getCursor(), MESSAGE));
      }
   }

   /**
    * Only the alias name is sent, so the other fields of jmsConn are ignored here.
    */
   public void delete(JMSConnectionAlias jmsConn) throws Exception {
      IData input = IDataFactory.create();
      IDataCursor inputCursor = input.getCursor();
      IDataUtil.put(inputCursor, ALIAS_NAME, jmsConn.getAliasName());
      // Destroying the cursor only releases it; the aliasName entry stays in input for the invoke
      // below.
      inputCursor.destroy();
      IData output = Service.doInvoke(WM_SERVER_JMS, DELETE_CONNECTION_ALIAS, input);

      if (FALSE.equalsIgnoreCase((String) IDataUtil.get(output.getCursor(), SUCCESS))) {
         throw new ISJMSManagerImpl.ISJMSException((String) IDataUtil.get(output.getCursor(), MESSAGE));
      }
   }

   /**
    * Returns null when the service returns nothing or when anything in the call or the JSON
    * mapping throws; the exception is logged with its stack trace, not rethrown.
    */
   @Override
   public JMSConnectionAlias get(String aliasName) throws Exception {
      ObjectMapper mapper = new ObjectMapper();
      // The report may carry keys that JMSConnectionAlias has no property for; without this,
      // Jackson would throw on the first such key and get would return null.
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
      IData input = IDataFactory.create();
      IDataCursor inputCursor = input.getCursor();
      IDataUtil.put(inputCursor, ALIAS_NAME, aliasName);
      inputCursor.destroy();
      try {
         IData output = Service.doInvoke(WM_SERVER_JMS, GET_CONNECTION_ALIAS_REPORT, input);
         if (output == null) {
            return null;
         }

         // The whole output document is serialized and mapped as one alias, so the fields of the
         // named alias are expected at the top level of the reply.
         return mapper.readValue(CommonUtils.documentToJsonString(output), JMSConnectionAlias.class);
      } catch (Exception e) {
         logger.errorStackTrace(e.getMessage(), e);
      }

      return null;
   }

   @Override
   public List<JMSConnectionAlias> getAll() throws Exception {
      ObjectMapper mapper = new ObjectMapper();
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
      List<JMSConnectionAlias> jmsList = new ArrayList<>();

      IData output = Service.doInvoke(WM_SERVER_JMS, GET_CONNECTION_ALIAS_REPORT, IDataFactory.create());
      IData[] jmsIDataList = IDataUtil.getIDataArray(output.getCursor(), ALIAS_DATA_LIST);
      String[] jmsStringArray = CommonUtils.documentArrayToJsonStringArray(jmsIDataList);
      // Each array element is mapped on its own, so one malformed entry stops the whole listing
      // with an exception.
      for (String jms : jmsStringArray) {
         JMSConnectionAlias jmsConnectionAlias = mapper.readValue(jms, JMSConnectionAlias.class);
         jmsList.add(jmsConnectionAlias);
      }

      return jmsList;
   }

   /**
    * Returns the service's message on success; the message is read before the success check so the
    * same text also goes into the exception on failure.
    */
   public String disable(JMSConnectionAlias jmsConn) throws Exception {
      IData input = IDataFactory.create();
      IDataCursor inputCursor = input.getCursor();
      IDataUtil.put(inputCursor, ALIAS_NAME, jmsConn.getAliasName());
      inputCursor.destroy();

      String message = "";
      IData output = Service.doInvoke(WM_SERVER_JMS, DISABLE_CONNECTION_ALIAS, input);
      // The variable now holds a cursor on the output, not on input.
      inputCursor = output.getCursor();
      message = (String) IDataUtil.get(inputCursor, MESSAGE);

      if (FALSE.equalsIgnoreCase((String) IDataUtil.get(output.getCursor(), SUCCESS))) {
         throw new ISJMSManagerImpl.ISJMSException("Unable to disable JMS settings: " + message);
      }

      return message;
   }

   /**
    * Mirrors disable, calling enableConnectionAlias instead and prefixing the failure message
    * accordingly.
    */
   public String enable(JMSConnectionAlias jmsConn) throws Exception {
      IData input = IDataFactory.create();
      IDataCursor inputCursor = input.getCursor();
      IDataUtil.put(inputCursor, ALIAS_NAME, jmsConn.getAliasName());
      inputCursor.destroy();

      String message = "";
      IData output = Service.doInvoke(WM_SERVER_JMS, ENABLE_CONNECTION_ALIAS, input);
      inputCursor = output.getCursor();
      message = (String) IDataUtil.get(inputCursor, MESSAGE);

      if (FALSE.equalsIgnoreCase((String) IDataUtil.get(output.getCursor(), SUCCESS))) {
         throw new ISJMSManagerImpl.ISJMSException("Unable to enable JMS settings: " + message);
      }

      return message;
   }

   /**
    * Asks the in-process JMS subsystem's runtime configuration directly instead of invoking a
    * service, so no success flag is checked and nothing is caught here.
    */
   public boolean doesConnectionAliasExist(String connectionName) {
      RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
      return runtimeConfiguration.doesConnectionAliasExist(connectionName);
   }

   /**
    * Fills the pipeline that create and update send; Integer.parseInt throws NumberFormatException
    * on any non-numeric, non-null string, aborting the write before any service call.
    * Boolean.parseBoolean yields true only for "true" ignoring case. The method also changes
    * jmsConn itself when normalising the caching mode.
    */
   private void buildJMSObj(IData input, JMSConnectionAlias jmsConn) {

      IDataCursor inputCursor = input.getCursor();
      IDataUtil.put(inputCursor, ALIAS_NAME, jmsConn.getAliasName());
      IDataUtil.put(inputCursor, ENABLED, jmsConn.getEnabled());
      IDataUtil.put(inputCursor, DESCRIPTION, jmsConn.getDescription());

      //integer fields may be null and then default to 0
      IDataUtil.put(inputCursor, TRANSACTION_TYPE,
              jmsConn.getTransactionType() != null ? Integer.parseInt(jmsConn.getTransactionType()) : 0);

      IDataUtil.put(inputCursor, CLIENT_ID, jmsConn.getClientID());
      IDataUtil.put(inputCursor, USER, jmsConn.getUser());
      // The password is put into the pipeline exactly as the alias object holds it.
      IDataUtil.put(inputCursor, PASS_FIELD, jmsConn.getPassword());

      // Kept in a local because it later decides whether the JNDI or the WM variants of the
      // cached-producer keys are written.
      int associationType = jmsConn.getAssociationType() != null ? Integer.parseInt(jmsConn.getAssociationType()) : 0;
      IDataUtil.put(inputCursor, ASSOCIATION_TYPE, associationType);
      IDataUtil.put(inputCursor, JNDI_JNDI_ALIAS_NAME, jmsConn.getJndi_jndiAliasName());
      IDataUtil.put(inputCursor, JNDI_CONNECTION_FACTORY_LOOKUP_NAME, jmsConn.getJndi_connectionFactoryLookupName());
      IDataUtil.put(inputCursor, JNDI_AUTOMATICALLY_CREATE_UM_ADMIN_OBJECTS,
              jmsConn.getJndi_automaticallyCreateUMAdminObjects() != null ? Boolean.parseBoolean(jmsConn.getJndi_automaticallyCreateUMAdminObjects()) : FALSE_BOOLEAN);
      IDataUtil.put(inputCursor, JNDI_ENABLE_FOLLOW_THE_MASTER,
              jmsConn.getJndi_enableFollowTheMaster() != null ? Boolean.parseBoolean(jmsConn.getJndi_enableFollowTheMaster()) : FALSE_BOOLEAN);

      //an unknown update type falls back to NONE with a polling interval of 0
      int pollInterval = jmsConn.getJndi_connectionFactoryPollingInterval() != null
              ? Integer.parseInt(jmsConn.getJndi_connectionFactoryPollingInterval()) : 0;
      // The polling interval is parsed before this check, so a non-numeric interval throws even
      // when the update type is then rejected.
      String jndiConnectionFactoryUpdateType = jmsConn.getJndi_connectionFactoryUpdateType();
      // Example: type "JNDI_POLL" with interval "30" sends JNDI_POLL and 30; type "jndi_poll" or
      // null sends NONE and 0, whatever the interval was.
      if(connectionFactoryUpdateType.containsKey(jndiConnectionFactoryUpdateType)) {
         jndiConnectionFactoryUpdateType =  connectionFactoryUpdateType.get(jndiConnectionFactoryUpdateType);
      } else{
         jndiConnectionFactoryUpdateType = NONE;
         pollInterval = 0;
      }

      IDataUtil.put(inputCursor, JNDI_CONNECTION_FACTORY_POLLING_INTERVAL, pollInterval);
      IDataUtil.put(inputCursor, JNDI_CONNECTION_FACTORY_UPDATE_TYPE, jndiConnectionFactoryUpdateType);
      IDataUtil.put(inputCursor, CLASS_LOADER, jmsConn.getClassLoader());
      // Passed through without parsing, unlike the integer fields around it.
      IDataUtil.put(inputCursor, CSQ_SIZE, jmsConn.getCsqSize());
      IDataUtil.put(inputCursor, CSQ_DRAIN_IN_ORDER,
              jmsConn.getCsqDrainInOrder() != null ? Boolean.parseBoolean(jmsConn.getCsqDrainInOrder()) : FALSE_BOOLEAN);
      IDataUtil.put(inputCursor, OPT_TEMP_QUEUE_CREATE,
              jmsConn.getOptTempQueueCreate() != null ? Boolean.parseBoolean(jmsConn.getOptTempQueueCreate()) : FALSE_BOOLEAN);
      IDataUtil.put(inputCursor, ALLOW_REPLY_TO_CONSUMER,
              jmsConn.getAllowReplyToConsumer() != null ? Boolean.parseBoolean(jmsConn.getAllowReplyToConsumer()) : FALSE_BOOLEAN);
      IDataUtil.put(inputCursor, MANAGE_DESTINATIONS,
              jmsConn.getManageDestinations() != null ? Boolean.parseBoolean(jmsConn.getManageDestinations()) : FALSE_BOOLEAN);

      IDataUtil.put(inputCursor, ALLOW_NEW_CONNECTION_PER_TRIGGER,
              jmsConn.getAllowNewConnectionPerTrigger() != null ? Boolean.parseBoolean(jmsConn.getAllowNewConnectionPerTrigger()) : FALSE_BOOLEAN);


      //these integer fields may be null and then default to 0
      int producerCachingMode = jmsConn.getProducerCachingMode() != null
              ? Integer.parseInt(jmsConn.getProducerCachingMode()) : 0;

      int producerSessionPoolSize = jmsConn.getProducerSessionPoolSize() != null
              ? Integer.parseInt(jmsConn.getProducerSessionPoolSize()) : 0;

      int producerSessionPoolMinSize = jmsConn.getProducerSessionPoolMinSize() != null
              ? Integer.parseInt(jmsConn.getProducerSessionPoolMinSize()) : 0;

      int cacheProducersPoolSize = jmsConn.getCacheProducersPoolSize() != null
              ? Integer.parseInt(jmsConn.getCacheProducersPoolSize()) : 0;

      int cacheProducersPoolMinSize = jmsConn.getCacheProducersPoolMinSize() != null
              ? Integer.parseInt(jmsConn.getCacheProducersPoolMinSize()) : 0;

      int poolTimeout = jmsConn.getPoolTimeout() != null ? Integer.parseInt(jmsConn.getPoolTimeout()) : 0;

      //any non-zero caching mode is normalised to 2
      if (producerCachingMode != 0) {
         // Example: mode "1" or "5" becomes 2, while "0" or null stays 0.
         producerCachingMode = 2;
         // Writing "2" back into jmsConn is what makes the check below see mode 2; this must
         // happen before that check, or a mode such as "1" would skip the divCacheEnabledPer keys,
         // and the caller's object is left showing "2".
         jmsConn.setProducerCachingMode("2");
      }


      IDataUtil.put(inputCursor, PRODUCER_CACHING_MODE, producerCachingMode);

      IDataUtil.put(inputCursor, PRODUCER_SESSION_POOL_SIZE,
              producerSessionPoolSize);

      IDataUtil.put(inputCursor, PRODUCER_SESSION_POOL_MIN_SIZE,
              producerSessionPoolMinSize);

      IDataUtil.put(inputCursor, CACHE_PRODUCERS_POOL_SIZE, cacheProducersPoolSize);

      IDataUtil.put(inputCursor, CACHE_PRODUCERS_POOL_MIN_SIZE, cacheProducersPoolMinSize);
      IDataUtil.put(inputCursor, CACHE_PRODUCERS_QUEUE_LIST,
              jmsConn.getCacheProducersQueueList());

      IDataUtil.put(inputCursor, POOL_TIMEOUT, poolTimeout);


      // Reads the mode again from jmsConn, which after the normalisation above means: true exactly
      // when the mode was non-zero, so the pool sizes, queue list and timeout are then also sent
      // under their divCacheEnabledPer keys.
      if( jmsConn.getProducerCachingMode() != null &&
              Integer.parseInt(jmsConn.getProducerCachingMode()) == 2 ) {

         IDataUtil.put(inputCursor, PRODUCER_SESSION_POOL_SIZE_DIV_CACHE_ENABLED_PER,
                 producerSessionPoolSize);

         IDataUtil.put(inputCursor, PRODUCER_SESSION_POOL_MIN_SIZE_DIV_CACHE_ENABLED_PER,
                 producerSessionPoolMinSize);

         IDataUtil.put(inputCursor, CACHE_PRODUCERS_POOL_SIZE_DIV_CACHE_ENABLED_PER, cacheProducersPoolSize);

         IDataUtil.put(inputCursor, CACHE_PRODUCERS_POOL_MIN_SIZE_DIV_CACHE_ENABLED_PER, cacheProducersPoolMinSize);

         IDataUtil.put(inputCursor, CACHE_PRODUCERS_QUEUE_LIST_DIV_CACHE_ENABLED_PER,
                 jmsConn.getCacheProducersQueueList());

         IDataUtil.put(inputCursor, POOL_TIMEOUT_DIV_CACHE_ENABLED_PER, poolTimeout);

      }

      // Only one pair is written: association type 0, which includes a missing value, fills the
      // JNDI keys, and any other number, negative included, fills the WM keys.
      if( associationType == 0 ) {

         IDataUtil.put(inputCursor, CACHE_PRODUCERS_QUEUE_LIST_DIV_CACHE_ENABLED_PER_JNDI,
                 jmsConn.getCacheProducersQueueList());

         IDataUtil.put(inputCursor, POOL_TIMEOUT_DIV_CACHE_ENABLED_PER_JNDI, poolTimeout);

      } else {

         IDataUtil.put(inputCursor, CACHE_PRODUCERS_QUEUE_LIST_DIV_CACHE_ENABLED_PER_WM,
                 jmsConn.getCacheProducersQueueList());

         IDataUtil.put(inputCursor, POOL_TIMEOUT_DIV_CACHE_ENABLED_PER_WM, poolTimeout);

      }


      //the max retry attempts value may be null and then defaults to 0
      IDataUtil.put(inputCursor, PRODUCER_MAX_RETRY_ATTEMPTS,
              jmsConn.getProducerMaxRetryAttempts() != null ? Integer.parseInt(jmsConn.getProducerMaxRetryAttempts()) : 0);

      // Like the retry attempts above, a null retry interval is sent as 0.
      IDataUtil.put(inputCursor, PRODUCER_RETRY_INTERVAL,
              jmsConn.getProducerRetryInterval() != null ? Integer.parseInt(jmsConn.getProducerRetryInterval()) : 0);
      // The logging output level is sent as an int, 0 when unset; the tracking flags below default
      // to false.
      IDataUtil.put(inputCursor, UM_LOGGING_OUTPUT,
              jmsConn.getUm_loggingOutput() != null ? Integer.parseInt(jmsConn.getUm_loggingOutput()) : 0);
      IDataUtil.put(inputCursor, UM_PRODUCER_MESSAGE_TRACKING,
              jmsConn.getUm_producerMessageTracking() != null ? Boolean.parseBoolean(jmsConn.getUm_producerMessageTracking()) : FALSE_BOOLEAN);
      IDataUtil.put(inputCursor, UM_CONSUMER_MESSAGE_TRACKING,
              jmsConn.getUm_consumerMessageTracking() != null ? Boolean.parseBoolean(jmsConn.getUm_consumerMessageTracking()) : FALSE_BOOLEAN);
      // The included-strings values are passed through unparsed, null included.
      IDataUtil.put(inputCursor, UM_PRODUCER_INCLUDED_STRINGS, jmsConn.getUm_producerIncludedStrings());
      IDataUtil.put(inputCursor, UM_CONSUMER_INCLUDED_STRINGS, jmsConn.getUm_consumerIncludedStrings());

      // All values have been put by now; destroying the cursor leaves them in input, which the
      // caller then passes to doInvoke.
      inputCursor.destroy();
   }

   /**
    * Checked exception carrying only a message, either the service's reply text or a prefixed form
    * of it from enable and disable.
    */
   public static class ISJMSException extends Exception {
      public ISJMSException(String s) {
         super(s);
      }
   }

}
