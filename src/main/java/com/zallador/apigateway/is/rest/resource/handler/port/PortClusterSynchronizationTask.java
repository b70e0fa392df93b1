package com.zallador.apigateway.is.rest.resource.handler.port;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Synchronizes the ports data between webMethods Integration Server and storage to support clustered deployment mode.
 */
public class PortClusterSynchronizationTask extends TimerTask {

    /**
     * Both the user the task runs as and the owner name stored with the global IP access mode
     * configuration.
     */
    private static final String STR_ADMINISTRATOR = "Administrator";

    /**
     * Used as both the configId and the listenerType of the global IP access mode entry.
     */
    private static final String STR_GLOBAL_IP_ACCESS_MODE = "HTTPGlobalIPAccessMode";

    private static final String STR_WMROOT = "WmRoot";

    /**
     * A single shared daemon timer thread, started when the class is loaded, runs all retries.
     */
    private static final Timer timer = new Timer(true);

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortClusterSynchronizationTask.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

    /**
     * Runs as Administrator with access checks off, and synchronizes only once the server lists at
     * least two listeners.
     */
    @Override
    public void run() {
        try {
            setInvokeStateWithUser(STR_ADMINISTRATOR);

            // With fewer than two listeners nothing is synchronized; a new task retries after 2000
            // ms, since a TimerTask instance cannot be scheduled a second time.
            if (getPortsAsList().size() < 2) {
                timer.schedule(new PortClusterSynchronizationTask(), 2000);
            } else {
                synchronizePorts();
                // Runs only after synchronizePorts has completed without throwing.
                createGlobalIPAccessModeIfNotExists();
            }
        } catch (Exception ex) {
            // Any failure is only logged, and no retry is scheduled.
            LOG_RES.logger().info("0009.9999", new Object[] { ex.getMessage() });
        } finally {
            // Turns access checks back on on every exit, including retry and failure, because
            // setInvokeStateWithUser switched them off.
            InvokeState invokeState = InvokeState.getCurrentState();
            if (invokeState != null) {
                invokeState.setCheckAccess(true);
            }
        }
    }

    /**
     * Synchronize the ports on webMethods Integration Server and the configured ports in storage.
     */
    private void synchronizePorts() {
        LOG_RES.logger().traceString("Start synchronizePorts()");
        PortManager portManager = getPortManager();
        Configuration esPortConfig = null;
        Configuration isPortConfig = null;
        // Each call invokes the server afresh; this list is taken before any deletions below.
        for (Values listener : getPortsAsList()) {
            String key = listener.getString("key");
            String pkg = listener.getString("pkg");

            // get IS port configuration
            isPortConfig = convertISPortToConfiguration(key, pkg);

            // get ES port configuration
            esPortConfig = portManager.getPortByListenerKey(key);

            // if ISport is null
            if (isPortConfig == null) {
                // A listener that cannot be read or converted is skipped and left unchanged in
                // both places.
                LOG_RES.logger().traceString("synchronizePorts: isPortConfig==null for key: " + key);
                continue;
            }

            SynchPort isPort = new SynchPort(isPortConfig);

            // Missing from storage and not diagnostic: copy the local port to storage. Present in
            // storage but diagnostic locally: remove it from storage. Diagnostic ports therefore
            // never stay in storage.
            if (esPortConfig == null && !isPort.isListenerTypeDiagnostic()) {
                saveLocalISPortToStorage(key, pkg);
            } else if (esPortConfig != null && isPort.isListenerTypeDiagnostic()) {
                // Delete esPort from store
                portManager.deletePortFromStore(key, false, null);
                esPortConfig = null;
            }

            // build a copy of the IS port configuration
            Configuration.Builder builder = new Configuration.Builder(isPortConfig);
            Configuration isConfig = builder.build();

            boolean isPrimaryPort = isPort.isPrimaryPort();
            // Primary port information is saved in storage
            if (isPrimaryPort) {
                // The primary port always follows the local definition: it is pushed to storage
                // and never deleted locally.
                setPrimaryPortInStorage(isConfig);
            }

            // esPortConfig was read before any save above, so a port that was just copied to
            // storage is not compared.
            if (esPortConfig != null) {
                SynchPort esPort = new SynchPort(esPortConfig);

                boolean portEqual = isPort.equalsIgnoreIrrelevantProperties(esPort);
                // If the port is not the same but it is not primary, delete the port in IS
                if (!portEqual && !isPrimaryPort) {
                    // The differing local port is recreated from its stored definition by
                    // createPortsFromStore, so storage wins for non-primary ports.
                    deleteLocalISPort(key, pkg);
                }
            }
        }
        // Must follow the loop so ports deleted above are recreated and ports that exist only in
        // storage are added.
        createPortsFromStore();
        LOG_RES.logger().traceString("End synchronizePorts()");
    }

    /**
     * Returns null when getListener or the conversion fails; properties are copied into a new map
     * for the rebuilt configuration.
     */
    private static Configuration convertISPortToConfiguration(String key, String pkg) {
        Converter portConverter = PortResourceHandler.getPortConverter();
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();

        IDataUtil.put(pipelineCursor, "pkg", pkg);
        IDataUtil.put(pipelineCursor, "listenerKey", key);

        Configuration portConfig = null;
        try {
            // getListener reads "pkg" and "listenerKey" from this pipeline and writes its result
            // back into it for the converter.
            Service.doInvoke("wm.server.net.listeners", "getListener", pipeline);
            portConfig = (Configuration) portConverter.convertToObject(pipelineCursor);
            if (portConfig == null) {
                LOG_RES.logger().debugString("Convert IS port retured null: key: " + key);
                return null;
            }
            Map<String, Object> properties = new HashMap<String, Object>();
            if (portConfig.getProperties() != null) {
                properties.putAll(portConfig.getProperties());
            }

            portConfig = new Configuration(portConfig.getConfigId(), portConfig.getUserName(), portConfig.getInternalPorts(), properties);
        } catch (Exception e) {
            LOG_RES.logger().info("0009.9999", new Object[] { e.getMessage() });
        }
        pipelineCursor.destroy();
        return portConfig;
    }

    /**
     * Create the GlobalIPAccessMode port configuration on storage if it does not exist.
     */
    private void createGlobalIPAccessModeIfNotExists() {
        PortManager portManager = getPortManager();
        // The global entry is looked up under listener key "global".
        Configuration globalIPAccessMode = portManager.getPortByListenerKey("global");

        // create a new one and save to storage
        if (globalIPAccessMode == null) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("listenerKey", "global");
            properties.put("pkg", "WmRoot");
            properties.put("listenerType", STR_GLOBAL_IP_ACCESS_MODE);
            // These are defaults; properties reported by the server are applied afterwards and
            // override matching keys.
            properties.put("ipAccessType", "allow");

            try {
                // If reading the server details fails, the defaults alone are saved.
                Configuration ipAccessModeDetails = portManager.getIsPortManager().getIPAccessModeDetails("global", "WmRoot");
                Map<String, Object> isProperties = ipAccessModeDetails.getProperties();
                properties.putAll(isProperties);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Configuration port = new Configuration(STR_GLOBAL_IP_ACCESS_MODE, STR_ADMINISTRATOR, null, properties);
            try {
                portManager.savePortToStore(port);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static PortManager getPortManager() {
        return (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
    }

    /**
     * Set the IS configured port as primary in storage. If the configured port's primary flag is already true, ignore.
     * 
     * @param portConfig
     *            - the IS port configured
     */
    private void setPrimaryPortInStorage(Configuration portConfig) {
        LOG_RES.logger().traceString("start setPrimaryPortInStorage(): config id: " + portConfig.getConfigId());
        try {
            PortManager portManager = getPortManager();
            Map<String, Object> properties = portConfig.getProperties();
            String primary = (String) properties.get("primary");

            // Only the exact string "true" counts, so "TRUE" is rewritten; an already-flagged port
            // causes no store write on repeated runs.
            if (primary == null || !primary.equals("true")) {
                Map<String, Object> newProps = new HashMap<String, Object>();
                newProps.putAll(properties);
                newProps.put("primary", "true");

                // Built from a copied map, so the passed configuration keeps its original
                // properties.
                Configuration newPortConfig = new Configuration(portConfig.getConfigId(), portConfig.getUserName(), portConfig.getInternalPorts(), newProps);

                // Save the port's primary flag in storage
                portManager.savePortToStore(newPortConfig);
                LOG_RES.logger().infoString("Successfully saved the port " + portConfig.getConfigId() + " as the primary port in storage");
            }
        } catch (Exception e) {
            LOG_RES.logger().warnString("Exception occurred while setting the primary port flag for the port " + portConfig.getConfigId() + " in storage.  Exception details : " + e.getMessage());
        }
    }

    /**
     * Later sources overwrite earlier keys: pkg, then access mode, then IP access mode, then the
     * listener's own properties. On failure only a log entry is written, and the returned value
     * may be null.
     */
    private Configuration saveLocalISPortToStorage(String key, String pkg) {
        LOG_RES.logger().traceString("start saveLocalISPortToStorage(): key: " + key + " pkg: " + pkg);

        PortManager portManager = getPortManager();
        Converter portConverter = PortResourceHandler.getPortConverter();
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();

        IDataUtil.put(pipelineCursor, "pkg", pkg);
        IDataUtil.put(pipelineCursor, "listenerKey", key);

        Configuration portConfig = null;
        try {
            Service.doInvoke("wm.server.net.listeners", "getListener", pipeline);
            portConfig = (Configuration) portConverter.convertToObject(pipelineCursor);
            // The initial capacity of 3 is only a sizing hint; the map grows as needed.
            Map<String, Object> properties = new HashMap<String, Object>(3);
            properties.put("pkg", pkg);
            Configuration accessModeDetails = portManager.getIsPortManager().getAccessModeDetails(key, pkg);
            properties.putAll(accessModeDetails.getProperties());
            Configuration ipAccessModeDetails = portManager.getIsPortManager().getIPAccessModeDetails(key, pkg);
            properties.putAll(ipAccessModeDetails.getProperties());

            if (portConfig.getProperties() != null) {
                properties.putAll(portConfig.getProperties());
            }

            portConfig = new Configuration(portConfig.getConfigId(), portConfig.getUserName(), portConfig.getInternalPorts(), properties);
            portManager.savePortToStore(portConfig);
        } catch (Exception e) {
            LOG_RES.logger().info("0009.9999", new Object[] { e.getMessage() });
        }

        pipelineCursor.destroy();
        return portConfig;

    }

    /**
     * Delete a local IS port. A failure is only logged.
     * 
     * @param key
     *            , the port key
     * @param pkg
     *            , the port package name
     */
    private void deleteLocalISPort(String key, String pkg) {
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();

        IDataUtil.put(pipelineCursor, "pkg", pkg);
        IDataUtil.put(pipelineCursor, "listenerKey", key);

        try {
            Service.doInvoke("wm.server.net.listeners", "deleteListener", pipeline);
        } catch (Exception e) {
            // Uses a separate message key that also records the listener key.
            LOG_RES.logger().info("0009.0009", new Object[] { e.getMessage(), key });
        }

        pipelineCursor.destroy();
    }

    /**
     * Creating ports from Storage. This method gets all ports from storage. If the associated WmIS port does not
     * exist, port will be created, otherwise its access mode settings are updated.
     */
    private void createPortsFromStore() {
        LOG_RES.logger().traceString("start createPortsFromStore()");
        PortManager portManager = getPortManager();
        Collection<Configuration> ports = portManager.getPortsFromStore();
        // An empty store means nothing is created or updated locally.
        if (ports == null || ports.isEmpty()) {
            return;
        }

        // Fetched once, after any local deletions made by synchronizePorts, so deleted ports are
        // treated as missing.
        List<Values> listeners = getPortsAsList();

        for (Configuration portConfig : ports) {
            SynchPort port = new SynchPort(portConfig);
            // Skip ports whose number equals the internal port, and the primary port
            String portNumber = port.getPortNumber();
            String internalPort = port.getInternalPort();
            String configId = portConfig.getConfigId();
            // && binds tighter than ||, so the primary port is skipped regardless of its numbers;
            // "5555" matching internal port "5555" is also skipped.
            if (portNumber != null && internalPort != null && portNumber.equals(internalPort) || port.isPrimaryPort()) {
                continue;
            }

            try {
                // The stored configId is matched against the server listener key.
                boolean foundPort = checkPortExists(listeners, configId);

                // create missing ports, update existing ones
                if (!foundPort) {
                    portManager.createPort(portConfig, false);
                } else {
                    portManager.updateAccessModeSettings(portConfig);
                }
            } catch (Exception e) {
                // A failure for one port is logged and the remaining ports are still processed.
                LOG_RES.logger().error("0009.0010", new Object[] { e.getMessage(), portConfig.getConfigId() });
                LOG_RES.logger().errorStackTrace(e.getMessage(), e);
            }
        }
        LOG_RES.logger().traceString("end createPortsFromStore()");
    }

    /**
     * Linear scan with an exact, case-sensitive match; null keys never match.
     */
    private boolean checkPortExists(List<Values> listeners, String configId) {
        boolean configIdFound = false;
        for (Values listener : listeners) {
            String key = listener.getString("key");
            if (key != null && key.equals(configId)) {
                configIdFound = true;
                break;
            }
        }
        return configIdFound;
    }

    /**
     * Return a list of ports on the webMethods Integration Server.
     * 
     * @return the listeners, or an empty list if none were returned
     */
    private List<Values> getPortsAsList() {
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();
        List<Values> list;
        try {
            // A failed call is only logged and yields an empty list, which makes run retry later.
            Service.doInvoke("wm.server.ports", "listListeners", pipeline);
        } catch (Exception e) {
            LOG_RES.logger().info("0009.9999", new Object[] { e.getMessage() });
        }
        Values[] listeners = (Values[]) IDataUtil.getObjectArray(pipelineCursor, "listeners");
        pipelineCursor.destroy();
        if (listeners == null) {
            list = Collections.emptyList();
        } else {
            // Arrays.asList returns a fixed-size view backed by the array.
            list = Arrays.asList(listeners);
        }
        return list;
    }

    /**
     * Builds and sets the Invoke State Current User to the user. If the user is null. Set it as administrator.
     * 
     * @param user
     *            the user to set as current user
     */
    private static void setInvokeStateWithUser(User user) {
        InvokeState is = InvokeState.getCurrentState();
        // A timer thread may have no invoke state yet, so one is created and bound to the thread.
        if (is == null) {
            is = new InvokeState();
            InvokeState.setCurrentState(is);
        }
        if (user == null) {
            // A null user falls back to Administrator; if that lookup also fails, the current user
            // is left unchanged.
            user = UserManager.getUser(STR_ADMINISTRATOR);
        }
        if (user != null) {
            InvokeState.setCurrentUser(user);
        }
        // Access checks stay off until run's finally block turns them back on.
        is.setCheckAccess(false);
        LOG_RES.logger().debug("0150.0006", new Object[] { user == null ? "user is null" : user.getName() });
    }

    /**
     * Builds and sets the Invoke State Current User to the named user. If the user is not found. Set it as
     * administrator.
     * 
     * @param userName
     *            the name of the user to set as current user
     */
    private static void setInvokeStateWithUser(String userName) {
        // A name that getUser cannot resolve reaches the Administrator fallback in the overload
        // above.
        setInvokeStateWithUser(UserManager.getUser(userName));
    }
}
