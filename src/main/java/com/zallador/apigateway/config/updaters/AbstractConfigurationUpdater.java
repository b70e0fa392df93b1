/*
 * Base for configuration updaters. It captures the server's install root path and instance name
 * when an updater is constructed. It also builds the property map each subclass processes, passing
 * it through Utils.replace with '.' and '_' before returning it.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationUpdater;
import com.zallador.apigateway.config.utils.Utils;
import com.wm.app.b2b.server.Server;

import java.util.Map;

public abstract class AbstractConfigurationUpdater implements IConfigurationUpdater {

  String sagHome = Server.getResources().getInstallRootDir().getAbsolutePath();
  String instance = Server.getResources().getInstanceName();

  AbstractConfigurationUpdater() {
  }

  protected Map<String, String> getProperties(ConfigurationContext context) {
    Map<String, String> properties = context.getAsConfigProperties();
    Utils.replace(properties, '.', '_');
    return properties;
  }
}
