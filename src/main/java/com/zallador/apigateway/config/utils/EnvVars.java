/*
 * Builds a gateway configuration from environment variables named "apigw_...". Matching variables
 * are stripped of that prefix and kept in a sorted map. Each fixed top-level type is walked
 * recursively, turning underscore-separated name segments into indented YAML lines. The resulting
 * text is parsed with Jackson's YAML mapper. Because the map, lines, visited set and counter are
 * instance fields that are never reset, process is meant to be called once per instance; a second
 * call would append a second "apigw:" block.
 */
package com.zallador.apigateway.config.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zallador.apigateway.config.IConfigurationLogger;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.APIGatewayYAMLConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class EnvVars {

	private static final String SPACE = " ";

	private static final String UNDER = "_";

	private static final String COLON = ":";

	private static final String MINUS = "-";

	private static final String APIGW = "apigw";

	private static final String APIGW_ = APIGW + UNDER;

	private static final int APIGW_LENGTH = APIGW_.length();

	private static final String SPACES = "                                                            ";

	/**
	 * Only variables whose name continues with one of these exact, case-sensitive segments are
	 * used; for example "apigw_logConfig_x" matches but "apigw_logconfig_x" does not.
	 */
	private static final String[] TYPES = { "aliases", "cluster", "elasticsearch", "filebeat", "keystores", "kibana", "license", "logConfig", "ports", "settings", "truststores", "ui", "users" };

	/**
	 * A TreeMap keeps keys that share a prefix next to each other, so all entries under one nested
	 * key are emitted together.
	 */
	private SortedMap<String, String> apigwVars = new TreeMap<>();

	private List<String> yamlLines = new ArrayList<>();

	private Set<String> alreadyVisitedPrefixes = new HashSet<>();

	private int realValuesDiscovered;

	private IConfigurationLogger logger;

	public EnvVars(IConfigurationLogger logger) {
		this.logger = logger;
	}

	public APIGatewayConfig process() {
		obtainApigwEnvVars();

		if (apigwVars.isEmpty()) {
			/* there are no apigw_* env vars */
			return null;
		}

		yamlLines.add(APIGW + COLON);
		processTypes();

		// The type header lines are always added, so a nonzero count of leaf values is what
		// separates a usable result from an empty one.
		if (realValuesDiscovered == 0) {
			/* there are only apigw_type_* env vars which are not effective */
			return null;
		}

		APIGatewayConfig config = obtainConfig();

		return config;
	}

	private APIGatewayConfig obtainConfig() {
		APIGatewayConfig config = null;

		try {
			ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
			APIGatewayYAMLConfig yamlConfig = mapper.readValue(obtainYamlFile(), APIGatewayYAMLConfig.class);
			config = yamlConfig.getApigw();
		} catch (IOException e) {
			logger.errorString("Error loading configuration from ENV vars. Reason: " + e.getMessage(), getClass());
		}

		return config;
	}

	private String obtainYamlFile() {
		StringBuilder sb = new StringBuilder();

		for (String line : yamlLines) {
			sb.append(line);
			sb.append('\n');
		}

		return sb.toString();
	}

	private void processTypes() {
		for (String type : TYPES) {

			List<String> path = new ArrayList<>();
			path.add(type);
			yamlLines.add(spaces(1) + type + COLON);

			processVar(path);
		}
	}

	/**
	 * Example: "apigw_users_0_name=x" becomes key "users_0_name". With prefix "users_", the next
	 * part is "0", which is numeric and so emits "    -". Recursing with "users_0_" then emits the
	 * leaf "      name: x".
	 */
	private void processVar(List<String> path) {
		String prefix = computePrefix(path);

		// Marking the prefix as visited before the loop stops a later key with the same leading
		// segments from emitting the header or recursing a second time.
		if (haveVisitedPrefix(prefix)) {
			return;
		}
		visitPrefix(prefix);

		for (Map.Entry<String, String> var : apigwVars.entrySet()) {

			if (!var.getKey().startsWith(prefix)) {
				continue;
			}

			String key = var.getKey();
			String next = computeNextPrefixPart(key, prefix);
			// The key is a leaf when no underscore follows the next part, so the segment is the
			// last one in the name.
			boolean isLeaf = (key.length() == prefix.length() + next.length());

			if (isLeaf) {
				String value = var.getValue();
				// The value is inserted verbatim after ": ", so YAML parsing decides its type; for
				// example "8080" becomes a number.
				yamlLines.add(spaces(path.size() + 1) + next + COLON + SPACE + value);
				realValuesDiscovered++;

				// Masking applies only to the log line; the YAML still receives the real value.
				String displayValue = isPassword(key) ? "********" : value;
				logger.infoString("configuration from ENV: " + key + " = " + displayValue, getClass());

			} else {
				path.add(next);
				String nextPrefix = computePrefix(path);
				if (!haveVisitedPrefix(nextPrefix)) {
					if (next.matches("[0-9]+")) {
						yamlLines.add(spaces(path.size()) + MINUS);
					} else {
						yamlLines.add(spaces(path.size()) + next + COLON);
					}
					processVar(path);
				}
				// Removing the segment restores the path for the next entry in the loop.
				path.remove(path.size() - 1);
			}
		}
	}

	private boolean isPassword(final String key) {
		return key.toLowerCase(Locale.US).contains("password");
	}

	private boolean haveVisitedPrefix(String prefix) {
		return alreadyVisitedPrefixes.contains(prefix);
	}

	private void visitPrefix(String prefix) {
		alreadyVisitedPrefixes.add(prefix);
	}

	private String computeNextPrefixPart(String key, String prefix) {
		String next = key.substring(prefix.length());
		int index = next.indexOf(UNDER);

		// Example: key "ports_http_port" with prefix "ports_" yields "http".
		return (index == -1) ? next : next.substring(0, index);
	}

	private String computePrefix(List<String> path) {
		StringBuilder sb = new StringBuilder();

		for (String s : path) {
			sb.append(s);
			sb.append(UNDER);
		}

		return sb.toString();
	}

	private void obtainApigwEnvVars() {
		Map<String, String> vars = getSystemEnv();

		for (Map.Entry<String, String> var : vars.entrySet()) {
			if (var.getKey().startsWith(APIGW_)) {
				apigwVars.put(var.getKey().substring(APIGW_LENGTH), var.getValue());
			}
		}
	}

	/**
	 * Overriding this in a subclass lets a different variable map be supplied instead of the
	 * process environment.
	 */
	protected Map<String, String> getSystemEnv() {
		return System.getenv();
	}

	/**
	 * Each level indents by two spaces; a depth greater than half the length of SPACES throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String spaces(int depth) {
		return SPACES.substring(0, depth * 2);
	}

}
