// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

/** One issue found while building a partial composite. */
public class AcdlReportMessage {
}
