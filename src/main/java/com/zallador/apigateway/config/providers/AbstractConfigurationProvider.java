/*
 * Base for configuration providers that holds a logger given at construction.
 */
package com.zallador.apigateway.config.providers;

import com.zallador.apigateway.config.IConfigurationLogger;
import com.zallador.apigateway.config.IConfigurationProvider;

public abstract class AbstractConfigurationProvider implements IConfigurationProvider {

  protected IConfigurationLogger logger;

  /**
   * Package-private: only subclasses in this package can chain to it.
   */
  AbstractConfigurationProvider(IConfigurationLogger logger) {
    this.logger = logger;
  }
}
