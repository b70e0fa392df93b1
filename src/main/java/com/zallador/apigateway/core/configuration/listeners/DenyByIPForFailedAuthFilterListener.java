/*
 * Empties the failed-authentication deny-by-IP cache when the "denyByIPForFailedAuthConfig"
 * setting changes to a value that does not parse as true. onUpdate compares the "isEnabled"
 * property of the old and new configurations without regard to case and acts only on a real
 * change. Other events are ignored.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.cache.BaseCacheManager;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DenyByIPForFailedAuthFilterListener implements GatewayEventListener<Configuration> {

  private static final ILoggingResources loggingResources =
      ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(DenyByIPForFailedAuthFilterListener.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

  private static final ILogger logger = loggingResources.logger();

  public static final String BEAN_NAME = "DenyByIPForFailedAuthFilterListener";

  @Override
  public void onUpdate(Configuration newObj, Configuration oldObj) {

    try {
      if (newObj == null) {
        return;
      }
      if (!"denyByIPForFailedAuthConfig".equals(newObj.getConfigId())) {
        return;
      }
      String isEnabledOldValue;
      String isEnabledNewValue;

      // A missing or empty old property map counts as "false". So a first update that sets "true"
      // returns early as enabled, and one that sets "false" matches the old value and does
      // nothing.
      if (oldObj != null && oldObj.getProperties() != null && !oldObj.getProperties().isEmpty()) {
        isEnabledOldValue = (String) oldObj.getProperties().get("isEnabled");
      } else {
        isEnabledOldValue = "false";
      }

      Map<String, Object> newProperties = newObj.getProperties();

      if (newProperties == null) {
        return;
      }

      isEnabledNewValue = (String) newProperties.get("isEnabled");

      // nothing to do if either value is blank or both values are equal
      if (StringUtils.isBlank(isEnabledNewValue) || StringUtils.isBlank(isEnabledOldValue)
          || isEnabledNewValue.equalsIgnoreCase(isEnabledOldValue)) {
        return;
      }
      // Both locals are assigned exactly once, which makes them effectively final and lets the
      // lambdas capture them.
      logger.debugString(() -> "isEnabledOldValue : " + isEnabledOldValue);
      logger.debugString(() -> "isEnabledNewValue : " + isEnabledNewValue);
      boolean isEnabled = Boolean.parseBoolean(isEnabledNewValue);

      // If DenyByIP for failed authentication is disabled, clear the cache
      if (isEnabled) {
        return;
      }

      // Reached only when the value changed and the new one is not "true" in any letter case, for
      // example old "true" and new "false". removeAll is called on the whole cache rather than on
      // chosen keys.
      BaseCacheManager.inst().getDenyByIPForFailedAuthCache().removeAll();
    } catch (Exception e) {
      logger.errorStackTrace(e.getMessage(), e);
    }
  }

  @Override
  public void onDelete(Configuration obj) {}

  @Override
  public void onCreate(Configuration obj) {

  }

  @Override
  public void onLoad(Configuration obj) {

  }

}
