/*
 * A set that keeps its elements as keys of a ConcurrentHashMap, each mapped to Boolean.TRUE, and
 * passes every operation to that map, so threads can add, remove and iterate without outside
 * locking. Null elements are refused because the map throws NullPointerException on null keys.
 */
package com.zallador.apigateway.ds;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe, serializable hash set, backed by a concurrent map.
 *
 * @param <E> the element type
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<>();

    public ConcurrentHashSet() {
        // Empty set
    }

    /** A new set holding the given elements. */
    @SafeVarargs
    public static <E> ConcurrentHashSet<E> newSet(E... elements) {
        ConcurrentHashSet<E> set = new ConcurrentHashSet<>();
        // Duplicate arguments collapse, so newSet("a", "a") has size 1.
        for (E element : elements) {
            set.add(element);
        }
        return set;
    }

    @Override
    public boolean add(E element) {
        // putIfAbsent returns null only for a new key, so adding a duplicate returns false and
        // changes nothing.
        return map.putIfAbsent(element, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object element) {
        return map.remove(element) != null;
    }

    @Override
    public boolean contains(Object element) {
        return map.containsKey(element);
    }

    @Override
    public Iterator<E> iterator() {
        // The key-set iterator never throws ConcurrentModificationException and may miss changes
        // made while iterating.
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }
}
