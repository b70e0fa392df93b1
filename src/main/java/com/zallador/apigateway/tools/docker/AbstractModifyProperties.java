package com.zallador.apigateway.tools.docker;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;

/*
 * Abstract class extended by Config Updater classes. Implements core functionality for:
 * - retrieving property values from environment/input map
 * - modifying the relevant configuration files given a property value
 */
public abstract class AbstractModifyProperties {

    /**
     * Number of values found by readUserProperties. It is never reset, so repeated process calls
     * add to it; zero makes processPropertyRegex do nothing.
     */
    protected int propertyCount;
    protected Map<String, String> userProperties = new HashMap<>();
    protected IToolsLogger logger;

    public AbstractModifyProperties(IToolsLogger logger) {
        this.logger = logger;
    }

    /*
     * Processes and modifies the relevant config files given the environment
     */
    public void process() throws IOException {
        // A null map makes readUserProperties take every value from the environment.
        process(null);
    }

    /*
     * Processes and modifies the relevant config files given the input (key-value map)
     */
    public void process(Map<String, String> properties) throws IOException {
        readUserProperties(properties);
        processUserProperties();
    }

    protected void readUserProperties(Map<String, String> properties) {
        // A null map and an empty map both mean "read from the environment", so an empty map never
        // clears settings.
        boolean fromDocker = properties == null || properties.isEmpty();
        for (String key : getPropertyList()) {
            String value = fromDocker ? System.getenv(key)
                                                    : properties.get(key);
            if (value != null) {
                userProperties.put(key, value);
                // Only keys with a non-null value are counted and stored.
                propertyCount++;
            }
        }
    }

    protected abstract void processUserProperties() throws IOException;

    protected abstract List<String> getPropertyList();

    /*
     * Function that replaces property values in the OS configuration files
     */
    protected void replacePropertyLines(List<String> lines, Map<String, String> textMap) {

        // Does not replace empty values
        textMap = textMap
            .entrySet()
            .stream()
            .filter(e -> !Utils.isEmpty(e.getValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue ));
        // Replace the existing property lines with updated values
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Matches by substring anywhere in the line, so a commented-out line holding the key
            // is replaced as well. The removals below act on the new map built above, never on the
            // caller's map.
            List<String> list = textMap
                .keySet()
                .stream()
                .filter(line::contains)
                .collect(Collectors.toList());
            // Only the first matching key, in the map's unspecified order, is used. Removing it
            // ensures each property replaces at most one line.
            if (!list.isEmpty()) {
                String property = list.get(0);
                lines.set(i, textMap.get(property));
                textMap.remove(property);
            }
        }
        // Add the lines if not present at their original location
        lines.addAll(textMap.values());
    }

    /*
     * Returns the proper format of a property that appears in the config file
     */
    protected String getPropertyText(String envVariable, String propertyInFile, String formatString) {
        String value = getProperty(envVariable);
        if (value != null) {
            boolean isEmpty = value.isEmpty() || value.matches("\\s?"); // empty string or a single whitespace character
            // With ES_PROP_FORMAT, the value "9240" gives "name=9240". An empty value gives
            // "#name=", so the property stays commented out.
            return String.format(formatString, isEmpty ? "#" : "", propertyInFile, value);
        }
        // else property not set.
        return "";
    }

    /*
     * Replaces the value of a specific property in the config file. Performed via regex.
     */
    protected void processPropertyRegex(String env, String filePath, String regex, String replaceFormat) throws IOException {
        // Scenario where the environment variable doesn't exist or the value for the property in the file is not defined
        if (propertyCount == 0 || Utils.isEmpty(userProperties.get(env))) {
            // Either nothing was read at all or this variable has no usable value; the file is not
            // even opened.
            return;
        }

        String text = Utils.readAsString(filePath);
        String replacement = String.format(replaceFormat, StringEscapeUtils.escapeXml(userProperties.get(env)));
        String replaced = text.replaceFirst(regex, Matcher.quoteReplacement(replacement));
        // The file is rewritten only when the regex matched and the text actually changed.
        boolean isChanged = !text.equals(replaced);
        if (isChanged) {
            try (Writer fw = Files.newBufferedWriter(Paths.get(filePath), Constants.UTF8)) {
                fw.write(replaced);
            }
        }
        ModifyExternalProperties.log(logger, "processPropertyRegex", filePath, isChanged, replacement);
    }

    protected String getProperty(String key) {
        return userProperties.get(key);
    }

    protected String determineIndentationSpaces(List<String> lines) {
        StringBuilder indentation = new StringBuilder();
        for (String line : lines) {
            // Only lines with '#' in the first column are skipped. The first other line decides,
            // even if it is blank, which gives no indentation; tabs are not counted.
            if (line.startsWith("#")) {
                continue;
            }
            for (int i = 0; i < line.length() && line.charAt(i) == ' '; i++) {
                indentation.append(' ');
            }
            // Determine the number of spaces only from the first occurrence
            break;
        }
        return indentation.toString();
    }

    protected String buildHostsValue(String envVariable) {
        String allHosts = getProperty(envVariable);
        if (allHosts == null || allHosts.isEmpty() || allHosts.matches("\\s?")) {
            return "";
        }
        // Wrap each comma separated host in quotes and build a list
        String[] hosts = allHosts.split(",");
        // Example: "es1:9240,es2:9240" gives ["es1:9240","es2:9240"]. Spaces around commas are
        // kept, and split drops trailing empty entries.
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < hosts.length; i++) {
            sb.append('"').append(hosts[i]).append('"');
            if (i + 1 < hosts.length) {
                sb.append(',');
            }
        }
        sb.append(']');
        ModifyExternalProperties.log(logger, "buildHostsValue for " + envVariable, sb);
        return sb.toString();
    }
}
