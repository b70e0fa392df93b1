// Stand-in for the host's audit API (not served by any registry): only the members this project calls.
package com.webmethods.sc.auditing.api.logger;

import java.util.UUID;

import com.webmethods.sc.auditing.api.IWmAuditRecord;

/** Writes audit records; the context stack set on a thread is attached to its records. */
public interface IWmAuditLogger {

    void setContextStack(UUID[] contextStack);

    void logRecord(IWmAuditRecord record);
}
