/*
 * Finds the resource a request path addresses in a resource trie by depth-first search with
 * backtracking, then names the path parameter values it collected. findResource splits the path.
 * find tries the literal child before the parameter child and records the segments taken by
 * parameter nodes. parameters pairs those values, in order, with the braced segments of the
 * matched node's stored location.
 */
package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches a request path against a resource trie. Literal segments win over path parameters; a
 * path parameter takes exactly one segment.
 */
public final class RestResourceFinder {

    private RestResourceFinder() {
    }

    /**
     * A null root, or a path that reaches no resource node, gives a match with null resource and
     * location and an empty parameter map.
     */
    public static ResourceFinderMatch findResource(String resourcePath, Node root) {
        if (root == null) {
            return new ResourceFinderMatch(null, null, null);
        }
        List<String> segments = PathUtil.segments(resourcePath);
        List<String> values = new ArrayList<>();
        Node found = find(root, segments, 0, values);
        if (found == null) {
            return new ResourceFinderMatch(null, null, null);
        }
        return new ResourceFinderMatch(found.getResource(), found.getLocation(), parameters(found.getLocation(), values));
    }

    private static Node find(Node node, List<String> segments, int index, List<String> values) {
        // Once every segment is consumed only a RESOURCE node counts, so a path ending on an inner
        // node fails and the caller backtracks.
        if (index == segments.size()) {
            return node.getType() == Node.Type.RESOURCE ? node : null;
        }
        String segment = segments.get(index);
        Node literal = node.getChild(segment);
        // The raw segment is tried first, then its decoded form, so "a%20b" also reaches a literal
        // child "a b".
        if (literal == null) {
            literal = node.getChild(PathUtil.decode(segment));
        }
        if (literal != null) {
            Node found = find(literal, segments, index + 1, values);
            // A literal branch that dead-ends deeper falls through to the parameter branch: with
            // /pets/mine and /pets/{id}/toys, "/pets/mine/toys" fails under mine and then matches
            // with {id} taking "mine".
            if (found != null) {
                return found;
            }
        }
        Node parameter = node.getChild(Node.PARAMETER);
        if (parameter != null) {
            values.add(PathUtil.decode(segment));
            Node found = find(parameter, segments, index + 1, values);
            if (found != null) {
                return found;
            }
            // This segment's value is undone so values holds only the parameters on the path
            // finally returned.
            values.remove(values.size() - 1);
        }
        return null;
    }

    private static Map<String, String> parameters(String location, List<String> values) {
        Map<String, String> result = new LinkedHashMap<>();
        if (location == null) {
            return new HashMap<>();
        }
        int i = 0;
        for (String segment : PathUtil.segments(location)) {
            // Values are handed out in template order; "/pets/{id}/toys/{toy}" with values [7,
            // ball] gives {id=7, toy=ball}.
            if (RestResourceTree.isParameter(segment) && i < values.size()) {
                result.put(segment.substring(1, segment.length() - 1), values.get(i++));
            }
        }
        return result;
    }
}
