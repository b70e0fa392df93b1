// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.stats.prometheus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One sample of the host's Prometheus metrics page: metric name, value, timestamp, help text, type
 * (counter, gauge ...) and labels in the order they were added.
 */
public class PrometheusStats {

    private final String name;
    private final String value;
    private final String timestamp;
    private final String help;
    private final String type;
    private final Map<String, String> labels = new LinkedHashMap<>();

    public PrometheusStats(String name, String value, String timestamp, String help, String type) {
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
        this.help = help;
        this.type = type;
    }

    /** Adds (or replaces) a label of the sample. */
    public void addLabels(String label, String labelValue) {
        labels.put(label, labelValue);
    }

    /** @return the sample in the Prometheus text format: name{label="value",...} value timestamp */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name);
        if (!labels.isEmpty()) {
            text.append('{');
            boolean first = true;
            for (Map.Entry<String, String> label : labels.entrySet()) {
                if (!first) {
                    text.append(',');
                }
                first = false;
                String labelValue = label.getValue() == null ? "" : label.getValue();
                text.append(label.getKey()).append("=\"")
                        .append(labelValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"))
                        .append('"');
            }
            text.append('}');
        }
        text.append(' ').append(value);
        if (timestamp != null && !timestamp.isEmpty()) {
            text.append(' ').append(timestamp);
        }
        return text.toString();
    }
}
