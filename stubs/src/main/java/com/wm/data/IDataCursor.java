// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.data;

/**
 * A position over the pairs of an IData. A new cursor stands before the first pair.
 */
public interface IDataCursor {

    /** Moves back before the first pair, where a new cursor stands. */
    void home();

    /** Moves to the first pair; false when there is none. */
    boolean first();

    /** Moves to the first pair with this key; false when there is none. */
    boolean first(String key);

    /** Moves to the next pair; false at the end. */
    boolean next();

    /** Moves to the last pair; false when there is none. */
    boolean last();

    /** Moves to the pair before the current one; false (standing before the first) when there is none. */
    boolean previous();

    /** True when a pair follows the current position. */
    boolean hasMoreData();

    String getKey();

    Object getValue();

    void setValue(Object value);

    /** Inserts a pair after the current position and moves onto it. */
    void insertAfter(String key, Object value);

    /** Inserts a pair before the current position and moves onto it. */
    void insertBefore(String key, Object value);

    /** Removes the current pair; the cursor then stands on the pair before it. */
    boolean delete();

    void destroy();
}
