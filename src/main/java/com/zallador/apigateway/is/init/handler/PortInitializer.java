package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.is.rest.resource.handler.port.PortClusterSynchronizationTask;
import com.zallador.apigateway.is.rest.resource.handler.port.SynchPort;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Initializes and updates the store and the memory copy of the Ports
 */
public class PortInitializer implements Initializer{

    @Override
    public void initialize() throws RuntimeException {
        // With clustering on, synchronization runs once on a new Timer thread after 2000 ms (2
        // seconds), and nothing is deleted here.
        if (PortManager.isPortClusteringEnabled()) {
            final Timer timer = new Timer(true);
            // Delay the execution of the synchronization task.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        new PortClusterSynchronizationTask().run();
                    } finally {
                        timer.cancel();
                    }
                }
            }, 2000);
        } else {
            // we have to delete ports from store only in case of no clustering mode.
            deletePortsFromStore();
        }
    }

    /**
     * Deletes all ports except the primary and diagnostic ports from Store.
     */
    private static void deletePortsFromStore() {
        PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
        Collection<Configuration> ports = portManager.getPortsFromStore();

        for (Configuration portConfig : ports) {

            SynchPort port = new SynchPort(portConfig);
            boolean isPrimaryOrDiagnosticPort = false;
            // A port with no number is never treated as primary or diagnostic, so it is deleted.
            if (port.getPortNumber() != null) {
                isPrimaryOrDiagnosticPort = (port.isPrimaryPort() || port.isDiagnosticPort());
            }
            if (!isPrimaryOrDiagnosticPort) {
                try {
                    // If deleting one port fails, the error is printed and the loop moves on to
                    // the remaining ports.
                    portManager.deletePortFromStore(portConfig.getConfigId(), false, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
