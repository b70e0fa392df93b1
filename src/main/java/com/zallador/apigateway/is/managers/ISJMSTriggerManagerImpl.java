/*
 * Manages JMS triggers on the server by calling services of the wm.server.jms folder through
 * Service.doInvoke, one service per operation. update sends a trigger's name, alias, destination
 * and a nested properties record to updateWSETrigger. enable and disable send a one-element name
 * list and return the service's message, and get reads the getTriggerReport output into a new
 * JMSTrigger.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.core.jms.ISJMSTriggerManager;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class ISJMSTriggerManagerImpl implements ISJMSTriggerManager {

    private static final String UPDATE_WSE_TRIGGER = "updateWSETrigger";
    private static final String WM_SERVER_JMS = "wm.server.jms";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISJMSTriggerManagerImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    public void create(JMSTrigger jmsTrigger) throws Exception {

    }

    /**
     * Settings go to the service as the JMSTrigger holds them, with no parsing or defaults;
     * maxExecutionThreads goes out under maxConcurrentThreads, the same key get reads it back
     * from.
     */
    @Override
    public void update(JMSTrigger jmsTrigger) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, "triggerName", jmsTrigger.getTriggerName());
        IDataUtil.put(inputCursor, "aliasName", jmsTrigger.getAliasName());
        IDataUtil.put(inputCursor, "destinationName", jmsTrigger.getDestinationName());

        IData properties = IDataFactory.create();
        IDataCursor propertiesCursor = properties.getCursor();
        IDataUtil.put(propertiesCursor, "enabled", jmsTrigger.getEnabled());
        IDataUtil.put(propertiesCursor, "isConcurrent", jmsTrigger.getIsConcurrent());
        IDataUtil.put(propertiesCursor, "maxConcurrentThreads", jmsTrigger.getMaxExecutionThreads());
        IDataUtil.put(propertiesCursor, "connectionCount", jmsTrigger.getConnectionCount());
        propertiesCursor.destroy();
        IDataUtil.put(inputCursor, "properties", properties);

        inputCursor.destroy();
        try {
            Service.doInvoke(WM_SERVER_JMS, UPDATE_WSE_TRIGGER, input);
        }catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }

    public void delete(JMSTrigger jmsTrigger) throws Exception {

    }

    /**
     * Wraps the one trigger name in a triggerNameList array for disableJMSTriggers and returns the
     * text the service puts under message.
     */
    public String disable(JMSTrigger jmsTrigger) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        String[] triggerNameList = new String[1];
        triggerNameList[0]= jmsTrigger.getTriggerName();
        IDataUtil.put(inputCursor, "triggerNameList", triggerNameList);
        inputCursor.destroy();
        String message = "";
        try{
            IData output = Service.doInvoke(WM_SERVER_JMS, "disableJMSTriggers", input);
            message = (String) IDataUtil.get(output.getCursor() , "message");
        }catch (Exception e){
            throw new Exception(e.getMessage());
        }
        return message;
    }

    /**
     * Works like disable but calls enableJMSTriggers, with the same wrapping of failures.
     */
    public String enable(JMSTrigger jmsTrigger) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        String[] triggerNameList = new String[1];
        triggerNameList[0]= jmsTrigger.getTriggerName();
        IDataUtil.put(inputCursor, "triggerNameList", triggerNameList);
        inputCursor.destroy();
        String message = "";
        try{
            IData output = Service.doInvoke(WM_SERVER_JMS, "enableJMSTriggers", input);
            message = (String) IDataUtil.get(output.getCursor() , "message");
        }catch (Exception e){
            throw new Exception(e.getMessage());
        }
        return message;
    }

    /**
     * Renames report keys on the way in: destinationsString to destinationName,
     * stateLocalizedString to state, statusLocalizedString to status and maxConcurrentThreads to
     * maxExecutionThreads. The id is set to the trigger name.
     */
    @Override
    public JMSTrigger get(String jmsTriggerName) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, "triggerName", jmsTriggerName);
        inputCursor.destroy();
        JMSTrigger jmsTrigger = new JMSTrigger();
        jmsTrigger.setTriggerName(jmsTriggerName);

        IData output = IDataFactory.create();
        try {
            output = Service.doInvoke(WM_SERVER_JMS, "getTriggerReport", input);

            IDataCursor outputCursor = output.getCursor();

            IData triggerIdata = (IData)IDataUtil.get(outputCursor, "trigger");
            IDataCursor triggerCursor = triggerIdata.getCursor();
            jmsTrigger.setAliasName((String)IDataUtil.get(triggerCursor, "aliasName"));
            jmsTrigger.setConnectionCount((String)IDataUtil.get(triggerCursor, "connectionCount"));
            // currentThreads is read as an Integer and turned into text, e.g. 3 gives "3"; enabled
            // is read as a boolean and becomes "true" or "false".
            jmsTrigger.setCurrentThreads(String.valueOf((Integer)IDataUtil.get(triggerCursor, "currentThreads")));
            jmsTrigger.setDestinationName((String)IDataUtil.get(triggerCursor, "destinationsString"));
            jmsTrigger.setEnabled(String.valueOf(Boolean.valueOf(IDataUtil.getBoolean(triggerCursor, "enabled"))));
            jmsTrigger.setIsConcurrent((String)IDataUtil.get(triggerCursor, "concurrent"));
            jmsTrigger.setMaxExecutionThreads((String)IDataUtil.get(triggerCursor, "maxConcurrentThreads"));
            jmsTrigger.setState((String)IDataUtil.get(triggerCursor, "stateLocalizedString"));
            jmsTrigger.setStatus((String)IDataUtil.get(triggerCursor, "statusLocalizedString"));
            jmsTrigger.setId(jmsTriggerName);

            outputCursor.destroy();
            triggerCursor.destroy();
        }catch (Exception e){
            logger.errorString(e.getMessage());
            return null;
        }

        return jmsTrigger;
    }
}
