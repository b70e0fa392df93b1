package com.zallador.apigateway.deployer.abe;

import com.zallador.apigateway.deployer.abe.logger.GatewayABELogger;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.FileNotFoundException;

import org.apache.logging.log4j.Logger;

/**
 * Command-line entry: reads system properties, calls the archive service of a source API Gateway
 * and unpacks the returned archive into dest.dir.
 */
public class ArchiveServiceCaller {
	private static Logger logger = GatewayABELogger.getGatewayLogger(ArchiveServiceCaller.class).getLogger();

	public static final String IDATA_DATA_PARAM = "data";

	/**
	 * Names of the system properties and values used to call the remote API Gateway
	 */
	private static final String DEST_DIR_PARAM = "dest.dir";
	private static final String USERNAME_PARAM = "apigateway.is.username";
	private static final String PASSWORD_PARAM = "apigateway.is.password";
	private static final String URL_PARAM = "apigateway.is.url";
	private static final String FILE_NAME_PARAM = "apigateway.assets.file";
	private static final String IS_INVOKE_DIR_PRAM = "is.rest.invokeDir";
	private static final String DEFAULT_REST_INVOKE_DIR = "rest";
	
	private static final String EMPTY_JSON = "{}";
	private static final String APIGATEWAY_ARCHIVE_URL = "apigateway.archive";

	/**
	 * These two exceptions are rethrown as a plain Exception with only the message; any other
	 * exception propagates unchanged.
	 */
	public static void main(String[] args) throws Exception {

		try {
			callAPIGatewayArchiveAPI();
		} catch (ServiceException | FileNotFoundException e) {
			CommonUtils.logAndThrowError(e.getMessage());
		}
	}

	/**
	 * This method gets the parameter from system property and invokes the
	 * archive rest API of the source API Gateway
	 * 
	 * @throws Exception
	 */
	private static void callAPIGatewayArchiveAPI() throws Exception {

		/**
		 * Get the parameter value from system property
		 */
		String destinationParameter = CommonUtils.getParameter(DEST_DIR_PARAM, true, null);
		logger.debug("Downloading the archive to " + destinationParameter);

		/**
		 * Create a custom client for connection and receiving the response
		 */
		ExtendedJSONClient client = new ExtendedJSONClient(destinationParameter);

		/**
		 * Get the server url from system property
		 */
		String serverURL = CommonUtils.getParameter(URL_PARAM, true, null);
		serverURL = CommonUtils.removeTrailingSlash(serverURL);
		if (serverURL != null) {
			logger.debug("Connecting to source API Gateway:" + serverURL);

			// Check for HTTPS
			if (isSecureConnection(serverURL)) {
				logger.debug("Creating a secure connection");
				CommonUtils.prepareForSecureConnection(client);

			}

			String username = CommonUtils.getParameter(USERNAME_PARAM, false, null);
			String password = CommonUtils.getParameter(PASSWORD_PARAM, false, null);
			logger.debug("Username used for connection :" + username);
			client.connect(getRemainingURL(serverURL), username, password);
		}


		/**
		 * Option to invoke the client with "rest" or "invoke"
		 */
		String invokeDir = CommonUtils.getParameter(IS_INVOKE_DIR_PRAM, false, DEFAULT_REST_INVOKE_DIR);
		client.setInvokeDirective(invokeDir);
		
		
		IData data = IDataFactory.create();
		String fileName = System.getProperty(FILE_NAME_PARAM);
		
		String fileContent = null;
		//If file name is passed get the content as bytes and pass as a string
		if (fileName != null && !"null".equalsIgnoreCase(fileName)) {
			fileContent = FileUtils.getFileContent(fileName);
			data.getCursor().insertAfter(IDATA_DATA_PARAM, fileContent);
		} else {
			// Without a file the request body is "{}".
			fileContent = EMPTY_JSON;
		}

		logger.debug("Request payload to the source API Gateway " + fileContent);
		// ArchiveServiceEncoder writes this "data" string out as the raw request body.
		data.getCursor().insertAfter(IDATA_DATA_PARAM, fileContent);

		/**
		 * Invoke API Gateway Archive URL on the remote server
		 */
		client.invoke(APIGATEWAY_ARCHIVE_URL, "", data);

	}

	/**
	 * The scheme is the text before the first colon, and only "https" in any case counts as
	 * secure. With no colon, logAndThrowError throws before the substring call.
	 */
	private static boolean isSecureConnection(String url) throws Exception {
		int endOfProtocol = url.indexOf(':');
		if (endOfProtocol == -1) {
			CommonUtils.logAndThrowError("The URL " + url + " does have the transport details");
		}
		String protocol = url.substring(0, endOfProtocol);
		if ("https".equalsIgnoreCase(protocol)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Gets the remaining URL excluding the protocol
	 * 
	 * @param url
	 * @return
	 */
	private static String getRemainingURL(String url) throws Exception {
		int endOfProtocol = url.indexOf(':');
		if (endOfProtocol == -1) {
			CommonUtils.logAndThrowError("The URL " + url + " does have the transport details");
		}
		return url.substring(endOfProtocol + 3, url.length());

	}

}
