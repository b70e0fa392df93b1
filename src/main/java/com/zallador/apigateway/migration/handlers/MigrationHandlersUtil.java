/*
 * Supports migration of API Gateway data kept in Elasticsearch, always working against the
 * destination index named ES_INDEX_PREFIX plus the context's destination index. It reads documents
 * by scrolling, reads and writes fixed-id documents in the internalSettings type (source version,
 * migration status), and runs the index initializers with a shard count read from
 * gateway-core.xml. Backups check or create a snapshot repository before createSnapShot starts a
 * snapshot and polls it to completion. Failures reach callers as a StatusTracker, and null means
 * success or nothing to do. The max_result_window value is cached in a static field shared by
 * every caller.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.GatewayAuditIndexCreator;
import com.zallador.apigateway.core.init.GatewayIndexCreater;
import com.zallador.apigateway.core.init.MigrationInitializer;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.init.handler.ESMappingInitializer;
import com.zallador.apigateway.is.init.handler.KibanaInitializer;
import com.zallador.apigateway.migration.IndicesType;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.logger.ConsoleLogger;
import com.zallador.apigateway.migration.progressbar.ProgressBar;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery.EqualsQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.KeyValueQuery.KeyValueQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery;
import com.zallador.apigateway.utility.processor.BackupAndRestoreProcessor.ESIndex;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.snapshots.SnapshotState;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static helpers only. An index name is built by prefixing the context's destination index, so a
 * destination index "tenant1" becomes "gateway_tenant1".
 */
public class MigrationHandlersUtil {

	/**
	 * Page size used when max_result_window is not set in the index settings or cannot be read.
	 */
	private static final Integer MAX_SIZE_DEFAULT = 10000;

	public static final String EMPTY = "";

	static Logger logger = LogManager.getLogger(MigrationHandlersUtil.class);

	public static final String BACKUP_COMPRESS = "compress";
	public static final String BACKUP_LOCATION = "location";
	public static final String NFS_TYPE = "fs";

	public static final String VERSION_101 = "10.1";

	public static final String ES_INDEX_PREFIX = "gateway_";

	private static final String POLICY_TYPE = "policy";

	/**
	 * Lazily filled cache. Once set, it serves every later call in the JVM, whichever context is
	 * passed.
	 */
	private static Integer maxResultWindowSize = null;

	/**
	 * Shard count passed to initializers when gateway-core.xml has no such property, no value
	 * attribute, or cannot be parsed.
	 */
	private static final String DEFAULT_SHARDS = "5";

	private static final String CONFIG_CORE_XML = "packages/WmAPIGateway/config/resources/beans/gateway-core.xml";

	/**
	 * Matches any element, at any depth, whose name attribute is numberOfShards. Its value
	 * attribute holds the count.
	 */
	private static final String PROP_NAME_NUMBER_SHARDS = "//property[@name='numberOfShards']";

	/**
	 * Queries Elasticsearch only while the cache is null. Later changes to the index setting are
	 * not seen.
	 */
	private static Integer getMaxResultWindowSize(MigrationContext context) {
		if (maxResultWindowSize == null) {
			maxResultWindowSize = queryMaxResultWindowSize(context);
		}
		return maxResultWindowSize;
	}

	/**
	 * Uses the index's max_result_window as the scroll page size, so each page is as large as the
	 * index allows.
	 */
	public static <T> List<T> searchESDocuments(MigrationContext context, String type, RootQuery<T> rootQuery,
			Class<T> entityClass) throws Exception {

		Integer size = getMaxResultWindowSize(context);

		return searchESDocuments(context, type, rootQuery, entityClass, size);
	}

	/**
	 * Collects every matching document into one in-memory list. It does this by following the
	 * scroll until a page has zero hits or no scroll id. For example, 25,000 matches with size
	 * 10000 arrive as pages of 10000, 10000 and 5000, then an empty page ends the loop with 25000
	 * entities.
	 */
	public static <T> List<T> searchESDocuments(MigrationContext context, String type, RootQuery<T> rootQuery,
			Class<T> entityClass, Integer size) throws Exception {
		ElasticsearchClient esClient = context.getEsClient();
		String gatewayESIndex = ES_INDEX_PREFIX + context.getDestESIndex();
		// Keeps the scroll context alive for 60 seconds between page requests.
		long scrollTimeout = 60000L;
		DataStoreSearchResult<T> dataStoreSearchResult = esClient.searchDocuments(gatewayESIndex, type, rootQuery,
				scrollTimeout, size, entityClass);
		List<T> entities = new ArrayList<>();
		int totalProcessed = 0;
		String entityClassName = entityClass.getName();
		int count;
		while ((count = dataStoreSearchResult.getCount()) != 0) {
			entities.addAll(dataStoreSearchResult.getEntities());
			totalProcessed += count;
			// Without a scroll id no further page can be requested, so the entities gathered so
			// far are returned.
			if (CollectionUtils.eitherNullOrEmpty(dataStoreSearchResult.getScrollId())) {
				logger.debug("scroll ID is empty while searching doc for index = " + gatewayESIndex
						+ " and entityClass = " + entityClassName);
				break; // break the loop if scroll ID is empty
			}
			dataStoreSearchResult = esClient.scrollDocuments(dataStoreSearchResult.getScrollId(), scrollTimeout,
					entityClass);
		}

		logger.trace("type = " + entityClassName + "total count = " + totalProcessed);
		logger.trace("Number of records found = " + totalProcessed + " for given entity search - " + entityClassName);

		return entities;
	}

	/**
	 * Opens the index and reads its settings, then parses max_result_window through
	 * String.valueOf, since the value may arrive as a string. For example, "50000" gives 50000. A
	 * missing key gives 10000, and any exception, including a non-numeric value, also gives 10000.
	 */
	public static Integer queryMaxResultWindowSize(MigrationContext context) {
		ElasticsearchClient esClient = context.getEsClient();
		String gatewayESIndex = ES_INDEX_PREFIX + context.getDestESIndex();
		Integer maxResultWindowSize = MAX_SIZE_DEFAULT;
		try {
			Map<String, Object> index = getIndexStringObjectMap(esClient, gatewayESIndex);
			// The key is looked up inside the nested "index" settings map, so it carries no
			// "index." prefix.
			Object obj = index.get("max_result_window");

			if (obj == null) {
				logger.info("max_result_window is not configured in ES. Defaulting to " + MAX_SIZE_DEFAULT);
			} else {
				String maxResultWindowStr = String.valueOf(obj);
				maxResultWindowSize = Integer.parseInt(maxResultWindowStr);
				logger.debug("max_result_window = " + maxResultWindowSize);
			}
		} catch (Exception e) {
			logger.info("Exception occurred while fetching max_result_window value from Elastic Search. Defaulting to "
					+ MAX_SIZE_DEFAULT);
			maxResultWindowSize = MAX_SIZE_DEFAULT;
		}
		return maxResultWindowSize;
	}

	/**
	 * Looks up policies whose enforcements reference the given policy action id. It returns null
	 * when none match and wraps any search failure in a RuntimeException.
	 */
	public static Policy getPolicy(MigrationContext context, String policyActionId) {
		RootQuery<Policy> query = new RootQuery.RootQueryBuilder<Policy>().withQuery(new KeyValueQueryBuilder<>(
				new EqualsQuery<Policy>()).withValue(policyActionId).withKey("policyEnforcements.enforcements.enforcementObjectId").build()).build();
		try {
			// Size 1 only sets the page size. The scroll loop still fetches every match one page
			// at a time, and only the first is returned.
			List<Policy> policies = searchESDocuments(context, POLICY_TYPE, query, Policy.class, 1);
			if (policies.isEmpty()) {
				return null;
			}
			return policies.get(0);
		} catch (Exception e) {
			logger.error("Exception occurred while getting policy. Policy action id - " + policyActionId, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get private stage key which has enforcements containing the input Id
	 * 
	 * @param policy
	 * @param policyAction
	 * @return
	 */
	public static String getStageKey(Policy policy, PolicyAction policyAction) {
		// Scans the enforcement groups in list order and returns the stage key of the first group
		// holding an enforcement whose object id equals the action's id. It returns null when no
		// group matches.
		String stageKey = null;
		List<PolicyEnforcements> policyEnforcementsList = policy.getPolicyEnforcements();
		for (PolicyEnforcements policyEnforcements : policyEnforcementsList) {
			for (Enforcement enforcement : policyEnforcements.getEnforcements()) {

				if (enforcement.getEnforcementObjectId().equals(policyAction.getId())) {
					stageKey = policyEnforcements.getStageKey();
					// The break leaves only the inner loop. The non-null check below then returns
					// from the outer loop.
					break;
				}

			}
			if (stageKey != null) {
				return stageKey;
			}

		}

		return stageKey;
	}

	/**
	 * Opens the index before reading its settings. It returns the nested "index" section, cast
	 * unchecked to a map.
	 */
	private static Map<String, Object> getIndexStringObjectMap(ElasticsearchClient esClient, String index)
			throws Exception {
		esClient.openIndex(new String[] { index });
		Map<String, Object> settings = esClient.getSettings(index);

		return (Map<String, Object>) settings.get("index");
	}

	/**
	 * Joins the frames from index 1 onward, each followed by "\n". The exception's class and
	 * message are not included. A three-frame trace yields two lines, and a trace with zero or one
	 * frame yields "".
	 */
	public static String stackTraceToString(Throwable t) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] arr = t.getStackTrace();
		// start from 2nd element, skipping the first stack frame
		for (int i = 1; i < arr.length; i++) {
			sb.append(arr[i]);
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Reads the apiGatewayVersion document and reduces apiGWSystemVersion to major.minor. A
	 * missing document or field, or an IOException, yields "10.1". Other exceptions propagate.
	 */
	public static String getSourceVersion(MigrationContext context) {
		try {
			// resolve the source version from the elastic search
			Map<String, String> document = context.getEsClient().getDocument(ES_INDEX_PREFIX + context.getDestESIndex(), "internalSettings", "apiGatewayVersion", Map.class);

			if (document == null || document.isEmpty() || document.get("apiGWSystemVersion") == null) {
				return VERSION_101;
			}
			return getMajorAndMinorVersion(document.get("apiGWSystemVersion").toString());

		} catch (IOException e) {
			ConsoleLogger.log(e.getLocalizedMessage());
		}
		return VERSION_101;
	}

	/**
	 * Requires a non-blank version with at least one dot. A blank value throws
	 * IllegalArgumentException. A value with no dot throws ArrayIndexOutOfBoundsException at
	 * split[1].
	 */
	private static String getMajorAndMinorVersion(String version) {
		if (version == null || version.trim().length() == 0) {
			throw new IllegalArgumentException("Version is empty");
		}
		String[] split = version.split("\\.");

		return split[0] + "." + split[1];
	}

	/**
	 * Serialises a MigrationStatus with Jackson, marked successful, carrying the context's source
	 * and target versions and the current time in epoch milliseconds. It stores it under the fixed
	 * id "migrationstatus" in the internalSettings type.
	 */
	public static void addMigrationStatusToEs(MigrationContext context) throws Exception {
		ElasticsearchClient cli = context.getEsClient();
		MigrationStatus status = new MigrationStatus();
		status.setSourceVersion(context.getSrcVersion());
		status.setTargetVersion(context.getDestVersion());
		status.setMigrationStatus(true);
		status.setDate(new Date().getTime());
		ObjectMapper mapper = new ObjectMapper();
		String payload = mapper.writeValueAsString(status);
		cli.createDocument(ES_INDEX_PREFIX + context.getDestESIndex(), "internalSettings", "migrationstatus", payload,
				true);
	}

	/**
	 * Returns the stored flag only when the stored target version equals the context's destination
	 * version, ignoring case. For example, stored "10.7" with destination "10.7" returns the flag,
	 * while stored "10.5" returns false. A missing document or a blank target version also gives
	 * false.
	 */
	public static boolean getMigrationStatusFromES(MigrationContext context) throws Exception {
		MigrationStatus document = context.getEsClient().getDocument(ES_INDEX_PREFIX + context.getDestESIndex(), "internalSettings", "migrationstatus", MigrationStatus.class);

		if (document == null || document.getTargetVersion() == null || document.getTargetVersion().trim().length() == 0) {
			return false;
		}

		String destMajorVersion = document.getTargetVersion();
		if (destMajorVersion.equalsIgnoreCase(context.getDestVersion())) {
			return document.isMigrationStatus();
		}

		return false;
	}

	/**
	 * Parses gateway-core.xml under the IS profile installation root and returns the value
	 * attribute verbatim, without checking that it is numeric. Any exception is swallowed and
	 * yields "5".
	 */
	private static String readNumberOfShards() {
		try {
			File datastore = new File(SystemInfo.getISProfileInstallationRoot(), CONFIG_CORE_XML);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(datastore);
			XPath xpath = XPathFactory.newInstance().newXPath();
			Node numberOfShards = (Node) xpath.evaluate(PROP_NAME_NUMBER_SHARDS, doc, XPathConstants.NODE);
			if (numberOfShards == null) {
				return DEFAULT_SHARDS;
			}

			Node valueAttribute = numberOfShards.getAttributes().getNamedItem("value");
			if (valueAttribute == null) {
				return DEFAULT_SHARDS;
			}

			return valueAttribute.getNodeValue();
		} catch (Exception e) {

		}
		return DEFAULT_SHARDS;
	}

	public static void runInitializers(MigrationContext ctx) throws Exception {
		List<Class<? extends MigrationInitializer>> migrationInitializerList = new ArrayList<>();

		// run the index creator first
		migrationInitializerList.add(GatewayIndexCreater.class);
		migrationInitializerList.add(ESMappingInitializer.class);
		migrationInitializerList.add(KibanaInitializer.class);
		migrationInitializerList.add(GatewayAuditIndexCreator.class);

		// Read once and shared by all four initializers.
		String numberOfShards = readNumberOfShards();
		logger.debug("Number of shards : " + numberOfShards);
		// Each class is created through its no-arg constructor, given the clients, tenant and
		// shard count, then initialized in list order. An exception from any step stops the
		// remaining initializers.
		for (Class<? extends MigrationInitializer> migrationInitializerClz : migrationInitializerList) {
			MigrationInitializer migrationInitializer = migrationInitializerClz.newInstance();

			migrationInitializer.setEsClient(ctx.getEsClient());
			migrationInitializer.setAnalyticsDataStoreClient(ctx.getAnalyticsDSClient());
			migrationInitializer.setTenantInfo(ctx.getTenantInfoProvider());
			migrationInitializer.setNumberOfShards(numberOfShards);

			migrationInitializer.initialize();
		}
	}

	/**
	 * Backs up either the core indices or the analytics and log indices into a repository that
	 * must already exist. It returns a failure status for a missing repository or an indices type
	 * other than CORE or ANALYTICSANDLOGS. Otherwise it returns whatever createSnapShot returns.
	 */
	public static StatusTracker backup(ProgressBar bar, MigrationContext ctx, String repositoryName,
			String snapshotName, IndicesType indicesType) throws Exception {

		ElasticsearchClient esClient = ctx.getEsClient();
		StatusTracker statusTracker = null;

		bar.addLogMsg("Backup process started for the configured elasticsearch host " + esClient.getEsConfiguration().getHosts());

		boolean repoExists = esClient.repositoryExists(repositoryName);

		// This overload never creates the repository. A missing one is reported as a failure.
		if (!repoExists) {
			statusTracker = new StatusTracker(bar);
			statusTracker.setSuccess(false);
			statusTracker.setCauseOfFailure("Repository: " + repositoryName + " doesn't exist");
			return statusTracker;
		}

		String[] allIndices;

		if (IndicesType.CORE.equals(indicesType)) {
			// Core set: assets indices, minus any whose name contains "quotaaccumulator", plus
			// dashboard and cache. Quota accumulator indices belong to the analytics set instead.
			allIndices = Stream.of(
					ESIndex.valueOf(ESIndex.assets.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).filter(index -> !index.contains("quotaaccumulator")).toArray(String[]::new),
					ESIndex.valueOf(ESIndex.dashboard.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new),
					ESIndex.valueOf(ESIndex.cache.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new)).flatMap(Stream::of)
					.toArray(String[]::new);
		} else if (IndicesType.ANALYTICSANDLOGS.equals(indicesType)) {
			allIndices = Stream.of(ESIndex.valueOf(ESIndex.analytics.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new),
					ESIndex.valueOf(ESIndex.audit.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new),
					ESIndex.valueOf(ESIndex.log.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new),
					ESIndex.valueOf(ESIndex.quotaaccumulator.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new)).flatMap(Stream::of)
					.toArray(String[]::new);
		} else {
			statusTracker = new StatusTracker(bar);
			statusTracker.setSuccess(false);
			statusTracker.setCauseOfFailure("Invalid indices type: " + indicesType);
			return statusTracker;
		}

		// A null or empty name becomes the repository name plus "_" and a ddMMyyyy_hhmmss
		// timestamp.
		if (snapshotName == null || "".equals(snapshotName)) {
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_hhmmss");
			String date = sdf.format(new Date());
			snapshotName = repositoryName + "_" + date;
		}

		List<String> indices = new ArrayList<String>(Arrays.asList(allIndices));
		statusTracker = createSnapShot(bar, esClient, repositoryName, indices, snapshotName);

		return statusTracker;

	}

	/**
	 * Backs up the assets, analytics, audit, cache and log indices of the tenant into repository
	 * "migration_" plus tenant id, creating the repository if absent. The snapshot name is always
	 * generated. It needs path.repo configured on the cluster.
	 */
	public static StatusTracker backup(ProgressBar bar, MigrationContext ctx, ESDataStoreHandler esDataStoreHandler)
			throws Exception {

		ElasticsearchClient esClient = ctx.getEsClient();
		StatusTracker statusTracker = null;
		bar.addLogMsg("Backup process started for the configured elasticsearch host " + esClient.getEsConfiguration().getHosts());

		// Fetches the settings of all cluster nodes as raw JSON.
		String document = esClient.getDocument("_nodes", "settings");

		ObjectMapper mapper = new ObjectMapper();

		JsonNode jsonNode = mapper.readTree(document);

		JsonNode node = jsonNode.at("/nodes");

		// Only the first node under "nodes" is inspected. With no nodes, next() throws
		// NoSuchElementException.
		JsonNode repoNode = node.elements().next().at("/settings/path/repo");

		// Jackson's at() returns a missing node, not null, when the path is absent.
		if (repoNode.isMissingNode()) {
			statusTracker = new StatusTracker(bar);
			statusTracker.setSuccess(false);
			statusTracker
					.setCauseOfFailure(
							"path.repo is not configured in elasticsearch. Please configure this property in elasticsearch configuration (elasticsearch.yml) to proceed with backup of indices");
			return statusTracker;
		}

		String repositoryName = "migration_" + ctx.getTenantInfoProvider().getTenantId();

		// Null means the repository existed or was created. A non-null value carries the failure.
		statusTracker = checkAndCreateRepo(bar, esClient, repositoryName);

		if (statusTracker != null) {
			return statusTracker;
		}

		// Unlike the CORE branch of the other overload, assets indices are not filtered, and
		// dashboard and quota accumulator indices are not included.
		String[] allIndices = Stream
				.of(ESIndex.valueOf(ESIndex.assets.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new),
						ESIndex.valueOf(ESIndex.analytics.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new),
						ESIndex.valueOf(ESIndex.audit.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new),
						ESIndex.valueOf(ESIndex.cache.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new),
						ESIndex.valueOf(ESIndex.log.name()).listAllIndices(ctx.getTenantInfoProvider().getTenantId()).toArray(String[]::new)).flatMap(Stream::of)
				.toArray(String[]::new);

		List<String> indices = new ArrayList<String>(Arrays.asList(allIndices));
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_hhmmss");
		String date = sdf.format(new Date());
		String snapShotName = repositoryName + "_" + date;
		statusTracker = createSnapShot(bar, esClient, repositoryName, indices, snapShotName);
		return statusTracker;
	}

	/**
	 * Filters the requested indices to those that exist, checked in parallel, then starts the
	 * snapshot and re-queries its state until completed() is true. It returns null on success or
	 * when no listed index exists. A finished non-SUCCESS snapshot is deleted and reported as a
	 * failure, and any exception becomes a failure status.
	 */
	private static StatusTracker createSnapShot(ProgressBar bar, ElasticsearchClient esClient, String repositoryName,
			List<String> indices, String snapShotName) {
		try {
			List<String> indicesToBackup = new ArrayList<String>();
			if (indices != null) {
				indicesToBackup = indices.parallelStream().filter(esClient::indexExists).collect(Collectors.toList());
			}
			if (CollectionUtils.neitherNullNorEmpty(indicesToBackup)) {
				bar.addLogMsg("Creating snapshot [" + snapShotName + "] for indices - " + indicesToBackup);
				esClient.createSnapShot(repositoryName, snapShotName, false, indicesToBackup, true, false, false);
				// Waits two seconds before the first state query. The loop below then queries
				// repeatedly until the snapshot reports completion.
				Thread.sleep(2000L);
				SnapshotState snapShotState = esClient.getSnapShotState(repositoryName, snapShotName);
				boolean snapShotCompleted = snapShotState.completed();

				while (!snapShotCompleted) {
					logger.debug("Waiting for snapshot to complete - " + snapShotName);
					snapShotState = esClient.getSnapShotState(repositoryName, snapShotName);

					snapShotCompleted = snapShotState.completed();
				}

				// Any completed state other than SUCCESS, such as PARTIAL or FAILED, counts as a
				// failure.
				if (snapShotState.value() != SnapshotState.SUCCESS.value()) {
					StatusTracker status = new StatusTracker(bar);
					status.setSuccess(false);
					// The message lists every requested index, including any that were filtered
					// out as missing.
					status.setCauseOfFailure("Not able to backup indices - " + indices + " in elasticsearch.");

					bar.addLogMsg("Deleting the snapshot - " + snapShotName);
					esClient.deleteSnapShot(repositoryName, snapShotName);

					return status;
				} else {
					bar.addLogMsg("Snapshot [" + snapShotName + "] completed successfully.");
				}
			} else {
				bar.addLogMsg("Indices  - " + indices + " doest not exist. Hence skipping backup");
			}
			return null;
		} catch (Exception ex) {
			bar.addLogMsg("Error while taking backup. Snapshot [" + snapShotName + "]. Message - " + ex.getMessage());
			logger.error(ex.getMessage(), ex);
			StatusTracker status = new StatusTracker(bar);
			status.setSuccess(false);
			status.setCauseOfFailure("Not able to backup indices - " + indices + " in elasticsearch.");
			return status;
		}
	}

	/**
	 * Returns null when the repository already exists or is created. It returns a failure status
	 * only when createRepository reports false. New repositories use type "fs", a location equal
	 * to the repository name, and compression on.
	 */
	private static StatusTracker checkAndCreateRepo(ProgressBar bar, ElasticsearchClient esClient,
			String repositoryName) {
		Map<String, String> settings = new HashMap<>();
		settings.put(BACKUP_LOCATION, repositoryName);
		settings.put(BACKUP_COMPRESS, Boolean.toString(true));

		if (esClient.repositoryExists(repositoryName)) {
			bar.addLogMsg("Repository [" + repositoryName + "] already exists.");
		} else {
			bar.addLogMsg("Creating repository [" + repositoryName + "]");
			boolean repository = esClient.createRepository(repositoryName, NFS_TYPE, settings);
			if (!repository) {
				StatusTracker status = new StatusTracker(bar);
				status.setSuccess(false);
				status.setCauseOfFailure("Not able to create repository [" + repositoryName + " ] in elasticsearch.");
				return status;
			}
			bar.addLogMsg("Repository [" + repositoryName + "] created successfully");
		}
		return null;
	}

	/**
	 * Jackson-bound record for the migrationstatus document. Its getters and setters map to the
	 * JSON fields sourceVersion, targetVersion, migrationStatus and date, with date in epoch
	 * milliseconds.
	 */
	public static class MigrationStatus {
		String sourceVersion;
		String targetVersion;
		boolean migrationStatus;
		long date;

		public String getSourceVersion() {
			return sourceVersion;
		}

		public void setSourceVersion(String sourceVersion) {
			this.sourceVersion = sourceVersion;
		}

		public String getTargetVersion() {
			return targetVersion;
		}

		public void setTargetVersion(String targetVersion) {
			this.targetVersion = targetVersion;
		}

		public boolean isMigrationStatus() {
			return migrationStatus;
		}

		public void setMigrationStatus(boolean migrationStatus) {
			this.migrationStatus = migrationStatus;
		}

		public long getDate() {
			return date;
		}

		public void setDate(long date) {
			this.date = date;
		}

	}

	/**
	 * Replaces the encrypted Elasticsearch passwords in the destination
	 * config.properties with their plain text values.
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void resetESPassToPlainText(MigrationContext context) throws Exception {
		// The file lives under the destination package directory at
		// config/resources/elasticsearch/config.properties.
		File configProperty = new File(context.getPkgDestLoc(),
				"config" + File.separator + "resources" + File.separator + "elasticsearch" + File.separator
						+ "config.properties");

		// A missing or unreadable file is only logged, and nothing is written.
		if (configProperty.exists() && configProperty.canRead()) {
			PropertiesConfiguration config = new PropertiesConfiguration();
			// Loading through the layout keeps the file's comments and key order, so the rewrite
			// below preserves them.
			PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);
			String apiGatewayCharsetEncoding = BaseUtils.getAPIGatewayCharsetEncoding();
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(configProperty),
					apiGatewayCharsetEncoding)) {
				layout.load(reader);
			}

			// Attaching the layout makes the setProperty changes below appear in layout.save.
			config.setLayout(layout);
			setPwdToPlain(context, config, "pg.gateway.elasticsearch.http.password");
			setPwdToPlain(context, config, "pg.gateway.elasticsearch.https.keystore.password");
			setPwdToPlain(context, config, "pg.gateway.elasticsearch.https.truststore.password");
			// Every property is written with "=" as its separator, whatever separator the file
			// used before.
			layout.setGlobalSeparator("=");

			// Overwrites the same file in place, using the same charset it was read with.
			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(configProperty),
					apiGatewayCharsetEncoding)) {
				layout.save(writer);
			}
		} else {
			logger.info("Not able to read " + configProperty.getAbsolutePath());
		}
	}

	private static void setPwdToPlain(MigrationContext context, PropertiesConfiguration config, String propName)
			throws Exception {
		// An absent or empty property is left untouched. Otherwise its stored value is passed to
		// the password manager, and the returned value replaces it.
		String propValue = config.getString(propName);
		if (CollectionUtils.neitherNullNorEmpty(propValue)) {
			propValue = context.getPasswordManager().retrievePassword(propValue);
			// keep the existing value if the password could not be retrieved
			if (CollectionUtils.neitherNullNorEmpty(propValue)) {
				config.setProperty(propName, propValue);
			}
		}
	}

	public static String setAPIGatewayHomeURI() {
		// Uses the watt.migration.server.pkgDir system property as the package directory.
		return setAPIGatewayHomeURI(System.getProperty("watt.migration.server.pkgDir"));
	}

	public static String setAPIGatewayHomeURI(String pkgDir) {
		// Publishes the directory as a file URI in apigateway.home.uri. For example, "/opt/pkgs"
		// gives "file:/opt/pkgs/", and the trailing slash appears only when the directory exists.
		// The input path is returned unchanged.
		System.setProperty("apigateway.home.uri", new File(pkgDir).toURI().toString());
		return pkgDir;
	}

	public static void deleteDocument(MigrationContext context, String typeName, String id) throws Exception {
		// Deletes the document with this id and type from the destination gateway index.
		context.getEsClient().deleteDocument(ES_INDEX_PREFIX + context.getDestESIndex(), typeName, id, true);
	}

}
