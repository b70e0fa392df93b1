// Stand-in for the host's audit API (not served by any registry): only the members this project calls.
package com.webmethods.sc.auditing.api;

/** An audit record: its type name and its fields. */
public interface IWmAuditRecord {

    String getTypeName();

    IWmAuditField[] getAuditFields();
}
