/*
 * Replaces the server's own JMS listener for web service traffic. init starts a background thread
 * that waits for server startup, stops the receiver of the jms transport in the Axis2
 * configuration, keeps that transport description, and registers this listener under "jms". stop
 * later hands jms back to the kept description, or removes the jms entry if none was found, unless
 * the server is shutting down. Endpoint references for services that carry the jms alias parameter
 * are built from that alias instead of by the parent.
 */
package com.zallador.pg.axis2.transports;

import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.wss.JMSTransportListener;

import java.util.HashMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.ListenerManager;
import org.apache.axis2.transport.TransportListener;

public class PGJMSTransportListener extends JMSTransportListener {

  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGJMSTransportListener.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

  /**
   * Written by the initializer thread and read by stop(). It stays null when no jms transport was
   * configured or initialization never reached it.
   */
  protected TransportInDescription systemJMSListener;

  /**
   * With the synchronized stop(), this makes the restore work run at most once.
   */
  private boolean isStopped;
  
  @Override
  public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {

    // A null or empty service name yields no endpoint references at all.
    if (serviceName == null || serviceName.length() < 1) return null;
    PGConfiguration config = getConfig();
    if (config != null) {
      AxisService aService = config.getAxisConfiguration().getService(serviceName);
      if (aService != null) {
        // Only the parameter's presence decides the alias path; its value is passed on as the
        // alias string.
        Parameter wsProviderAlias = aService.getParameter("transport.jms.entry.isalias");
        if (wsProviderAlias != null) {
          return getEPRsBasedOnWsEndpoint(serviceName, (String) wsProviderAlias.getValue());
        }
      }
    }
    return super.getEPRsForService(serviceName, ip);
  }

  public void init() {

    PGJMSTransportListenerInitializer initializer = new PGJMSTransportListenerInitializer();
    // Returns at once, and registration happens later on the started thread.
    initializer.start();
  }

  /**
   * Stops the system jms receiver and registers this listener for jms once the server has started.
   */
  private class PGJMSTransportListenerInitializer extends Thread {

    @Override
    public void run() {

      // Everything below runs only after startup has finished, so the configuration beans are
      // looked up once the server is up.
      Server.waitForStartup();// Waits till the IS startup is over.

      IConfigurationContextSupplier configCtxSupplier = (IConfigurationContextSupplier) BeanConfigUtil.getInstance()
                                                                                                      .getBean("configurationcontextsupplier");

      if (configCtxSupplier != null) {
        ConfigurationContext cCtx = configCtxSupplier.getConfigurationContext();
        if (cCtx != null) {
          AxisConfiguration axisCfg = cCtx.getAxisConfiguration();
          if (axisCfg != null) {
            systemJMSListener = axisCfg.getTransportIn("jms");

            if (systemJMSListener != null) {
              TransportListener receiver = systemJMSListener.getReceiver();
              if (receiver != null) {
                LOG_RES.logger().debug("0050.0079", "jms");
                try {
                  // A failure to stop the existing receiver is only logged, and this listener is
                  // still registered afterwards.
                  receiver.stop();
                } catch (AxisFault e) {
                  LOG_RES.logger().error("0050.0078", new Object[]{"jms", e.getMessage()});
                }
              }
            }
          }
          // Runs even when no existing jms transport was found, so this listener is registered in
          // both cases.
          ListenerManager listenerManager = cCtx.getListenerManager();
          if (listenerManager != null) {
            TransportInDescription transportInDescription = new TransportInDescription("jms");
            transportInDescription.setReceiver(PGJMSTransportListener.this);

            try {
              listenerManager.addListener(transportInDescription, false);
              LOG_RES.logger().debug("0050.0080", "jms");
            } catch (AxisFault e) {
              LOG_RES.logger().fatal("0050.0077", e);
            }
          }
        }
      }
    }
  }

  @Override
  public synchronized void stop() throws AxisFault {

    if (isStopped) { return; }

    // During server shutdown nothing is handed back; the listener is only marked stopped.
    if (!Server.isShuttingDown()) {
      IConfigurationContextSupplier configCtxSupplier = (IConfigurationContextSupplier) BeanConfigUtil.getInstance()
                                                                                                      .getBean("configurationcontextsupplier");

      if (configCtxSupplier != null) {
        ConfigurationContext cCtx = configCtxSupplier.getConfigurationContext();
        if (cCtx != null) {
          ListenerManager listenerManager = cCtx.getListenerManager();
          if (listenerManager != null) {
            if (systemJMSListener != null) {
              LOG_RES.logger().debug("0050.0081", "jms");
              // Returns the jms transport to the receiver that was stopped at startup.
              listenerManager.addListener(systemJMSListener, false);
            } else {
              AxisConfiguration axisCfg = cCtx.getAxisConfiguration();
              if (axisCfg != null) {
                HashMap transportsIn = axisCfg.getTransportsIn();
                if (transportsIn != null) {
                  // With no original receiver kept, the jms entry is dropped from the incoming
                  // transports entirely.
                  transportsIn.remove("jms");
                  LOG_RES.logger().debug("0050.0082", "jms");
                }
              }
            }
          }
        }
      }
    }
    // Set even when a bean or context was missing and nothing was restored, so later calls return
    // at once.
    isStopped = true;
  }

  public PGConfiguration getConfig() {

    // Looked up on each call and may be null; getEPRsForService checks for that.
    return (PGConfiguration) BeanConfigUtil.getInstance().getBean("pgconfiguration");
  }

}
