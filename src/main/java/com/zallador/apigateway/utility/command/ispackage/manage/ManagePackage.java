/*
 * Uploads a package zip to a server's rest/is/packages endpoint with a multipart HTTP POST. run
 * first loads optional defaults from a manage_package.properties classpath resource, turns each
 * property into a '-key value' pair placed ahead of the real arguments, and then parses and
 * validates the combined list into the CommandLineParameter fields. managePackage reads those
 * fields to build the URL and a Basic Authorization header, sends the file, and logs the status
 * and response body. The constructor has to run first, because it defines the parameters and
 * attaches the root-logger appenders that main removes at the end.
 */
package com.zallador.apigateway.utility.command.ispackage.manage;

import com.zallador.apigateway.utility.command.CommandLineUtilityConstants;
import com.zallador.apigateway.utility.command.exception.InvalidParameterException;
import com.zallador.apigateway.utility.command.exception.InvalidParameterValueException;
import com.zallador.apigateway.utility.command.exception.ParameterValueNotProvidedException;
import com.zallador.apigateway.utility.command.exception.ParametersMissingException;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameter;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameterParser;
import com.zallador.apigateway.utility.command.parameters.CommandLineUsagePrinter;
import com.zallador.apigateway.utility.command.parameters.ParameterRequisite;
import com.zallador.apigateway.utility.command.parameters.validator.DefaultParameterExistenceValidator;
import com.zallador.apigateway.utility.command.parameters.validator.FilePathExistenceValidator;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public final class ManagePackage {
	/**
	 * This is the root logger, so the appenders attached here receive output from every logger in
	 * the process.
	 */
	private static final Logger LOGGER = Logger.getRootLogger();

	private static final String CURRENT_DIR = System.getenv("CURR_DIR");

	private List<CommandLineParameter> parameters;
	private CommandLineParameter packagePath;
	private CommandLineParameter gatewayUsername;
	private CommandLineParameter gatewayPassword;
	private CommandLineParameter protocol;
	private CommandLineParameter host;
	private CommandLineParameter port;
	private CommandLineParameter helpParameter;

	/**
	 * Stays null when the properties resource is absent, and run relies on that null to skip
	 * merging.
	 */
	private Properties properties = null;

	/**
	 * Console output starts at INFO while the rolling file under CURR_DIR/logs takes DEBUG, so
	 * stack traces logged at debug level in main and managePackage reach only the file.
	 */
	private static void initializeLogger() throws IOException {
		// Console logger to log just the Info level logs.
		ConsoleAppender consoleAppender = new ConsoleAppender(new PatternLayout(CommandLineUtilityConstants.CONSOLE_LOG_LAYOUT));
		consoleAppender.setThreshold(Level.INFO);
		LOGGER.addAppender(consoleAppender);

		// File logger to log all the log levels.
		File logFile = new File(CURRENT_DIR, "logs/manage-ispackage.log");
		RollingFileAppender fileAppender = new RollingFileAppender(new PatternLayout(CommandLineUtilityConstants.FILE_LOG_LAYOUT), logFile.getAbsolutePath());
		fileAppender.setThreshold(Level.DEBUG);
		LOGGER.addAppender(fileAppender);
	}

	/**
	 * Parameters are defined before the logger, and a log file that cannot be created only
	 * produces a warning rather than stopping the command.
	 */
	private ManagePackage() {
		initializeCommandLineParameters();
		try {
			initializeLogger();
		} catch (IOException e) {
			// The console appender is already attached, so this warning still
			// reaches stdout.
			LOGGER.warn("Warning: Cannot create log file for the execution of this command. " + e.getMessage() + ". Proceeding with the command execution.");
		}
	}

	private void initializeCommandLineParameters() {
		// Only -pkgPath, -user and -pwd are mandatory, and only -pkgPath has a validator, which
		// checks during parsing that the file exists.
		packagePath = new CommandLineParameter("-pkgPath", "Specify the package zip file path.", ParameterRequisite.MANDATORY, "<package_file_path>", "",
				new FilePathExistenceValidator());
		host = new CommandLineParameter("-host", "Specify the host name of the IS.", ParameterRequisite.OPTIONAL, "<api_gateway_hostname>", "localhost", null);
		// The default given here is descriptive text rather than a number; managePackage works out
		// the actual port when none is supplied.
		port = new CommandLineParameter("-port", "Specify the port exposed in IS.", ParameterRequisite.OPTIONAL, "<api_gateway_port>", "Based on the protocol 80 or 443", null);
		gatewayUsername = new CommandLineParameter("-user", "Specify the username to be used to communicate to IS.", ParameterRequisite.MANDATORY, "<api_gateway_administrative_user>", "",
				null);
		gatewayPassword = new CommandLineParameter("-pwd", "Specify the password for the corresponding username.", ParameterRequisite.MANDATORY,
				"<api_gateway_administrative_user_password>", "", null);
		CommandLineParameter action = new CommandLineParameter("-action", "Specify the action to be performed.", ParameterRequisite.OPTIONAL, "<action_to_be_performed>", "install",
				null);
		protocol = new CommandLineParameter("-protocol", "Specify the protocol to communicate IS.", ParameterRequisite.OPTIONAL, "<transport_protocol>", "http", null);

		helpParameter = new CommandLineParameter("-help", "Prints the usage of this command.", ParameterRequisite.OPTIONAL, null, null, null);
		helpParameter.setHasNoValue(true);

		parameters = new ArrayList<>();
		parameters.add(packagePath);
		parameters.add(protocol);
		parameters.add(host);
		parameters.add(port);
		parameters.add(gatewayUsername);
		parameters.add(gatewayPassword);
		parameters.add(action);
		parameters.add(helpParameter);
	}

	/**
	 * Property pairs go in front of the typed arguments; for example properties host=gw and
	 * user=admin with args '-pwd x' give '-host gw -user admin -pwd x', with the property pairs in
	 * the key set's iteration order.
	 */
	private void run(String[] args) throws Exception {
		loadProperties();
		Set<Object> keys = null;
		String[] propArgs = null;
		if (properties != null) {
			keys = properties.keySet();
			propArgs = new String[2 * keys.size()];
			// Starting at -1 makes the increments fill slots 0 and 1 for the first key, 2 and 3
			// for the second, and so on, which matches the array size of two slots per key.
			int count = -1;
			for (Object key : keys) {
				count++;
				propArgs[count] = "-" + key;
				count++;
				propArgs[count] = properties.getProperty(key.toString());
			}
		}
		String[] commandArgs = args;
		if (propArgs != null) {
			commandArgs = mergerArray(propArgs, args);
		}

		// The check runs on the merged array, so a non-empty properties resource stops usage from
		// being printed when no arguments are typed.
		if (commandArgs == null || commandArgs.length == 0 || Arrays.asList(commandArgs).contains(helpParameter.getParameterName())) {
			CommandLineUsagePrinter.printCommandUsage("apigw-pkg-mgt.[bat|sh]", "This command can be used to install custom packages into IS.", parameters);
			return;
		}

		CommandLineParameterParser parser = new CommandLineParameterParser(commandArgs, parameters);
		try {
			parser.parseAndValidateParameters(new DefaultParameterExistenceValidator());
		} catch (ParametersMissingException | InvalidParameterException e) {
			LOGGER.error(e.getMessage());
			// Print a blank line after the exception. To separate the command usage from
			// the error message.
			LOGGER.info("");
			CommandLineUsagePrinter.printCommandUsage("apigw-pkg-mgt.[bat|sh]", "This command can be used to install custom packages into IS.", parameters);
			throw e;
		} catch (ParameterValueNotProvidedException | InvalidParameterValueException e) {
			LOGGER.error(e.getMessage());
			throw e;
		}

		managePackage();
	}

	/**
	 * Returns a new array holding every property argument followed by every command-line argument,
	 * with each group kept in its own order.
	 */
	private String[] mergerArray(String[] propArgs, String[] cmdArgs) {
		List<String> mergedList = new ArrayList<String>();
		for (String arg : propArgs) {
			mergedList.add(arg);
		}
		for (String arg : cmdArgs) {
			mergedList.add(arg);
		}
		return mergedList.toArray(new String[0]);
	}

	private void managePackage() throws IOException {
		File packageZip = new File(packagePath.getParameterValue());
		// A missing file stops the command with a message-less RuntimeException, which main
		// records only at debug level after this error line.
		if (!packageZip.exists()) {
			LOGGER.error("The package '" + packagePath.getParameterValue() + "' does not exist. Terminating the command execution.");
			throw new RuntimeException();
		}
		StringBuilder url = new StringBuilder();
		String protocolParameterValue = protocol.getParameterValue();
		// A null or empty protocol or host falls back to that parameter's default value.
		url.append((protocolParameterValue == null || protocolParameterValue.isEmpty()) ? protocol.getDefaultParameterValue() : protocolParameterValue);
		url.append("://");
		String hostParameterValue = host.getParameterValue();
		url.append((hostParameterValue == null || hostParameterValue.isEmpty()) ? host.getDefaultParameterValue() : hostParameterValue);
		url.append(":");
		String parameterValue = port.getParameterValue();
		if (parameterValue == null || parameterValue.isEmpty()) {
			if (protocolParameterValue == null || protocolParameterValue.isEmpty()) {
				parameterValue = "80";
			} else if (protocolParameterValue.equalsIgnoreCase("https")) {
				parameterValue = "443";
			} else {
				parameterValue = "80";
			}
		}
		url.append((parameterValue == null || parameterValue.isEmpty()) ? port.getDefaultParameterValue() : parameterValue);
		url.append("/");
		url.append("rest/is/packages");

		CredentialsProvider provider = new BasicCredentialsProvider();
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(gatewayUsername.getParameterValue(), gatewayPassword.getParameterValue());
		provider.setCredentials(AuthScope.ANY, credentials);
		HttpClient client = null;
		try {
			// If the SSL context cannot be obtained, the stack trace is printed and client stays
			// null, and the request further down is then not sent at all.
			client = getAllSSLClient();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		String packageZipName = packageZip.getName();
		// The zip is sent as a multipart part named 'file' that carries its own file name; for
		// example a path ending in MyPkg.zip is uploaded as MyPkg.zip.
		HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("file", packageZip, ContentType.create("application/octet-stream"), packageZipName).build();
		System.out.println("Filename: " + packageZipName);
		HttpPost post = new HttpPost(url.toString());
		// The header is built by hand: user and password are joined by a colon, encoded from
		// US-ASCII bytes to Base64 and prefixed with 'Basic ', so it is sent with the first
		// request rather than in reply to a challenge.
		final String auth = gatewayUsername.getParameterValue() + ":" + gatewayPassword.getParameterValue();
		final byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(Charset.forName("US-ASCII")));
		final String authHeader = "Basic " + new String(encodedAuth, StandardCharsets.UTF_8);
		post.setHeader("Authorization", authHeader);
		post.setHeader("Accept", "application/json");
		post.setEntity(entity);
		if (client != null) {
			// The status code is printed as received; the body is logged at info level on a 2xx
			// status and at error level otherwise.
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			System.out.println("Response Code : " + statusCode);
			// Lines are appended without separators, so a multi-line response body is logged as
			// one line.
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
				StringBuilder result = new StringBuilder();
				String line = "";
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				if (statusCode < 200 || statusCode >= 300) {
					LOGGER.error("Package manage command failed with status " + statusCode + ". " + result.toString());
				} else {
					LOGGER.info("Package manage command executed successfully. " + result.toString());
				}
				// The request is reset only after the whole body has been read.
				post.reset();
			} catch (Exception e) {
				// Failures while reading the response go only to the debug-level file log, so the
				// console shows the status code but no body message.
				LOGGER.debug("Error occurred during command execution.", e);
			}

		}
	}

	/**
	 * Builds a client with redirect handling disabled, so a 3xx answer is logged as a failed
	 * status; https uses the JVM default SSLContext and http a plain socket factory, both
	 * registered in a single BasicHttpClientConnectionManager.
	 */
	private HttpClient getAllSSLClient() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getDefault();
		HttpClientBuilder builder = HttpClientBuilder.create().disableRedirectHandling();
		SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(context);
		builder.setSSLSocketFactory(sslConnectionFactory);
		PlainConnectionSocketFactory plainConnectionSocketFactory = new PlainConnectionSocketFactory();
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslConnectionFactory).register("http", plainConnectionSocketFactory)
				.build();
		HttpClientConnectionManager ccm = new BasicHttpClientConnectionManager(registry);
		builder.setConnectionManager(ccm);
		return builder.build();
	}

	/**
	 * Looks up manage_package.properties at the classpath root; when it is absent, properties
	 * stays null and only the typed arguments are used, and read errors are printed rather than
	 * thrown.
	 */
	private void loadProperties() {
		try (InputStream is = getClass().getResourceAsStream("/manage_package.properties")) {
			if (is != null) {
				properties = new Properties();
				properties.load(is);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * main never calls System.exit: runtime failures are logged only at debug level, checked ones
	 * also log their message at error level, and appenders are removed in finally on every path.
	 */
	public static void main(String[] args) {
		ManagePackage managePackage = null;
		try {
			managePackage = new ManagePackage();
			managePackage.run(args);
		} catch (RuntimeException e) {
			LOGGER.debug("Command execution terminated.", e);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			if (errorMsg != null && !errorMsg.isEmpty()) {
				LOGGER.error(errorMsg);
			}
			LOGGER.debug("Error occurred during command execution.", e);
		} finally {
			LOGGER.removeAllAppenders();
		}
	}
}
