// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.data;

/**
 * A pipeline document: an ordered list of key/value pairs (keys may repeat), read and written through cursors.
 */
public interface IData {

    IDataCursor getCursor();
}
