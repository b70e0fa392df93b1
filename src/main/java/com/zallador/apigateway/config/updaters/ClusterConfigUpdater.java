/*
 * Applies the cluster section in two stages. update(context) stores the section in the cluster
 * field, hands the properties to ModifyClusterProperties with this updater as its
 * IStandaloneConfigUpdater, and steps the settingsUpdated and pendingRestart flags. The
 * no-argument update() reads that same field. It skips Ignite setups and unchanged settings;
 * otherwise it saves the TSA settings through ClusterResourceHandler and sets the license path.
 * update(context) must therefore have run first.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.ConfigurationException;
import com.zallador.apigateway.config.ConfigurationLogger;
import com.zallador.apigateway.config.models.Cluster;
import com.zallador.apigateway.config.models.Ignite;
import com.zallador.apigateway.is.rest.resource.handler.cluster.ClusterResourceHandler;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.tools.docker.IStandaloneConfigUpdater;
import com.zallador.apigateway.tools.docker.ModifyClusterProperties;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Strings;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ClusterConfigUpdater extends AbstractConfigurationUpdater implements IStandaloneConfigUpdater {

  private static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusterConfigUpdater.class, ILoggerProvider.LoggingFacility.CONFIGURATION);
  /**
   * Set on every update(context) call, to null when the context has no cluster section, and read
   * by update(), isIgnite and tsaPropertiesChanged.
   */
  private Cluster cluster;

  @Override
  public void update(ConfigurationContext context) throws IOException {
    cluster = context.getApiGatewayConfig().getCluster();
    if (cluster == null) {
      return;
    }

    LOG_RES.logger().debugString("Updating cluster configuration: " + cluster);

    // Boolean.valueOf gives false for null or any text other than "true" (case ignored), so
    // properties are processed until settingsUpdated reads "true".
    if (!Boolean.valueOf(cluster.getSettingsUpdated())) {
      // Update cluster settings as long as they are not marked as updated
      ModifyClusterProperties modify = new ModifyClusterProperties(sagHome, instance, this, new ConfigurationLogger(LOG_RES.logger()));
      modify.process(getProperties(context));
    }

    // Two-pass handshake: with pendingRestart "true" and settingsUpdated unset, the first pass
    // processes properties and sets settingsUpdated to "true". The next pass skips the properties
    // and resets pendingRestart to "false". Each pass marks the configuration dirty.
    if (Boolean.valueOf(cluster.getPendingRestart())) {
      // Reset pendingRestart flag once the settings are marked as updated
      if (Boolean.valueOf(cluster.getSettingsUpdated())) {
        cluster.setPendingRestart(Boolean.FALSE.toString());
      } else {
        cluster.setSettingsUpdated(Boolean.TRUE.toString());
      }
      context.setDirtyConfig(true);
    }

  }

  @Override
  public boolean isRunningServerRequired() {
    return false;
  }

  @Override
  public void update() {
    if (isIgnite()) {
      LOG_RES.logger().debugString("skipping TSA update as properties are for Ignite");
      return;
    }
    if (!tsaPropertiesChanged()) {
      LOG_RES.logger().debugString("skipping TSA properties as there are no changes");
      return;
    }
    // Save TSA cluster settings
    try {
      IData iData = IDataFactory.create();
      IDataCursor iDataCursor = iData.getCursor();
      IDataUtil.put(iDataCursor, "clusterAware", cluster.getAware());
      IDataUtil.put(iDataCursor, "clusterName", cluster.getName());
      IDataUtil.put(iDataCursor, "actionOnStartupError", cluster.getActionOnStartupError());
      IDataUtil.put(iDataCursor, "tsaURLs", cluster.getTsaUrls());
      IDataUtil.put(iDataCursor, "clusterSessTimeout", cluster.getSessTimeout());

      ClusterResourceHandler.saveClusterSettings(iData);

      String terracottaLicenseFileName = cluster.getTerracottaLicenseFileName();
      if(!StringUtils.isEmpty(terracottaLicenseFileName)) {
        // <sagHome>/common/conf/<license file name>
        String terracottaFilePath = String.format("%s/common/conf/%s", sagHome, terracottaLicenseFileName);
        // For a file name "license.key" the setting becomes "<install
        // root>/common/conf/license.key"; an empty or null name leaves the setting unchanged.
        Map<String, String> wattPropertyMap = Collections.singletonMap("watt.server.terracotta.license.path", terracottaFilePath);
        // update license path property
        CommonUtils.setWattSettings(wattPropertyMap);
      }

    } catch (Exception e) {
      LOG_RES.logger().errorString("Error while updating cluster configuration: " + e.getMessage());
      throw new ConfigurationException(e);
    }
  }

  /**
   * True only when both discovery and communication ports are set and either the Kubernetes
   * service name and namespace or the hostnames are set. For example, ports plus hostnames without
   * a namespace count as Ignite; ports alone do not.
   */
  private boolean isIgnite() {
    Ignite ignite = cluster.getIgnite();
    if (ignite == null) {
      return false;
    }
    // Minimal: discovery, communication ports and hostname/K8S details
    if (Strings.isEmpty(ignite.getDiscoveryPort())
      || Strings.isEmpty(ignite.getCommunicationPort())) {
      return false;
    }
    if (Strings.isEmpty(ignite.getK8sServiceName()) || Strings.isEmpty(ignite.getK8sNamespace())) {
      return !Strings.isEmpty(ignite.getHostnames());
    }
    return true;
  }

  /**
   * Check if any TSA related property changed compared to the existing cluster settings.
   * Empty properties in the configuration are not treated as changes.
   *
   * @return True if a property was modified or the existing settings could not be read, else false
   */
  private boolean tsaPropertiesChanged() {
    try {
      IData pipeline = IDataFactory.create();
      // Loads the stored settings from the wm.server.query getClusterSettings service into the
      // pipeline that the checks below compare against.
      Service.doInvoke("wm.server.query", "getClusterSettings", pipeline);
      IDataCursor cursor = pipeline.getCursor();
      if (propertyChanged(cluster.getAware(), "clusterAware", cursor)) { return true; } // NOSONAR
      if (propertyChanged(cluster.getName(), "clusterName", cursor)) { return true; } // NOSONAR
      if (propertyChanged(cluster.getActionOnStartupError(), "actionOnStartupError", cursor)) { return true; } // NOSONAR
      if (propertyChanged(cluster.getTsaUrls(), "tsaURLs", cursor)) { return true; } // NOSONAR
      if (propertyChanged(cluster.getSessTimeout(), "clusterSessTimeout", cursor)) { return true; } // NOSONAR
      return false;
    } catch (Exception e) {
      LOG_RES.logger().infoString("Ignore error while reading cluster configuration: " + e.getMessage());
    }
    // Reached only when reading the stored settings fails; reporting a change then lets update()
    // go ahead and save.
    return true;
  }

  /**
   * A null or empty configured value never counts as changed. Any other value counts when it
   * differs from the stored string, e.g. "true" against stored "false", or when the key is absent.
   */
  private boolean propertyChanged(String newProperty, String propName, IDataCursor cursor) {
    return !StringUtils.isEmpty(newProperty) && !newProperty.equals(IDataUtil.getString(cursor, propName));
  }
}
