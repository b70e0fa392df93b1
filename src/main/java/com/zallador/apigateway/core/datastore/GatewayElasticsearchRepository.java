/*
 * Maps an entity class to one tenant index and type and stores, reads, counts, aggregates and
 * deletes its documents in Elasticsearch. The tenantInfoProvider must be injected before
 * setEntityClass is called, because setEntityClass reads the class's @Document annotation and
 * fixes tenantIndexName and typeName, which every later call uses. Each data call asks
 * getDataStoreClient which client to use: the analytics client for runtime data, otherwise
 * esClient. Writes serialize the entity with Jackson while the masked secrets store is set, and
 * reads run with the unmasked store set. Field types are looked up on the lowercased
 * "<index>_<type>" write index and cached per field in a bounded map.
 */
package com.zallador.apigateway.core.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret.SecretsStoreSetter;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.aggregation.IAggregation;
import com.zallador.apigateway.core.search.impl.SearchFactory.TYPES;
import com.zallador.apigateway.persistence.query.GatewayQuery.ANDQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.BooleanQuery.BooleanQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.EqualsQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.IdsQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.IdsQuery.IdsQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.KeyValueQuery.KeyValueQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.MatchAllQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery.RootQueryBuilder;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;

public abstract class GatewayElasticsearchRepository<T> implements IGatewayElasticSearchRepository<T> {

	/**
	 * Logging resources are bound to the PAYLOAD_PROCESSING facility and shared by every subclass,
	 * since the field is static.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider()
			.getLoggingResources(GatewayElasticsearchRepository.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	public static final String BUCKETS = "buckets";
	/**
	 * Upper bound on the number of field-type entries kept in mappingsType, enforced by its
	 * removeEldestEntry.
	 */
	public static final int MAPPINGS_TO_MAINTAIN = 100;
	protected final ILogger logger = LOG_RES.logger();
	public static final String HASH_BANG = "#!";
	public static final String DOT = ".";
	public static final String DOT_ESCAPED = "\\.";
	/**
	 * esClient is the default target of every call; analyticsDataStoreClient is used only when
	 * getDataStoreClient selects it.
	 */
	protected ElasticsearchClient esClient;
	protected AnalyticsDataStoreClient analyticsDataStoreClient;
	
	private Class<T> entityClass;
	protected String tenantIndexName;
	protected String typeName;
	@Autowired
    private ConfigurationManager configManager;
	
	/**
	 * The third constructor argument true sets access order, so each get counts as a use and the
	 * map acts as an LRU cache; once a put makes size 101, the least recently used field is
	 * dropped, keeping at most 100 entries. The synchronized wrapper guards single calls only, so
	 * two threads may both miss and both fetch, and the later put simply wins.
	 */
	private Map<String, String> mappingsType = Collections.synchronizedMap(new LinkedHashMap<String, String>
      (MAPPINGS_TO_MAINTAIN + 1, .75F, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAPPINGS_TO_MAINTAIN;
        }
    });
	
	/**
	 * Type names whose data is runtime data and so may be routed to the analytics client by
	 * getDataStoreClient.
	 */
	private static final List<String> runtimeDataTypeNames = Arrays.asList("lifecycleEvents", "threatprotectionevents", // events
			"performanceMetrics", "policyViolationEvents", "transactionalEvents", "monitorEvents", "errorEvents", "log", // events
			"auditlogs", // audit 
			"licenseMetrics", "notifications", "apiUsageDetails", // licence
			"mediatortracespan", "requestresponsetracespans", "serverlogtracespans", // tracing
			"cachestatistics", // statistics
			"purgedata"); // PurgeData
	/**
	 * These licence types count as runtime data only when the index name also contains "license".
	 */
	private static final List<String> runtimeDataLicenceTypeNames = Arrays.asList("notificationCriteria", "monthlyAggregatedDetails");
	private static final String runtimeDataLicenceIndexName = "license";
	private static final String runtimeDataApplicationLogIndexName = "log";
	private static final String runtimeDataKibanaIndexName = ".kibana";
	/**
	 * @return the configManager
	 */
	public ConfigurationManager getConfigManager() {
		return configManager;
	}

	/**
	 * @param configManager the configManager to set
	 */
	public void setConfigManager(ConfigurationManager configManager) {
		this.configManager = configManager;
	}

	public String getTypeName() {
		return this.typeName;
	}

	public Map<String, String> getMappingsType() {
		return mappingsType;
	}

	/**
	 * Replacing the map also replaces its eviction rule, so the new map is unbounded unless it
	 * brings its own limit.
	 */
	public void setMappingsType(final Map<String, String> mappingsType) {
		this.mappingsType = mappingsType;
	}

	/**
	 * Resolves several field types with at most one remote call: cache hits are taken as they are,
	 * and all misses are collected and fetched together. For example, with "name" cached as
	 * "keyword" and "tags" missing, only "tags" is requested, and the result holds both. Any
	 * exception returns the map built so far, possibly partial or empty, and is logged only when
	 * debug is on.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getMappingTypeForFields(final String... fieldNames) {
		final Map<String, String> fieldNameTypeMap = new HashMap<>();
		try {
			// Null or empty input returns an empty map without touching the cache or the store.
			if (fieldNames == null || fieldNames.length == 0) {
				logger.errorString(() -> {
					return "Field name is empty. Cannot determine type on index - " + (this.tenantIndexName + "_" + this.typeName).toLowerCase();
				});
				return fieldNameTypeMap;
			}

			// A TreeSet drops duplicate names and keeps the request list sorted.
			final Set<String> missingFields = new TreeSet<>();

			for (String fieldName : fieldNames) {
				final String cachedType = getMappingsType().get(fieldName);
				if (cachedType != null) {
					fieldNameTypeMap.put(fieldName, cachedType);
				} else {
					logger.traceString(() -> {
						return "Field " + fieldName + " is missing in cache for index - " + (this.tenantIndexName + "_" + this.typeName).toLowerCase();
					});
					missingFields.add(fieldName);
				}
			}

			// When every field was cached, no request is made to Elasticsearch.
			if (CollectionUtils.eitherNullOrEmpty(missingFields)) {
				logger.traceString(() -> {
					return "No missing field in cache. Returning the types for all field. Result - " + fieldNameTypeMap;
				});
				return fieldNameTypeMap;
			}

			// The index is the tenant index and type joined by "_" and lowercased, e.g.
			// "GW_T1_apis" and "api" give "gw_t1_apis_api".
			final Map<String, Object> fieldMapping = esClient.getFieldMappingForWriteIndex(
					(this.tenantIndexName + "_" + this.typeName).toLowerCase(), missingFields.toArray(new String[0]));

			logger.debugString(() -> {
				return "Fetching field type from es for  field names - " + missingFields + " for asset  -" + typeName
						+ ", mappings - " + fieldMapping;
			});

			for (String fieldName : missingFields) {
				String type = ElasticSearchUtils.getFieldType(fieldMapping, fieldName);
				logger.debug("0300.8889", "Type fetched from es type - " + type + ", fieldName - " + fieldName + ", asset - " + typeName);
				// A field the mapping does not describe is treated as "text", and that default is
				// cached too, so later calls keep returning "text" for it until the entry is
				// evicted.
				if (type == null) {
					type = "text";
				}
				getMappingsType().put(fieldName, type);
				fieldNameTypeMap.put(fieldName, type);
			}

			return fieldNameTypeMap;
		} catch (Exception ex) {
			if (this.logger.isDebugEnabled()) {
				String fieldNameStr = "";
				if (CollectionUtils.neitherNullNorEmpty(fieldNames)) {
					fieldNameStr = Arrays.asList(fieldNames).toString();
				}
				logger.debug("0300.8889", new Object[] { "Error while getting field type for field name - " + fieldNameStr + ", asset - " + typeName + ", ex - " + ex.getMessage() }, ex);
			}
			return fieldNameTypeMap;
		}
	}

	@SuppressWarnings("unchecked")
	public String getMappingsTypeForField(String fieldName) {
		try {
			logger.debugString(() -> {
				return "Getting field type for field Name - " + fieldName + " for asset - " + typeName;
			});
			if (CollectionUtils.eitherNullOrEmpty(fieldName)) {
				return "text";
			}
			String type = getMappingsType().get(fieldName);
			if (type == null) {
				Map<String, Object> fieldMapping = esClient.getFieldMappingForWriteIndex(
						(this.tenantIndexName + "_" + this.typeName).toLowerCase(), fieldName);
				logger.debugString(() -> {
					return "Fetching field type from es field name - " + fieldName + " for asset  -" + typeName
							+ ", mappings - " + fieldMapping;
				});
				type = ElasticSearchUtils.getFieldType(fieldMapping, fieldName);
				logger.debug("0300.8889", "Type fetched from es type - " + type + ", fieldName - " + fieldName + ", asset - " + typeName);
				if (type == null) {
					type = "text";
				}
				getMappingsType().put(fieldName, type);
				return type;
			} else {
				logger.debugString(() -> {
					return "Field type available in cache - " + getMappingsType().get(fieldName) + " for fieldName - "
							+ fieldName + ", type - " + typeName;
				});
			}
			return type;
		} catch (Exception ex) {
			logger.debugStackTrace(() -> {
				return "Error while getting field type for field name - " + fieldName + ", asset - " + typeName + ", ex - " + ex.getMessage();
			}, ex);
			return "text";
		}
	}

	/**
	 * The analytics client is used only when it is set and enabled, and the target is runtime
	 * data: a listed runtime type, a licence type on an index whose name contains "license", an
	 * index name ending in "log", or ".kibana" in any case. For example, typeName "auditlogs" goes
	 * to analytics, while an asset type on an index ending in "apis" stays on esClient.
	 */
	public GatewayDataStoreClient getDataStoreClient() {
		if (this.analyticsDataStoreClient != null && this.analyticsDataStoreClient.isUseAnalyticsDataStoreClient()) {
			// Should use analytics data store client only when requested for 
			// runtime data, all other query for design time data like assets
			// will continue to happen from admin only.
			if ((runtimeDataTypeNames.contains(this.typeName))
					|| (runtimeDataLicenceTypeNames.contains(this.typeName) && 
								this.tenantIndexName != null && this.tenantIndexName.contains(runtimeDataLicenceIndexName))
					|| (this.tenantIndexName != null && this.tenantIndexName.endsWith(runtimeDataApplicationLogIndexName))
					|| runtimeDataKibanaIndexName.equalsIgnoreCase(this.tenantIndexName)) {
				return this.analyticsDataStoreClient;
			}
		}
		return this.esClient;
	}

	/**
	 * The three getters below read the "extended" configuration on every call. A missing key fails
	 * with a NullPointerException from toString, and a malformed value fails with the matching
	 * parse exception.
	 */
	public int getMaxWindowSize() {
		return Integer.parseInt(getConfigManager().getConfigurationDataStoreSafe("extended").getProperties().get(MAX_WINDOW_SIZE_KEY).toString());
	}

	public boolean isAllowExceedMaxWindowSize() {
		return Boolean.parseBoolean(getConfigManager().getConfigurationDataStoreSafe("extended").getProperties().get(ALLOW_EXCEED_MAX_WINDOW_SIZE_KEY).toString());
	}

	public long getEsScrollTimeOut() {
		return Long.parseLong(getConfigManager().getConfigurationDataStoreSafe("extended").getProperties().get(ES_SCROLL_TIME_OUT_KEY).toString());
	}

	public ElasticsearchClient getEsClient() {
		return esClient;
	}

	public void setEsClient(final ElasticsearchClient esClient) {
		this.esClient = esClient;
	}

	public AnalyticsDataStoreClient getAnalyticsDataStoreClient() {
		return analyticsDataStoreClient;
	}

	public void setAnalyticsDataStoreClient(final AnalyticsDataStoreClient analyticsDataStoreClient) {
		this.analyticsDataStoreClient = analyticsDataStoreClient;
	}

	/**
	 * Batch callback for raw search hits; it is declared here but not used by the methods in this
	 * class.
	 */
	public interface QueryResult {
		int processBatch(SearchHit[] hits);
	}

	/**
	 * Batch callback for typed results; findRecords passes such a lambda, which returns the number
	 * of entities in the batch it received.
	 */
	public interface SearchQueryResult<T> {
		int processBatch(DataStoreSearchResult<T> searchResult);
	}

	/**
	 * Needed by extractDocumentMetadata for the tenant id, so it must be set before
	 * setEntityClass.
	 */
	@Autowired
	private TenantInfoProvider tenantInfoProvider;

	public void setEntityClass(Class<T> entityClass) {
		this.entityClass = entityClass;
		extractDocumentMetadata();
	}

	public Class<T> getEntityClass() {
		return this.entityClass;
	}

	@Override
	public void index(T entity) {
		index(entity, true);
	}

	public void index(T entity, boolean instantRefresh) {
		String id = null;
		ObjectMapper mapper = new ObjectMapper();
		// The masked store stays set while the entity is serialized and sent, and
		// try-with-resources closes the setter when the block exits, on success or on failure.
		try (final SecretsStoreSetter secretsStoreSetter = new SecretsStoreSetter(PassmanStore.maskedStore)) {
			byte[] json = mapper.writeValueAsBytes(entity);
			id = retrieveDocumentId(entity);

			GatewayDataStoreClient dataStoreClient = getDataStoreClient();
			// The bytes are decoded with the gateway's configured charset so the client receives
			// the JSON as a String.
			dataStoreClient.createDocument(tenantIndexName, typeName, id,
					new String(json, BaseUtils.getAPIGatewayCharsetEncoding()), instantRefresh);
			logger.trace("0300.0011", tenantIndexName, typeName, id);
		} catch (Exception e) {
			// convert to runtime and throw finally.
			logger.info("0300.0012", tenantIndexName, typeName, id, e.getMessage());
			throw new DataStoreException(e);
		}
	}

	/**
	 * Same as index, but the create call is asynchronous and has no refresh option, so a read
	 * right after it may not see the document yet.
	 */
	public void softIndex(final T entity) {
		String id = null;
		ObjectMapper mapper = new ObjectMapper();
		try (final SecretsStoreSetter secretsStoreSetter = new SecretsStoreSetter(PassmanStore.maskedStore)) {
			byte[] json = mapper.writeValueAsBytes(entity);
			id = retrieveDocumentId(entity);

			GatewayDataStoreClient dataStoreClient = getDataStoreClient();
			dataStoreClient.createDocumentAsync(tenantIndexName, typeName, id,
					new String(json, BaseUtils.getAPIGatewayCharsetEncoding()));
			logger.trace("0300.0204", tenantIndexName, typeName);
		} catch (Exception e) {
			// convert to runtime and throw finally.
			logger.info("0300.0205", tenantIndexName, typeName, e.getMessage());
			throw new DataStoreException(e);
		}
	}

	@Override
	public T findOne(String id) {
		// Reads run with the unmasked store set, the opposite of the writes above, and the
		// document is mapped straight to entityClass.
		try (final SecretsStoreSetter secretsStoreSetter = new SecretsStoreSetter(PassmanStore.unMaskedStore)) {
			GatewayDataStoreClient dataStoreClient = getDataStoreClient();
			dataStoreClient = getDataStoreClient();
			return dataStoreClient.getDocument(tenantIndexName, typeName, id, entityClass);
		} catch (Exception e) {
			// convert to runtime and throw finally.
			logger.info("0300.0013", tenantIndexName, typeName, id, e.getMessage());
			throw new DataStoreException(e);
		}
	}

	/**
	 * Runs a match-all query through findRecords, so every document of this index and type is
	 * loaded into one list.
	 */
	public List<T> findAll() {
		RootQueryBuilder<T> rootQueryBuilder = new RootQueryBuilder<>();
		return findRecords(rootQueryBuilder.withQuery(new MatchAllQuery()).build());
	}

	@Override
	public List<T> findRecords(RootQuery<T> query) {

		try (final SecretsStoreSetter secretsStoreSetter = new SecretsStoreSetter(PassmanStore.unMaskedStore)) {
			List<T> result = new ArrayList<>();

			final ElasticSearchQueryExecutor<T> queryExecutor = new ElasticSearchQueryExecutor<T>(this);
			queryExecutor.execute(query, results -> {
				result.addAll(results.getEntities());
				return results.getEntities().size();
			});

			return result;

		} catch (DataStoreException dex) {
			// don't convert
			logger.info("0300.0014", tenantIndexName, typeName, dex.getMessage());
			throw dex;
		} catch (Exception e) {
			// convert to runtime and throw finally.
			logger.info("0300.0014", tenantIndexName, typeName, e.getMessage());
			throw new DataStoreException(e);
		}
	}


	@Override
	public long deleteByQuery(RootQuery<Void> topLevelQuery, int maxDocuments, boolean versionConflictProceed) {
		long count = 0;
		try {
			String payload = String.format("{\"query\" : %s }",
					ElasticSearchQueryBuilder.getQuery(topLevelQuery.getBaseQuery()).toString());
			GatewayDataStoreClient dataStoreClient = getDataStoreClient();
			count = dataStoreClient.deleteDocuments(tenantIndexName, typeName, payload, versionConflictProceed);
			
			// Require IMMEDIATE refresh so that data is deleted right away
			dataStoreClient.refreshIndex(tenantIndexName, typeName);
		} catch (IOException e) {
			e.printStackTrace();
			throw new DataStoreException(e);
		}

		return count;
	}

	public void update(T entity) {
		this.index(entity);
	}

	public void delete(String id) {
		delete(id, true);
	}

	public void delete(String id, boolean instantRefresh) {
		deleteImpl(id, instantRefresh, false);
	}

	@Override
	public void deleteGraceful(String id, boolean graceful) {
		deleteImpl(id, true, graceful);
	}

	/**
	 * Shared by every delete path; graceful and instantRefresh are both passed to the client. When
	 * instantRefresh is true, an explicit index refresh follows. Failures are logged at debug
	 * level and rethrown as DataStoreException.
	 */
	private void deleteImpl(String id, boolean instantRefresh, boolean graceful) {
		try {
			GatewayDataStoreClient dataStoreClient = getDataStoreClient();
			dataStoreClient.deleteDocument(tenantIndexName, typeName, id, instantRefresh, graceful);

			if (instantRefresh) {
				// Instant refresh requested. Lets do
				dataStoreClient.refreshIndex(tenantIndexName, typeName);
			}
		} catch (Exception e) {
			logger.debug("0300.0016", tenantIndexName, typeName, id, e.getMessage());
			throw new DataStoreException(e);
		}
	}

	protected String retrieveDocumentId(T entity) {
		List<Field> fields = getFieldsListWithAnnotation(entityClass, Id.class);

		try {
			Field field = fields.get(0);
			field.setAccessible(true);

			Object value = field.get(entity);

			return value.toString();
		} catch (Exception e) {
			// no usable id field or value, fall back to null
		}
		return null;
	}

	private void extractDocumentMetadata() {
		Document docMetadata = AnnotationUtils.findAnnotation(entityClass, Document.class);

		String indexNamePattern = docMetadata.indexName();
		tenantIndexName = MessageFormat.format(indexNamePattern, this.tenantInfoProvider.getTenantId());

		typeName = docMetadata.typeName();
	}

	/**
	 * Filters all fields in the hierarchy to those carrying the given annotation, keeping
	 * subclass-first order.
	 */
	private static List<Field> getFieldsListWithAnnotation(final Class<?> cls,
			final Class<? extends Annotation> annotationCls) {
		final List<Field> allFields = getAllFieldsList(cls);
		final List<Field> annotatedFields = new ArrayList<>();
		for (Field field : allFields) {
			if (field.getAnnotation(annotationCls) != null) {
				annotatedFields.add(field);
			}
		}
		return annotatedFields;
	}

	/**
	 * Walks from cls up through every superclass, including Object, adding declared fields of any
	 * visibility at each level.
	 */
	private static List<Field> getAllFieldsList(final Class<?> cls) {
		final List<Field> allFields = new ArrayList<>();
		Class<?> currentClass = cls;
		while (currentClass != null) {
			final Field[] declaredFields = currentClass.getDeclaredFields();
			for (Field field : declaredFields) {
				allFields.add(field);
			}
			currentClass = currentClass.getSuperclass();
		}
		return allFields;
	}

	/**
	 * Property keys read from the "extended" configuration by the window-size and scroll getters
	 * above.
	 */
	public static final String MAX_WINDOW_SIZE_KEY= "maxWindowSize";

	public static final String ALLOW_EXCEED_MAX_WINDOW_SIZE_KEY= "allowExceedMaxWindowSize";

	public static final String ES_SCROLL_TIME_OUT_KEY ="esScrollTimeOut";

	public static final int UNKNOWN_SIZE = -1;

	/**
	 * Builds an ids query limited to this repository's type, and returns only includeFields from
	 * each document's source.
	 */
	public List<T> findByIds(final Set<String> ids, final String[] includeFields) {
		RootQueryBuilder<T> objectRootQueryBuilder = new RootQueryBuilder<>();
		IdsQuery<T> build = new IdsQueryBuilder<T>().withIds(ids).withType(this.typeName).build();
		return findRecords(objectRootQueryBuilder.withQuery(build).withIncludedFields(includeFields).build());
	}

	/**
	 * Each map entry becomes one equals clause under a single AND query, so a document must match
	 * every key/value pair.
	 */
	public List<T> byFilter(Map<String, String> entries) {
		BooleanQueryBuilder<ANDQuery<T>, T> andQueryBuilder = new BooleanQueryBuilder<>(new ANDQuery<>());
		for (Entry<String, String> entry : entries.entrySet()) {
			KeyValueQueryBuilder<EqualsQuery<T>, T> equalsQueryBuilderKeyValueQueryBuilder = new KeyValueQueryBuilder<>(
					new EqualsQuery<>());
			andQueryBuilder.withChild(
					equalsQueryBuilderKeyValueQueryBuilder.withValue(entry.getValue()).withKey(entry.getKey()).build());
		}
		RootQueryBuilder<T> rootQueryBuilder = new RootQueryBuilder<>();
		return findRecords(rootQueryBuilder.withQuery(andQueryBuilder.build()).build());
	}

	/**
	 * @param rootQuery
	 * @return count of records matching the query
	 */
	@Override
	public int count(RootQuery<Integer> rootQuery) {
		try {
			GatewayDataStoreClient dataStoreClient = getDataStoreClient();
			return dataStoreClient == null ? 0 : dataStoreClient.count(tenantIndexName, typeName, rootQuery);
		} catch (final IOException e) {
			// convert to runtime and throw finally
			throw new DataStoreException("Exception while executing counting records-  " + e.getMessage(), e);
		}
	}

	/**
	 * @param rootQuery
	 * @return map of aggregated results
	 */
	@Override
	public Map<String, Object> aggregations(final RootQuery<Map<String, Object>> rootQuery, final List<IAggregation> aggregationList) {
		final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.query(ElasticSearchQueryBuilder.getQuery(rootQuery.getBaseQuery()));
		try {
			for (final IAggregation aggregation : aggregationList) {
				final AggregationBuilder aggregationBuilder = convertAggregationToAggregationBuilder(aggregation);
				if (aggregationBuilder == null) {
					continue;
				}
				searchSourceBuilder.aggregation(aggregationBuilder);
			}
			GatewayDataStoreClient dataStoreClient = getDataStoreClient();
			return dataStoreClient.aggregations(tenantIndexName, typeName, searchSourceBuilder);
		} catch (final IOException e) {
			// convert to runtime and throw finally
			throw new DataStoreException("Exception while executing counting records-  " + e.getMessage(), e);
		} catch (final IllegalArgumentException e) {
			throw new BadRequestException("Exception while fetching aggregate results - " + e.getMessage(), e);
		}
	}

	/**
	 * Null yields null so the caller skips it; otherwise the aggregation builds itself with the
	 * "defaultSearchResultSize" setting, which defaults to 1000.
	 */
	AggregationBuilder convertAggregationToAggregationBuilder(IAggregation aggregation) {
		if (aggregation == null) {
			return null;
		}
		return aggregation.getAggregationBuilder(BaseCommonUtils.getExtendedConfigurationIntValue("defaultSearchResultSize", 1000));
	}

	/**
	 * Counts documents per API id, name and version within a range. aggregationHerarchy must hold
	 * at least three field names, which are used as both aggregation names and fields; otherwise
	 * get(2) throws and the exception is wrapped as DataStoreException.
	 */
	public List<TransactionResponse> getCountBasedonFiltersAndRange(final Map<String, String> filterKeyValuePairs,
			final String rangeKey, final String fromDate, final String toDate, final int from, final int size,
			final List<String> aggregationHerarchy) {
		try {
			BoolQueryBuilder query = QueryBuilders.boolQuery();
			for (final Entry<String, String> entry : filterKeyValuePairs.entrySet()) {
				String value = entry.getValue();
				String[] split;
				if (value != null) {
					// A comma-separated value is split into alternatives, e.g. "Pet,Order" becomes
					// lowercase regexp clauses "pet" and "order" joined by should, so any one may
					// match, while separate filter keys are joined by must.
					split = value.split(",");
				} else {
					split = new String[1];
					split[0] = value;
				}

				BoolQueryBuilder orQuery = QueryBuilders.boolQuery();
				for (String eachValue : split) {
					orQuery = orQuery.should(QueryBuilders.regexpQuery(entry.getKey(), eachValue.toLowerCase()));
				}
				query = query.must(orQuery);
			}

			// The range is a filter clause, so it restricts the matches without affecting scoring.
			query.filter(QueryBuilders.rangeQuery(rangeKey).from(fromDate).to(toDate));

			// The top-level terms size is the tenant's API count from the search manager, so no
			// API's bucket is cut off. It stays 200 when the search gives no result or a zero
			// count. The two inner
			// levels keep the Elasticsearch default terms size.
			int apisSize = 200;
			final SearchManager mgr = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");
			final SearchContext searchContext = new SearchContext();
			searchContext.setTypes(new TYPES[] { TYPES.API });
			searchContext.setCount(true);

			final SearchField searchField = new SearchField();
			searchField.setFieldKey("id");
			searchField.setFieldValue(".*");
			searchContext.setInput(new SearchField[] { searchField });

			Map<String, Object> searchResult = mgr.search(searchContext);
			if (searchResult != null && !searchResult.isEmpty()) {
				// The "api" entry is cast directly to int, so a result map without that key fails
				// on unboxing and is wrapped as DataStoreException.
				final int apiCount = (int) searchResult.get("api");
				if (apiCount > 0) {
					apisSize = apiCount;
				}

			}

			// initializing the size to the number of APIs for the current tenant
			final TermsAggregationBuilder aggregation = AggregationBuilders.terms(aggregationHerarchy.get(0))
					.field(aggregationHerarchy.get(0)).size(apisSize)
					.subAggregation(AggregationBuilders.terms(aggregationHerarchy.get(1)).field(aggregationHerarchy.get(1))
							.subAggregation(AggregationBuilders.terms(aggregationHerarchy.get(2))
									.field(aggregationHerarchy.get(2))));

			final SearchSourceBuilder searchRequest = new SearchSourceBuilder();
			searchRequest.query(query).aggregation(aggregation);

			GatewayDataStoreClient dataStoreClient = getDataStoreClient();
			Map<String, Object> aggregationResult = dataStoreClient.aggregations(tenantIndexName, typeName, searchRequest);
			
			
			final List<TransactionResponse> result = new ArrayList<>();
			
			@SuppressWarnings("unchecked")
			final List<Map<String, Object>> apiIDBucket = (List<Map<String, Object>>) ((Map<String, Object>) aggregationResult
					.get(aggregationHerarchy.get(0))).get("buckets");

			// Produces one TransactionResponse per top-level bucket. The nested loops overwrite
			// name, version and count on that same object, so it keeps the values of the last
			// version bucket under the last name bucket. For example, versions "1.0" with 5
			// documents and "2.0" with 3 give one response with version "2.0" and count 3 when
			// "2.0" comes last.
			apiIDBucket.forEach(apiIdMap -> {
				final TransactionResponse tp = new TransactionResponse();
				result.add(tp);
				Object apiId = apiIdMap.get("key");
				if (apiId != null) {
					tp.setApiId(apiId.toString());
				}
				@SuppressWarnings("unchecked")
				final List<Map<String, Object>> apiNameBucket = (List<Map<String, Object>>) ((Map<String, Object>) apiIdMap
						.get(aggregationHerarchy.get(1))).get("buckets");
				apiNameBucket.forEach(apiNameMap -> {
					Object apiName = apiNameMap.get("key");
					if (apiName != null) {
						tp.setApiName(apiName.toString());
					}
					@SuppressWarnings("unchecked")
					final List<Map<String, Object>> apiVersionBucket = (List<Map<String, Object>>) ((Map<String, Object>) apiNameMap
							.get(aggregationHerarchy.get(2))).get("buckets");
					apiVersionBucket.forEach(apiVersionMap -> {
						Object apiVersion = apiVersionMap.get("key");
						if (apiVersion != null) {
							tp.setApiVersion(apiVersion.toString());
						}
						Object apiCount = apiVersionMap.get("doc_count");
						if (apiCount != null) {
							tp.setCount(Long.parseLong(apiCount.toString()));
						}
					});
				});
			});
			return result;
		} catch (final Exception e) {
			throw new DataStoreException(e);
		}
	}
}
