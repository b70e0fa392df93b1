/*
 * Declares audit logging: configuring a named audit logger from string-valued settings, sending
 * audit records, and producing a UUID array for a given count.
 */
package com.zallador.pg.common;

import com.webmethods.sc.auditing.api.IWmAuditRecord;
import java.util.UUID;

/**
 * Implemented by ISAuditlogManager.
 */
public interface IAuditlogManager {

    void setAuditLoggerDetails(String loggerName, String isEnabled, String isDatabase, String isAsynchronous, String isGuaranteed, String maxQueueSize, String maxRetries, String retryWait, String userName) throws Exception;

    void send(IWmAuditRecord auditRecord) throws Exception;

    UUID[] createUuidArray(int inCount);
}
