package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Trie of the gateway paths of the deployed APIs: [endpoint prefix segments/]API name/version[/port].
 * The name node leads to the latest active version, each version node to its own service.
 */
public class ServicePathTree {

    private final Node root = new Node();

    public Node getRootNode() {
        return root;
    }

    public void addToTrie(String apiName, String apiId, String apiVersion, int systemVersion, String customUrl,
            String latestVersionKey, String firstVersionKey) {
        addToTrie(apiName, apiId, apiVersion, systemVersion, customUrl, latestVersionKey, firstVersionKey,
                Collections.emptyList());
    }

    /**
     * Adds the API's paths. The name node is pointed at the latest active version; the version
     * node at this API; each binding (port) name becomes a child of the version node.
     */
    public synchronized void addToTrie(String apiName, String apiId, String apiVersion, int systemVersion, String customUrl,
            String latestVersionKey, String firstVersionKey, List<String> bindingNames) {
        if (apiName == null || apiId == null) {
            return;
        }
        Node nameNode = nameNode(customUrl, apiName, true);
        nameNode.setType(Node.Type.SERVICE_NAME);
        String latest = latestVersionKey == null ? apiId : latestVersionKey;
        nameNode.setLatestVersionKey(latest);
        nameNode.setServiceKey(latest);
        nameNode.setFirstVersionKey(firstVersionKey == null ? apiId : firstVersionKey);
        if (apiVersion != null && !apiVersion.isEmpty()) {
            Node versionNode = nameNode.getOrCreateChild(apiVersion);
            versionNode.setType(Node.Type.VERSION);
            versionNode.setServiceKey(apiId);
            if (bindingNames != null) {
                for (String binding : bindingNames) {
                    Node bindingNode = versionNode.getOrCreateChild(binding);
                    bindingNode.setType(Node.Type.BINDING);
                    bindingNode.setServiceKey(apiId);
                }
            }
        }
    }

    /**
     * Removes the service's version path. The name node then leads to the given latest version,
     * or is removed when no version is left.
     */
    public synchronized void removeFromTrie(Service service, String customUrl, String latestVersionKey, String firstVersionKey) {
        if (service == null || service.getApiName() == null) {
            return;
        }
        Node nameNode = nameNode(customUrl, service.getApiName(), false);
        if (nameNode == null) {
            return;
        }
        String version = service.getApiVersion();
        Node versionNode = version == null ? null : nameNode.getChild(version);
        if (versionNode != null && service.getApiId().equals(versionNode.getServiceKey())) {
            nameNode.removeChild(version);
        }
        boolean versionsLeft = false;
        for (Node child : nameNode.getChildren()) {
            if (child.getType() == Node.Type.VERSION) {
                versionsLeft = true;
                break;
            }
        }
        if (!versionsLeft) {
            nameNode.clear();
            prune(nameNode);
        } else if (latestVersionKey != null && !latestVersionKey.equals(service.getApiId())) {
            nameNode.setLatestVersionKey(latestVersionKey);
            nameNode.setServiceKey(latestVersionKey);
            if (firstVersionKey != null) {
                nameNode.setFirstVersionKey(firstVersionKey);
            }
        } else if (service.getApiId().equals(nameNode.getServiceKey())) {
            // The removed version was the latest and no other one was named: take any remaining.
            for (Node child : nameNode.getChildren()) {
                if (child.getType() == Node.Type.VERSION) {
                    nameNode.setServiceKey(child.getServiceKey());
                    nameNode.setLatestVersionKey(child.getServiceKey());
                    break;
                }
            }
        }
    }

    /**
     * Walks the path from the root and returns the deepest typed node on it, with the number of
     * segments it consumed, or null when no typed node is reached.
     */
    public synchronized Match match(List<String> segments) {
        Node current = root;
        Node best = null;
        int bestDepth = 0;
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            Node next = current.getChild(segment);
            if (next == null) {
                next = current.getChild(PathUtil.decode(segment));
            }
            if (next == null) {
                break;
            }
            current = next;
            if (current.getType() != null && current.getServiceKey() != null) {
                best = current;
                bestDepth = i + 1;
            }
        }
        return best == null ? null : new Match(best, bestDepth);
    }

    /**
     * A readable listing of the trie, one node per line.
     */
    public synchronized String dumpNodes() {
        StringBuilder sb = new StringBuilder();
        dump(root, 0, sb);
        return sb.toString();
    }

    private void dump(Node node, int depth, StringBuilder sb) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(node.isRoot() ? "/" : node.getName());
        if (node.getType() != null) {
            sb.append(" [").append(node.getType()).append(" -> ").append(node.getServiceKey()).append(']');
        }
        sb.append('\n');
        List<Node> children = new ArrayList<>(node.getChildren());
        children.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (Node child : children) {
            dump(child, depth + 1, sb);
        }
    }

    private Node nameNode(String customUrl, String apiName, boolean create) {
        Node current = root;
        List<String> path = PathUtil.segments(customUrl);
        path.add(apiName);
        for (String segment : path) {
            Node next = create ? current.getOrCreateChild(segment) : current.getChild(segment);
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    private void prune(Node node) {
        Node current = node;
        while (current != null && !current.isRoot() && current.getType() == null && !current.hasChildren()) {
            Node parent = current.getParent();
            parent.removeChild(current.getName());
            current = parent;
        }
    }

    /**
     * The node a path leads to and how many of its segments lead there.
     */
    public static final class Match {
        private final Node node;
        private final int depth;

        Match(Node node, int depth) {
            this.node = node;
            this.depth = depth;
        }

        public Node getNode() {
            return node;
        }

        public int getDepth() {
            return depth;
        }
    }
}
