// Stand-in for the host's audit API (not served by any registry): only the members this project calls.
package com.webmethods.sc.auditing.api;

/** One named value of an audit record. */
public interface IWmAuditField {

    String getTypeName();

    Object getValue();
}
