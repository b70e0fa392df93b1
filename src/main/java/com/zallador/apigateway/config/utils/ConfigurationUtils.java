/*
 * Collects static helpers for the gateway configuration code. They look up shared beans by name
 * from BeanConfigUtil: managers, a converter, the password manager, and the port, access-mode and
 * license resource handlers. They also serialize configuration objects into IData through one
 * shared Jackson mapper, and write keystores, truststores and license uploads to disk from Base64
 * content. The port helpers build a fresh IData request, hand it to a resource handler and read
 * the handler's answers back out of that same IData. Both keystore writers pass their target
 * through requireInCertificateStore before opening it.
 */
package com.zallador.apigateway.config.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.swaggerDoc.Port;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.core.administration.ISWattPropertyManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.facade.rest.resource.handler.ports.AccessModeResourceHandler;
import com.zallador.apigateway.facade.rest.resource.handler.ports.IPAccessModeResourceHandler;
import com.zallador.apigateway.facade.rest.resource.handler.ports.PortsResourceHandler;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.apigateway.is.rest.resource.handler.license.LicenseDetailsResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.port.PortResourceHandler;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ConfigurationUtils {
	private static final ILoggingResources LOG_RES = new PGLoggingResources(ConfigurationUtils.class, ILoggerProvider.LoggingFacility.CONFIGURATION);
	private static final ILogger logger = LOG_RES.logger();

	/**
	 * One mapper instance is shared by every caller of this class. Its null-skipping and
	 * unknown-property settings are applied in getObjectMapper, not here, so they hold only once
	 * that method has run.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * With a '/' separator this is "/common/conf/". The leading separator joins it straight onto
	 * the installation root, and the trailing one lets file names be appended without another
	 * separator.
	 */
	private static final String KEYSTORE_FILE_PATH = File.separator + "common" + File.separator + "conf" + File.separator;

	//Prevent instantiation of utility class
	private ConfigurationUtils(){
		// A caller that uses reflection to get past the private modifier still fails here.
		throw new IllegalStateException();
	} 
	/**
	 * Gets the configuration and writes it into the given IData.
	 *  @param context
	 *            configuration context needed for retrieving the configuration.
	 * @param iData
	 *            IData to write to
	 * @param supplier
*            ConfigurationContext consumer to retrieve the configuration.
*            Uses jackson at the moment to serialize.
	 * @throws Exception 
	 *             potential exception.
	 */
	public static <T> void writeToIData(final ConfigurationContext context, final IData iData,
			final Function<ConfigurationContext, T> supplier, final IConfigurationReader configReader, Predicate<ConfigurationContext> needFallBack,
			Supplier<T> fallbackReader)
			throws Exception {
		// The supplier is always invoked, even when the fallback will replace its result, so any
		// side effects of reading the primary source still happen.
		T externalConfig = supplier.apply(context);
		if (needFallBack != null && needFallBack.test(context)) {
			/*
			 * Use the fallback reader instead of the supplied configuration.
			 */
			externalConfig = fallbackReader.get();
		}
		// When the chosen source yields null, the IData is left untouched instead of getting a
		// null entry under the reader's key.
		if (externalConfig == null) {
			return;
		}
		ObjectMapper mapper = getObjectMapper();
		// A non-String object is written to JSON by the shared mapper, which drops null fields,
		// and is then parsed into a nested IData document. A String is stored as-is, so a raw
		// value "abc" lands under the key unchanged.
		if (!(externalConfig instanceof String)) {
			IData iData1 = CommonUtils.jsonStringToDocument(mapper.writeValueAsString(externalConfig));
			IDataUtil.put(iData.getCursor(), configReader.getKey(), iData1);
		} else {
			IDataUtil.put(iData.getCursor(), configReader.getKey(), externalConfig);
		}
	}

	/**
	 * 
	 * Returns the shared objectMapper.
	 *
	 * @return {@link ObjectMapper} which will be used populate the read
	 *         configuration.
	 */
	public static ObjectMapper getObjectMapper() {
		//To ignore null values
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		//To ignore unknown field while converting from json string
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);	
		// The same static instance is returned each time, not a copy. Any further settings a
		// caller changes on it affect every other user of this class.
		return mapper;
	}

	/**
	 * Beans are looked up by name on every call, and nothing is cached here. The cast throws
	 * ClassCastException if the bean registered as "keyStoreManager" is of another type.
	 */
	public static KeyStoreManager getKeystoreManager() {
		return (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
	}

	public static PortResourceHandler getPortResourceHandler() {
		// Each handler getter fetches the factory bean and asks it for the handler registered for
		// one ResourceType. The cast fails if the factory returns a different handler class for
		// that type.
		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory");
		return (PortResourceHandler) factory.getResourceHandler(ResourceType.PORT);
	}
	
	public static PortsResourceHandler getFacadePortResourceHandler() {
		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory");
		return (PortsResourceHandler) factory.getResourceHandler(ResourceType.PORTS_FACADE);
	}
	
	/**
	 * Used by updateAccessMode to post access-mode changes.
	 */
	public static AccessModeResourceHandler getFacadeAccessModeResourceHandler() {
		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory");
		return (AccessModeResourceHandler) factory.getResourceHandler(ResourceType.PORTS_ACCESS_MODE_FACADE);
	}
	
	/**
	 * Used by updateIPAccessMode to post IP access changes.
	 */
	public static IPAccessModeResourceHandler getFacadeIPAccessModeResourceHandle() {
		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory");
		return (IPAccessModeResourceHandler) factory.getResourceHandler(ResourceType.PORTS_IP_ACCESS_MODE_FACADE);
	}

	public static LicenseDetailsResourceHandler getLicenseResourceHandler() {
		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance().getBean("restResourceHandlerFactory");
		return (LicenseDetailsResourceHandler) factory.getResourceHandler(ResourceType.LICENSE);
	}
	
	public static TrustStoreManager getTrustStoreManager() {
		return (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");
	}
	public static ConfigurationManager getConfigurationManager() {
		return (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
	}	
	/**
	 * Unlike the handler getters, the factory result is returned as a plain Converter without a
	 * cast.
	 */
	public static Converter getConfigurationConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.CONFIGURATION);
	}
	
	public static ISWattPropertyManager getISWattPropertyManager() {
		return (ISWattPropertyManager) BeanConfigUtil.getInstance().getBean("ISWattPropertyManager");
	}
	
	/**
	 * Content is Base64-decoded and loaded as a keystore of the JVM default type with the given
	 * password before any path is checked or created. A wrong password or malformed content
	 * therefore throws and nothing is written. The store is re-saved to
	 * <store>/trustStoreName/fileName with the same password.
	 */
	public static void storeTrustStoreFile(final String trustStoreName, final String content, final String pass, final String fileName)
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        final char[] pwdCharArray = pass.toCharArray();
        keystore.load(new ByteArrayInputStream(Base64.getDecoder().decode(content)), pwdCharArray);

        // The path check runs before mkdirs. A trustStoreName of ".." therefore fails here and
        // creates no directories outside the certificate store.
        final File newFile = requireInCertificateStore(new File(getTrustStorePathName(trustStoreName, fileName)));
        // mkdirs also returns false when the folder already exists, so this log line alone does
        // not mean the write will fail. A truly missing folder makes FileOutputStream throw
        // IOException.
        final boolean mkdirs = newFile.getParentFile().mkdirs();
        if(!mkdirs) logger.info("0005.9999", new Object[]{"File " + newFile.getAbsolutePath() + " not created"});
        // Passing false truncates any existing file instead of appending to it.
        try (final OutputStream outputStream = new FileOutputStream(newFile, false);) {
            keystore.store(outputStream, pwdCharArray);
        }
    }
	
	/**
	 * For name "ts1" and file "a.jks", this yields the root plus "/common/conf/ts1/a.jks" as an
	 * absolute path. It is not canonicalized, so ".." segments remain until
	 * requireInCertificateStore resolves them.
	 */
	public static String getTrustStorePathName(final String trustStoreName, final String fileName) {
        final File f = new File(getCertificateStorePath() + trustStoreName + File.separator + fileName);
        return f.getAbsolutePath();
    }
	
    /**
     * Writes straight into the certificate store folder, not into a per-store subfolder. Unlike
     * storeTrustStoreFile, it creates no parent directories.
     */
    public static void storeFile(final String content, final String pass, final String fileName)
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        final File newFile = requireInCertificateStore(new File(getKeystorePathName(fileName)));
        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        final char[] password = pass.toCharArray();
        // Loaded before the file is opened, so content that does not load leaves it intact.
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(content)), password);
        try (final OutputStream fos = new FileOutputStream(newFile, false);) {
           ks.store(fos, password);
        }
    }
    
    /**
     * No validation happens here; callers that write must still pass the result through
     * requireInCertificateStore.
     */
    public static String getKeystorePathName(final String fileName) {
        final File f = new File(getCertificateStorePath() + fileName);
        return f.getAbsolutePath();
    }

    /**
     * Depends only on the installation root reported by SystemInfo. No separator is added because
     * KEYSTORE_FILE_PATH already starts with one.
     */
    public static String getCertificateStorePath() {
        return SystemInfo.getSuiteInstallationRoot() + KEYSTORE_FILE_PATH;
    }

    /**
     * Both paths are canonicalized, resolving ".." and symbolic links, before comparing.
     * Path.startsWith compares whole name elements, so with a base ".../common/conf" a target
     * ".../common/conference/x" is rejected, while ".../common/conf/ts1/a.jks" passes. The folder
     * itself is rejected too. The original, non-canonical File is returned.
     */
    public static File requireInCertificateStore(final File file) throws IOException {
        final File base = new File(getCertificateStorePath()).getCanonicalFile();
        final File target = file.getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("File path is outside of the certificate store folder: " + file.getPath());
        }
        return file;
    }

    /**
     * Writes the decoded bytes to a new file in the JVM temporary directory. The file gets prefix
     * "temp" and the random UUID as suffix. The caller receives the absolute path and owns the
     * file, since nothing here deletes it. Invalid Base64 throws IllegalArgumentException after
     * the empty file already exists.
     */
    public static String storeLicense(final String content) throws IOException {
        final String fileName = UUID.randomUUID().toString();
        final File tempFile = File.createTempFile("temp", fileName);
        logger.debugString(() -> "Storing the file into temporary file - " + tempFile.getAbsolutePath());
        // createTempFile has already created the file, so this check mainly catches a missing
        // write permission. In that case the method ends with an IOException.
        if (tempFile.exists() && tempFile.canWrite()) {
            try (final FileOutputStream outputStream = new FileOutputStream(tempFile);) {
                outputStream.write(Base64.getDecoder().decode(content));
                outputStream.flush();
            }
            logger.debugString(() -> "file successfully written to output file - " + tempFile.getAbsolutePath());
            return tempFile.getAbsolutePath();
        }
        logger.debugString(() -> tempFile.getAbsolutePath() + " doest not exists or dont have write permission");
        throw new IOException("Not able to create temporary file to store specified license file. ");
    }  
    
		
	/**
	 * Only a value starting with one of the two handle prefixes is replaced, by whatever the
	 * password manager returns for that handle. Plain, null and empty passwords pass through
	 * unchanged.
	 */
	public static void setTrustStorePassword(TrustStore trustStore) throws Exception {
		String trustStorePwd = trustStore.getKeyStorePassword();
		if(trustStorePwd != null && !trustStorePwd.isEmpty() && (trustStorePwd.startsWith("wm.security.keystore.") || trustStorePwd.startsWith("wm.security.truststore."))){
			trustStore.setKeyStorePassword(getPassman().retrievePassword(trustStorePwd));
		}
	}

	/**
	 * For the keystore password only the "wm.security.keystore." prefix is resolved. The
	 * truststore prefix accepted by setTrustStorePassword is left as is.
	 */
	public static void setPasswordsFromHandle(com.zallador.apigateway.api.model.administration.KeyStore keyStore) throws Exception {
		//Set the KeyStore passwords.
		if(CollectionUtils.neitherNullNorEmpty(keyStore.getKeyStorePassword()) && keyStore.getKeyStorePassword().startsWith("wm.security.keystore.")){
			keyStore.setKeyStorePassword(getPassman().retrievePassword(keyStore.getKeyStorePassword()));
		}
		// The list is comma-separated, and each handle entry is resolved and rejoined in the same
		// order. For example, "wm.security.keystore.a,plain" becomes "<resolved a>,plain".
		// String.split drops trailing empty entries, so "x,," comes back as "x".
		String pkPasswordsList = keyStore.getPkPasswordsList();
		if (CollectionUtils.neitherNullNorEmpty(pkPasswordsList)) {
			String[] aliasPasswords = pkPasswordsList.split(",");
			// A list of only commas, such as ",", splits to an empty array. That skips this block
			// and leaves the stored value unchanged.
			if (aliasPasswords != null && aliasPasswords.length > 0) {
				StringBuilder aliasPwdBuilder = new StringBuilder();
				for (int i = 0; i < aliasPasswords.length; i++) {
					if(CollectionUtils.neitherNullNorEmpty(aliasPasswords[i]) && aliasPasswords[i].startsWith("wm.security.keystore."))
						aliasPasswords[i] = getPassman().retrievePassword(aliasPasswords[i]);
					aliasPwdBuilder.append(aliasPasswords[i]);
					if(i<(aliasPasswords.length-1))
						aliasPwdBuilder.append(",");
				}
				keyStore.setPkPasswordsList(aliasPwdBuilder.toString());
			} 
		}
	}
	public static IPasswordManager getPassman() {
		return (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
	}

	/**
	 * Reads a top-level String by the given key through a new cursor. Nested paths are not walked.
	 */
	public static String getValue(IData idata, String restServiceResourcePath) {
		return IDataUtil.getString( idata.getCursor(), restServiceResourcePath);
	}
	
	/**
	 * Round-trips the properties through JSON so that their names map onto Port fields. Unknown
	 * names are ignored because of the mapper settings. A null configuration or null properties
	 * returns null.
	 */
	public static Port convertConfigToPort(Configuration configuration) throws IOException{
		if (configuration != null && configuration.getProperties() != null) {
			ObjectMapper objectMapper = getObjectMapper();
			String portAsJson = objectMapper.writeValueAsString(configuration.getProperties());
			return objectMapper.readValue(portAsJson, Port.class);
		}
		return null;
	}

	/**
	 * The handler writes its result into the same pipeline, which is returned along with the input
	 * keys. Exceptions from the handler propagate here, unlike in the access-mode helpers below.
	 */
	public static IData getPorts(String listener, String pkg) throws Exception {
		IData portPipeline = createIData();
		IDataUtil.put(portPipeline.getCursor(), "listenerKey", listener);
		IDataUtil.put(portPipeline.getCursor(), "pkg", pkg);
		//Flag set internally so that an unknown listener is tolerated by the handler.
		IDataUtil.put(portPipeline.getCursor(), "allow-invalid-listener", true+"");
		PortResourceHandler resourceHandler = getPortResourceHandler();
		resourceHandler.handleGetRequest(portPipeline);

		return  portPipeline;
	}


	/**
	 * The request addresses the port through "$resourceID" and the sub-resource through "$path".
	 * The handler answers in that pipeline, and two of its fields are copied into the caller's
	 * port IData. That IData is modified in place and returned. If the handler throws, the
	 * exception is only logged at debug level and port comes back without these fields set.
	 */
	public static IData getAccessMode(String listener, String pkg, IData port) {

		IData portPipeline = createIData();
		IDataCursor cursor = portPipeline.getCursor();
		IDataUtil.put(cursor, "$resourceID", listener);
		IDataUtil.put(cursor, "pkg", pkg);
		IDataUtil.put(cursor, "$path", "accessMode");

		PortResourceHandler resourceHandler = getPortResourceHandler();
		try {
			resourceHandler.handleGetRequest(portPipeline);
			String accessMode  = IDataUtil.getString(cursor, "accessMode");
			String[] serviceList = IDataUtil.getStringArray(cursor, "services");
			IDataUtil.put(port.getCursor(), "accessMode", accessMode);
			IDataUtil.put(port.getCursor(), "services", serviceList);
		} catch (Exception e) {
			logger.debugString(() -> "Exception while reading access port for " + listener);
		}  

		return port;
	}

	/**
	 * Same flow as getAccessMode, but for the "ipAccessMode" sub-resource. It copies
	 * "ipAccessType" and "hostsList" into port.
	 */
	public static IData getIPAccessMode(String listener, String pkg, IData port) {
		IData portPipeline = createIData();
		IDataCursor cursor = portPipeline.getCursor();
		IDataUtil.put(cursor, "$resourceID", listener);
		IDataUtil.put(cursor, "pkg", pkg);
		IDataUtil.put(cursor, "$path", "ipAccessMode");
		PortResourceHandler resourceHandler = getPortResourceHandler();
		try {
			resourceHandler.handleGetRequest(portPipeline);
			String accessMode  = IDataUtil.getString(cursor, "ipAccessType");
			String[] hostLists = IDataUtil.getStringArray(cursor, "hostsList");
			IDataUtil.put(port.getCursor(), "ipAccessType", accessMode);
			IDataUtil.put(port.getCursor(), "hostsList", hostLists);
		} catch (Exception e) {
			logger.debugString(() -> "Exception while reading access port for " + listener);
		}  

		return port;
	}

	/**
	 * "services" is sent only when the list is non-empty. The request IData is returned after the
	 * handler has run. A failure is reported under the "error" key instead of thrown, so callers
	 * check that key.
	 */
	public static IData updateAccessMode(String listenerKey, String pkg, String accessMode, String[] servicesList) {
		IData accessModeRequest = createIData();
		IDataCursor cursor = accessModeRequest.getCursor();
		IDataUtil.put(cursor, "listenerKey", listenerKey);
		IDataUtil.put(cursor, "pkg", pkg);
		IDataUtil.put(cursor, "accessMode", accessMode);

		if(CollectionUtils.neitherNullNorEmpty(servicesList)) {
			IDataUtil.put(cursor, "services", servicesList);
		}
		AccessModeResourceHandler resourceHandler = getFacadeAccessModeResourceHandler();
		try {
			resourceHandler.handlePostRequest(accessModeRequest);
		} catch (Exception e) {
			logger.debugString(() -> "Exception while updating access mode for " + listenerKey);
			IDataUtil.put(accessModeRequest.getCursor(), "error", e.getLocalizedMessage());
		}

		return accessModeRequest;
	}

	/**
	 * Mirrors updateAccessMode for IP access, sending "hostsList" only when it is non-empty. A
	 * failure is reported under "error".
	 */
	public static IData updateIPAccessMode(String listenerKey, String pkg, String ipAccessMode, String[] hostsList) {
		IData ipAccessModeRequest = createIData();
		IDataCursor cursor = ipAccessModeRequest.getCursor();
		IDataUtil.put(cursor, "listenerKey", listenerKey);
		IDataUtil.put(cursor, "pkg", pkg);
		IDataUtil.put(cursor, "ipAccessType", ipAccessMode);

		if(CollectionUtils.neitherNullNorEmpty(hostsList)) {
			IDataUtil.put(cursor, "hostsList", hostsList);
		}
		IPAccessModeResourceHandler resourceHandler = getFacadeIPAccessModeResourceHandle();
		try {
			resourceHandler.handlePostRequest(ipAccessModeRequest);
		} catch (Exception e) {
			logger.debugString(() -> "Exception while updating access mode for " + listenerKey);
			IDataUtil.put(ipAccessModeRequest.getCursor(), "error", e.getLocalizedMessage());
		}

		return ipAccessModeRequest;
	}

	private static IData createIData() {
		return IDataFactory.create();
	}

	/**
	 * A varargs call with no arguments passes an empty array, not null, and so takes the first
	 * branch. The second branch is reached only when null is passed explicitly.
	 */
	public static String getMessage(final String key, final Object... obj) {
		if (obj != null) {
			return LOG_RES.getLocalizedMessage(key, obj);
		}
		return LOG_RES.getLocalizedMessage(key);
	}
}
