/*
 * Keeps the known nodes and their health flags in insertion order and turns a selection into the
 * node ids to request; "auto" is reserved and never stored, and retrySeconds gives the backoff
 * delay.
 */
package lol.rproject.rvpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ConnectionPlan {
    private final Map<String, Boolean> nodes = new LinkedHashMap<>();

    void add(String node, boolean healthy) {
        if (!node.isEmpty() && !"auto".equals(node)) nodes.put(node, healthy);
    }

    boolean contains(String node) {
        return nodes.containsKey(node);
    }

    String selection(String preferred) {
        return contains(preferred) ? preferred : "auto";
    }

    /**
     * For "auto", returns "auto" followed by the healthy nodes in insertion order. A specific node
     * is returned alone only if it is known and healthy; otherwise the list is empty.
     */
    List<String> requests(String selected) {
        ArrayList<String> values = new ArrayList<>();
        if ("auto".equals(selected)) {
            values.add("auto");
            for (Map.Entry<String, Boolean> entry : nodes.entrySet()) {
                if (entry.getValue()) values.add(entry.getKey());
            }
        } else if (Boolean.TRUE.equals(nodes.get(selected))) {
            values.add(selected);
        }
        return values;
    }

    /**
     * Doubles from 2: failures 1, 2, 3 and 4 give 2, 4, 8 and 16 seconds; five or more give
     * min(30, 32) = 30; zero or less give 2.
     */
    static int retrySeconds(int failures) {
        return Math.min(30, 2 << Math.min(Math.max(0, failures - 1), 4));
    }
}
