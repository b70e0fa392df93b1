// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.coder;

/**
 * The JSON coder that the host uses for IData documents: a JSON object is read as a document
 * (Values, which is an IData), and a document is written as a JSON object.
 */
public class IDataJSONCoder extends JSONCoder {
}
