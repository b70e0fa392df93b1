/*
 * Builds an ordered list of known API gateway versions and a map from URL version keys to dotted
 * version strings. init first takes the current version from setCurrentVersion or from a document
 * in the tenant's gateway index. It then parses each subdirectory name under the package config
 * path's resources/assetMigrationTemplates as a version, adds the current version if it is
 * missing, sorts the list and derives the URL keys. nextVersion, previousVersion and
 * getAPIGatewayVersionString read that state, so init must run first. getGatewayDataStoreClient
 * chooses between the analytics client and the Elasticsearch client.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.APIGatewayVersion;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class APIGatewayVersionUtils {

	//bean name
	public static final String BEAN_NAME = "apiGatewayVersionUtils";
	/**
	 * Prepended to a version with its dots stripped to form the URL version key, so a version
	 * string 10.11 becomes v1011.
	 */
	private static final String PREFIX_FOR_REST_URI = "v";

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(APIGatewayVersionUtils.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private final ILogger logger = LOG_RES.logger();

	/**
	 * Known versions, sorted by natural ordering at the end of init; nextVersion and
	 * previousVersion walk it by position, so they return null until init has run.
	 */
	private List<APIGatewayVersion> apiGwVersionList = new LinkedList<>();
	/**
	 * URL version key to dotted version string, filled by init from the sorted list; if two
	 * versions strip to the same key, the later entry replaces the earlier one.
	 */
	private Map<String, String> apiGwUrlVersionMap = new HashMap<>();
	private APIGatewayVersion currentVersion;
	private String apiGWPkgLoc ;

	@Autowired
	private ElasticsearchClient esClient;

	@Autowired
	private AnalyticsDataStoreClient analyticsDataStoreClient;

	@Autowired
	private TenantInfoProvider tenantInfoProvider;

	public void init() {

		// The stored version is read only when none was set through setCurrentVersion, so a preset
		// value skips the datastore lookup.
		if (currentVersion == null) {
			currentVersion = this.getAPIGatewayCurrentVersion();
		}

		File resourceLocation = new File(getResourceLocation());
		// listFiles returns null when the location is missing or is not a directory, and then the
		// list holds at most the current version.
		File[] files = resourceLocation.listFiles();
		if (files != null && files.length > 0) {
			Arrays.stream(files).forEach(file -> {
				if(file.isDirectory()) {
					String fileName = file.getName();
					// Each subdirectory name is parsed as a version; a name with no dot, such as
					// abc, makes fromString throw, and init stops.
					APIGatewayVersion apiGWVersion = APIGatewayVersionUtils.fromString(fileName);
					apiGwVersionList.add(apiGWVersion);
					logger.traceString(()->"Adding api gateway version to list of api gateway version - "+apiGWVersion);
				}
			});
		}

		// The datastore version is added only when no template directory already matches it by
		// equals, so the list keeps one entry per version.
		if(currentVersion != null && !apiGwVersionList.contains(currentVersion)){
			apiGwVersionList.add(currentVersion);
			logger.traceString(()->"Adding api gateway version to list of api gateway version - "+currentVersion);
		}
		// Sorting must come before the map is built and before any neighbour lookup, because both
		// rely on list order.
		Collections.sort(apiGwVersionList);
		apiGwVersionList.stream().forEach(apiGWVersion -> {
			apiGwUrlVersionMap.put(PREFIX_FOR_REST_URI + apiGWVersion.getVersionAsString().replaceAll("\\.", ""), apiGWVersion.getVersionAsString());
		});

		logger.debugString(()->"API Gateway Version prefix mapping - "+apiGwUrlVersionMap);
	}

	private String getResourceLocation() {
		String pkgLocation = getApiGWPkgLoc();
		String resourceLocation = pkgLocation + "/resources/assetMigrationTemplates";
		logger.debugString(()->"Template Store location to identify version - "+resourceLocation);

		return resourceLocation;
	}

	private APIGatewayVersion getAPIGatewayCurrentVersion() {
		APIGatewayVersion apiGWVersion = null;
		try {

			// Reads document apiGatewayVersion of type internalSettings from the tenant's gateway
			// index; the version string is in field apiGWSystemVersion.
			Map<String, Object> resultMap = esClient.getDocument(this.getGatewayIndexForTenant(), "internalSettings", "apiGatewayVersion", Map.class);
			if (resultMap == null || resultMap.isEmpty() || resultMap.get("apiGWSystemVersion") == null) {
				return null;
			}

			apiGWVersion = APIGatewayVersionUtils
					.fromString(resultMap.get("apiGWSystemVersion").toString());

		} catch (IOException e) {
			// The IOException is only printed, so the method returns null and init continues
			// without a current version.
			e.printStackTrace();
		}
		return apiGWVersion;
	}

	private String getGatewayIndexForTenant() {
		// For tenant id acme this yields gateway_acme.
		return MessageFormat.format("gateway_{0}", tenantInfoProvider.getTenantId());
	}

	/**
	 * Converts string representation of api gateway version to APIGatewayVersion object
	 */
	public static APIGatewayVersion fromString(final String version) {

		// Null, empty and whitespace-only strings are rejected before splitting.
		if(version == null || version.trim().length() == 0) {
			throw new IllegalArgumentException("Not a valid API Gateway version");
		}

		String[] versionNumbers = version.split("\\.");

		// At least major and minor parts are required: 10 throws, while 10.11 gives major 10 and
		// minor 11; a non-numeric part makes parseInt throw NumberFormatException.
		if(versionNumbers.length <= 1) {
			throw new IllegalArgumentException(version+" - is not a valid API Gateway version");
		}

		APIGatewayVersion apiGWVersion = new APIGatewayVersion();
		apiGWVersion.setMajorVersion(Integer.parseInt(versionNumbers[0]));
		apiGWVersion.setMinorVersion(Integer.parseInt(versionNumbers[1]));

		if(versionNumbers.length > 3) {
			apiGWVersion.setPatchVersion(Integer.parseInt(versionNumbers[3]));
		}
		if(versionNumbers.length > 4) {
			apiGWVersion.setBuildNumber(Integer.parseInt(versionNumbers[4]));
		}

		return apiGWVersion;
	}

	/**
	 * Returns next api gateway version available after provided version
	 * @param version
	 * @return
	 */
	public APIGatewayVersion nextVersion(final APIGatewayVersion version) {

		// indexOf matches by equals; a version not in the list, or any call before init, gives
		// null.
		int index =  apiGwVersionList.indexOf(version);

		if (index == -1) {
			return null;
		}

		// The last, highest entry has no successor and returns null.
		if (index < (apiGwVersionList.size() - 1)) {
			return apiGwVersionList.get(index + 1);
		}

		return null;
	}

	/**
	 * Returns previous api gateway version before provided version
	 * @param version
	 * @return
	 */
	public APIGatewayVersion previousVersion(final APIGatewayVersion version) {

		int index =  apiGwVersionList.indexOf(version);

		if (index == -1) {
			return null;
		}

		// The first, lowest entry has no predecessor and returns null.
		if (index > 0) {
			return apiGwVersionList.get(index - 1);
		}

		return null;
	}

	/**
	 * @return the currentVersion
	 */
	public APIGatewayVersion getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * @param currentVersion the currentVersion to set
	 */
	public void setCurrentVersion(APIGatewayVersion currentVersion) {
		this.currentVersion = currentVersion;
	}

	/**
	 * @return the esClient
	 */
	public ElasticsearchClient getEsClient() {
		return esClient;
	}

	/**
	 * @param esClient the esClient to set
	 */
	public void setEsClient(ElasticsearchClient esClient) {
		this.esClient = esClient;
	}

	public AnalyticsDataStoreClient getAnalyticsDataStoreClient() {
		return analyticsDataStoreClient;
	}

	public void setAnalyticsDataStoreClient(AnalyticsDataStoreClient analyticsDataStoreClient) {
		this.analyticsDataStoreClient = analyticsDataStoreClient;
	}

	public GatewayDataStoreClient getGatewayDataStoreClient(){

		// The analytics client is returned only when it is present and flagged for use; otherwise
		// the Elasticsearch client is returned, and that field may itself be null if it was never
		// wired.
		if(analyticsDataStoreClient != null && analyticsDataStoreClient.isUseAnalyticsDataStoreClient()) {
			return analyticsDataStoreClient;
		}

		return esClient;
	}

	/**
	 * @return the tenantInfoProvider
	 */
	public TenantInfoProvider getTenantInfoProvider() {
		return tenantInfoProvider;
	}

	/**
	 * @param tenantInfoProvider the tenantInfoProvider to set
	 */
	public void setTenantInfoProvider(TenantInfoProvider tenantInfoProvider) {
		this.tenantInfoProvider = tenantInfoProvider;
	}

	public String getAPIGatewayVersionString(final String urlVersion) {
		// Looks up the map built by init, so v1011 gives 10.11 when that version was loaded, and
		// null for unknown keys or before init.
		return apiGwUrlVersionMap.get(urlVersion);
	}

	public String getApiGWPkgLoc() {
		// A null or blank value, including one passed to setApiGWPkgLoc, falls back to the package
		// config path, which is then cached.
		if(this.apiGWPkgLoc == null || this.apiGWPkgLoc.trim().length() == 0) {
			this.apiGWPkgLoc = BeanConfigUtil.getInstance().getPackageConfigPath();
		}
		return apiGWPkgLoc;
	}

	public void setApiGWPkgLoc(final String apiGWPkgLoc) {
		this.apiGWPkgLoc = apiGWPkgLoc;
	}
}
