// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.data;

/**
 * A cursor over the key/value pairs of an {@link IData}. A new cursor stands before the first pair.
 */
public interface IDataCursor {

    boolean first();

    boolean first(String key);

    boolean last();

    boolean last(String key);

    boolean next();

    boolean next(String key);

    boolean previous();

    boolean previous(String key);

    void home();

    boolean hasMoreData();

    String getKey();

    void setKey(String key);

    Object getValue();

    void setValue(Object value);

    void insertAfter(String key, Object value);

    void insertBefore(String key, Object value);

    IData insertAfterNode(String key);

    IData insertBeforeNode(String key);

    boolean delete();

    IDataCursor getCursorClone();

    void destroy();
}
