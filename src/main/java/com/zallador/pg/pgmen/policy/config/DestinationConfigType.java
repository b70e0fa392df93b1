package com.zallador.pg.pgmen.policy.config;

/**
 * Used as the key of PolicyInfo's destination map, so a policy keeps one config per constant.
 * Iteration over that map follows this declaration order.
 */
public enum DestinationConfigType
{
  /**
   *  Destination configuration for Gateway
   */
  GATEWAY,
  /**
   *  Destination configuration for the API Portal
   */
  APIPORTAL,
  /**
   *  Destination configuration for a JDBC data source
   */
  JDBC,
  /**
   *  Destination configuration for SMTP server
   */
  SMTP,
  /**
   *  Destination configuration for Elastic Search
   */
  ELASTICSEARCH,
  /**
   *  Destination configuration for local logging
   */
  LOCALLOG,
    /**
   *  Destination configuration for CentraSite
   */
  CENTRASITE,
  /**
   *  Destination configuration for performance metrics
   */
  METRICS,
  /**
     *  Destination configuration for SNMP server
     */
    SNMP,
    /**
   *  Destination configuration for DES
   */
  DES,
  /**
   *  Destination configuration for local audit logging
   */
  LOCALAUDIT,
  /**
   * Destination configuration for Gateway license data
   */
  GATEWAY_LICENSE,
  /**
   *  Destination configuration for Audit Log messages
   */
  GATEWAY_AUDITLOG,
    /**
     *  Destination configuration for global transaction limits
     */
    GLOBAL_TRANSACTION_LIMITS,
    /**
     *  Destination configuration for a custom destination
     */
    CUSTOM
}
