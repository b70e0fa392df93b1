package com.zallador.apigateway.deployer.abe.logger;

import java.net.URL;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * GatewayABELogger class is used to get Logger object for the active class to log the log messages.
 *
 */
public final class GatewayABELogger {

  private Class clazz;
  private static String[] validLoggingLevels = { "ALL", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF" };
  private static String loggingLevelProperty = "apigateway.logging.level";
  private static String loggingOff = "off";
  URL configFile = GatewayABELogger.class.getClassLoader().getResource("conf/log4j2.properties");
  LoggerContext context = (LoggerContext) LogManager.getContext(false);
  
  static {
    // disabling internal log4j logs
    StatusLogger.getLogger().setLevel(Level.OFF);
  }

  /**
   * Constructor which loads the logging configuration and sets the root logging level
   */
  private GatewayABELogger(Class clazz) {
    this.clazz = clazz;
    // With the property unset the level is "off", which passes validation, so the configuration is
    // still loaded and the root level set to OFF.
    String appenderLevel = System.getProperty(loggingLevelProperty, loggingOff);
    try {
      boolean isValidLogLevel = validateLoggingLevel(appenderLevel);
      if (isValidLogLevel) {
        // If conf/log4j2.properties is not on the classpath, configFile is null; the exception is
        // caught below and the root level stays unchanged.
        context.setConfigLocation(configFile.toURI());
        Configurator.setRootLevel(Level.getLevel(appenderLevel));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Static method exposed to user to pass the class for which it is invoked for logging logs
   * 
   * @param clazz Class for which logging is enabled
   * @return GatewayABELogger instance
   */
  public static GatewayABELogger getGatewayLogger(Class clazz) {

    // Every call builds a new instance, which reloads the configuration and resets the root level
    // on the shared context for the whole process.
    GatewayABELogger logger = new GatewayABELogger(clazz);
    return logger;
  }

  /**
   * Exposing Logger to be used to log messages
   * 
   * @return Logger instance for the active class
   */
  public Logger getLogger() {
    return LogManager.getLogger(clazz);
  }

  /**
   * Validates the set logging level 
   * 
   * @param appenderLevel
   *          - Logging level set by the user for logging logs
   * @return valid or not 
   */
  private static boolean validateLoggingLevel(String appenderLevel) {
    for (String loggingLevel : validLoggingLevels) {
      // Matching ignores case, so "debug" and "DEBUG" are both accepted.
      if (loggingLevel.equalsIgnoreCase(appenderLevel)) {
        return true;
      }
    }
    System.out.println("Invalid Logging level:" + appenderLevel + ".No messages will be logged.");
    return false;
  }

}
