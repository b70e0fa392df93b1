package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;

/**
 * Trie of the REST invoke paths of the operations of a SOAP API. Each path is its own resource,
 * so a lookup gives back the invoke path that matched.
 */
public class PGOperationTrie {

    private final RestResourceTree tree = new RestResourceTree();

    public void addToTrie(String locationPath) {
        if (locationPath != null) {
            tree.addToTrie(locationPath, RestResourceTree.normalise(locationPath));
        }
    }

    public Node getRootNode() {
        return tree.getRootNode();
    }
}
