package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;

/**
 * Trie of the resource paths of one REST API. A path parameter segment such as "{id}" matches
 * any one segment; the last segment of each path holds the resource and its path template.
 */
public class RestResourceTree {

    private final Node root = new Node();

    public Node getRootNode() {
        return root;
    }

    /**
     * Adds the resource path, such as "/pets/{id}", with what it stands for.
     */
    public synchronized void addToTrie(String resourcePath, Object resource) {
        Node current = root;
        for (String segment : PathUtil.segments(resourcePath)) {
            current = current.getOrCreateChild(isParameter(segment) ? Node.PARAMETER : segment);
        }
        current.setType(Node.Type.RESOURCE);
        current.setResource(resource);
        current.setLocation(normalise(resourcePath));
    }

    static boolean isParameter(String segment) {
        return segment.length() > 1 && segment.startsWith("{") && segment.endsWith("}");
    }

    static String normalise(String resourcePath) {
        String path = PathUtil.join(PathUtil.segments(resourcePath), 0);
        return path.isEmpty() ? "/" : path;
    }
}
