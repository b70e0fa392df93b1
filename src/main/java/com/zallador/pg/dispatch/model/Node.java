package com.zallador.pg.dispatch.model;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node of a path trie: one path segment. Service tries mark the API name and version segments
 * with the key of the service they lead to; resource tries mark the last segment of a resource
 * path with the resource and its path template.
 */
public class Node {

    /**
     * What the segment of a typed node stands for.
     */
    public enum Type {
        /** An API name; it leads to the latest active version. */
        SERVICE_NAME,
        /** An API version; it leads to that version. */
        VERSION,
        /** A port (binding) of a SOAP API version. */
        BINDING,
        /** The last segment of a resource path. */
        RESOURCE
    }

    /** Segment name of a path parameter node, such as "{id}". */
    public static final String PARAMETER = "{}";

    private final String name;
    private final Node parent;
    private final Map<String, Node> children = new ConcurrentHashMap<>();
    private volatile Type type;
    private volatile String serviceKey;
    private volatile String latestVersionKey;
    private volatile String firstVersionKey;
    private volatile Object resource;
    private volatile String location;

    public Node() {
        this(null, null);
    }

    public Node(String name, Node parent) {
        this.name = name;
        this.parent = parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public String getName() {
        return name;
    }

    public Node getParent() {
        return parent;
    }

    public Node getChild(String segment) {
        return segment == null ? null : children.get(segment);
    }

    public Node getOrCreateChild(String segment) {
        return children.computeIfAbsent(segment, s -> new Node(s, this));
    }

    public void removeChild(String segment) {
        children.remove(segment);
    }

    public Collection<Node> getChildren() {
        return children.values();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getLatestVersionKey() {
        return latestVersionKey;
    }

    public void setLatestVersionKey(String latestVersionKey) {
        this.latestVersionKey = latestVersionKey;
    }

    public String getFirstVersionKey() {
        return firstVersionKey;
    }

    public void setFirstVersionKey(String firstVersionKey) {
        this.firstVersionKey = firstVersionKey;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Clears what the node stands for; its children stay.
     */
    public void clear() {
        type = null;
        serviceKey = null;
        latestVersionKey = null;
        firstVersionKey = null;
        resource = null;
        location = null;
    }

    @Override
    public String toString() {
        return "Node[" + name + (type == null ? "" : ", " + type + ", " + serviceKey) + "]";
    }
}
