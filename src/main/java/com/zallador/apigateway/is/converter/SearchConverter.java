/*
 * Turns a search request held in an IData pipeline into a SearchContext, and turns the search
 * results back into IData documents in the pipeline. convertToObject reads the request keys and
 * validates them, delegating to parseCondition, parseScope (which calls parseRange and
 * validateFromAndTo) and setAggregationObject, and removes each key from the pipeline once it has
 * been consumed. convertToIData with a SearchContext reads $resourceID again to pick one of three
 * outputs: raw counts, reshaped aggregation buckets, or per-type results serialized to JSON and
 * passed through an optional IResponseProcessor. The searchFactory must be set before
 * convertToObject, and responseProcessors before a plain result conversion. $resourceID must still
 * be in the pipeline when convertToIData runs, because only that method removes it.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.SearchRange;
import com.zallador.apigateway.core.search.aggregation.IAggregation;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.transaction.TransactionUtil;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Class SearchConverter.
 */
public class SearchConverter extends AbstractConverter {
    /**
     * Provides access to a localizable property file.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SearchConverter.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /** The Constant TYPES. */
    public static final String TYPES = "types";

    /** The Constant SCOPE. */
    public static final String SCOPE = "scope";

    /** The Constant AGGREGATIONS. */
    public static final String AGGREGATIONS = "aggregations";

    /** The Constant BUCKETS. */
    public static final String BUCKETS = "buckets";

    /** The Constant CONDITION. */
    public static final String CONDITION = "condition";

    /** The Constant RESPONSE_FIELDS. */
    public static final String RESPONSE_FIELDS = "responseFields";

    /** The Constant FROM. */
    public static final String FROM = "from";

    /** The Constant SIZE. */
    public static final String SIZE = "size";

    /** The Constant SORT_BY_FIELD. */
    public static final String SORT_BY_FIELD = "sortByField";

    /** The Constant SORT_ORDER. */
    public static final String SORT_ORDER = "sortOrder";
    
    /** The Constant for $resourceID */
    public static final String RESOURCE_ID = "$resourceID";
    
    /** The Constant for deploymentFilter */
    public static final String DEPLOYMENT_FILTER = "deploymentFilter";
    
    /** The Constant COUNT. */
    public static final String COUNT = "_count";
    
    /** The Constant REQUEST_BODY. */
    public static final String REQUEST_BODY = "request body";

    /** The Constant ATTRIBUTE_NAME. */
    public static final String ATTRIBUTE_NAME = "attributeName";

    /** The Constant KEYWORD. */
    public static final String KEYWORD = "keyword";
    
    /** The Constant RANGE. */
    private static final String RANGE = "range";

    /**
     * Message key for a missing required field; every use passes REQUEST_BODY and the missing
     * field name as its arguments.
     */
    private static final String LOGKEY = "0001.0014";

    /**
     * Every validation failure in this class is reported through logAndThrowException, with a
     * message key, its arguments, a level and an error type.
     */
    private static LogUtils log = new LogUtils(SearchConverter.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /** The response processors. */
    private List<IResponseProcessor> responseProcessors;

    /**
     * Injected by Spring or through setSearchFactory; convertToObject uses it to check each
     * requested type name.
     */
    @Autowired
    SearchFactory searchFactory;

    /**
     * convertToIData streams this list without a null check, so it must be set before a plain
     * (non-count, non-aggregation) result is converted.
     */
    public List<IResponseProcessor> getResponseProcessors() {
        return responseProcessors;
    }

    public void setResponseProcessors(List<IResponseProcessor> responseProcessors) {
        this.responseProcessors = responseProcessors;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zallador.apigateway.is.converter.AbstractConverter#convertToObject(
     * com.wm.data.IDataCursor)
     */
    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws Exception {

    	// The paging defaults apply when the keys are absent: from becomes 0 and size becomes -1;
    	// setAggregationObject later forces size to 0.
    	SearchContext context = new SearchContext();
        String[] types = IDataUtil.getStringArray(pipelineCursor, TYPES);
        IData[] scope = IDataUtil.getIDataArray(pipelineCursor, SCOPE);
        String condition = IDataUtil.getString(pipelineCursor, CONDITION);
        String[] fields = IDataUtil.getStringArray(pipelineCursor, RESPONSE_FIELDS);

        context.setFrom(IDataUtil.getInt(pipelineCursor, FROM, 0));
        context.setSize(IDataUtil.getInt(pipelineCursor, SIZE, -1));
        String sortField = IDataUtil.getString(pipelineCursor, SORT_BY_FIELD);
        String sortOrder = IDataUtil.getString(pipelineCursor, SORT_ORDER);
        
        // The mode flags are case-insensitive matches on $resourceID: "_count" sets count,
        // "_aggregations" sets aggregation, and null or any other value leaves both false. The key
        // is left in the pipeline for convertToIData.
        String resourceID = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
        String deploymentFilter = IDataUtil.getString(pipelineCursor, DEPLOYMENT_FILTER);
        context.setDeploymentFilter(deploymentFilter);
        context.setCount(COUNT.equalsIgnoreCase(resourceID));
        context.setIsAggregations("_aggregations".equalsIgnoreCase(resourceID));

        // Sort and paging keys are removed unconditionally. Types, condition, fields, scope and
        // aggregations are removed only after their own parsing succeeds.
        IDataUtil.remove(pipelineCursor, SORT_ORDER);
        IDataUtil.remove(pipelineCursor, SORT_BY_FIELD);
        IDataUtil.remove(pipelineCursor, FROM);
        IDataUtil.remove(pipelineCursor, SIZE);
        
        // An absent or empty teamFilter array leaves the context's team filter unset rather than
        // set to an empty list.
        String[] teamFilterArray = IDataUtil.getStringArray(pipelineCursor, "teamFilter");
        if (teamFilterArray != null && teamFilterArray.length > 0) {
        	context.setTeamFilter(Arrays.asList(teamFilterArray));
        }

        // At least one type is required.
        if (types == null || types.length == 0) {
            log.logAndThrowException(LOGKEY, new Object[] { REQUEST_BODY, TYPES }, "info",
                    "badRequest");
        }

        // Unknown names are collected and skipped rather than rejected. For example, with types
        // ["x","y"] where only "x" is valid, typeList holds X and "Y" is dropped silently.
        boolean oneValidType = false;
        List<SearchFactory.TYPES> typeList = new ArrayList<>();
        Set<String> invalidTypes = new HashSet<>();
        for (String eachType : types) {
            if (!getSearchFactory().isValidType(eachType)) {
            	invalidTypes.add(eachType.toUpperCase(Locale.getDefault()));
                continue;
            }
            oneValidType = true;
            typeList.add(SearchFactory.TYPES.valueOf(eachType.toUpperCase(Locale.getDefault())));
        }

        // The error lists only when no name is valid. It shows the unknown names, upper-cased and
        // deduplicated by the set, together with every TYPES constant.
        if (!oneValidType) {
			log.logAndThrowException("0001.0067",
					new Object[] { invalidTypes.toString(), Arrays.asList(SearchFactory.TYPES.values()) }, "info",
					"badRequest");
        }
        IDataUtil.remove(pipelineCursor, TYPES);

        // More than one scope entry needs an explicit condition to combine them; a single entry
        // needs none.
        if (scope != null && scope.length > 1 && condition == null) {
            log.logAndThrowException(LOGKEY, new Object[] { REQUEST_BODY, CONDITION }, "info",
                    "badRequest");
        }

        // The condition is checked before the scope is parsed, so an invalid condition is reported
        // ahead of any scope error.
        parseCondition(pipelineCursor, context, condition);
        context.setTypes(typeList.toArray(new SearchFactory.TYPES[] {}));
        // responseFields is optional, and it is removed from the pipeline only when present.
        if (fields != null) {
            context.setFields(fields);
            IDataUtil.remove(pipelineCursor, RESPONSE_FIELDS);
        }

        // setAggregationObject depends on the aggregation flag set above from $resourceID.
        parseScope(pipelineCursor, context, scope);
        setAggregationObject(pipelineCursor, context);

        // Sorting is applied only when a sort field is given. sortOrder is passed through
        // unchecked and may be null.
        if (CollectionUtils.neitherNullNorEmpty(sortField)) {
            context.setSortByField(sortField);
            context.setSortOrder(sortOrder);
        }

        return context;
    }

    /**
     * A null condition means none was given. Only "and" or "or" in any case is accepted, and it is
     * stored exactly as received, without normalizing the case.
     */
    private void parseCondition(IDataCursor pipelineCursor, SearchContext context, String condition) throws Exception {

        if (condition == null)
            return;

        if (!"and".equalsIgnoreCase(condition) && !"or".equalsIgnoreCase(condition)) {
            /*
             * {0}: value for condition field {1}: request body
             */

            log.logAndThrowException("0001.0062", new Object[] { "value for condition", REQUEST_BODY },
                    "info", "badRequest");
        }
        context.setCondition(condition);
        IDataUtil.remove(pipelineCursor, CONDITION);
    }

    /**
     * Builds one SearchField per scope entry at the same index. attributeName is required. keyword
     * may be absent but not empty. range is optional. The inputs are stored in the context and
     * scope is removed only after every entry passes.
     */
    private void parseScope(IDataCursor pipelineCursor, SearchContext context, IData[] scope) throws Exception {
        if (scope == null || scope.length == 0) {
            return;
        }
        SearchField[] inputs = new SearchField[scope.length];
        for (int i = 0; i < scope.length; i++) {
            String attributeName = IDataUtil.getString(scope[i].getCursor(), ATTRIBUTE_NAME);
            if (attributeName == null || attributeName.isEmpty()) {
                log.logAndThrowException(LOGKEY, new Object[] { REQUEST_BODY, ATTRIBUTE_NAME }, "info",
                        "badRequest");
            }
            String keyword = IDataUtil.getString(scope[i].getCursor(), KEYWORD);

            // A missing keyword (null) is allowed, for example for a range-only field, but an
            // explicitly empty string is rejected.
            if (keyword != null && keyword.isEmpty()) {
                log.logAndThrowException(LOGKEY, new Object[] { REQUEST_BODY, KEYWORD }, "info",
                        "badRequest");
            }

            inputs[i] = new SearchField();
            inputs[i].setFieldKey(attributeName);
            inputs[i].setFieldValue(keyword);

            // parseRange receives the array and the index so it can attach the range to inputs[i],
            // which was created just above.
            IData range = IDataUtil.getIData(scope[i].getCursor(), RANGE);
            parseRange(inputs, i, range);
        }
        context.setInput(inputs);
        IDataUtil.remove(pipelineCursor, SCOPE);
    }

    /**
     * Parses the range.
     *
     * @param inputs
     *            the inputs
     * @param i
     *            the i
     * @param range
     *            the range
     * @throws Exception
     */
    private void parseRange(SearchField[] inputs, int i, IData range) throws Exception {
        // A range needs at least one of from, to or since. from and to are read as raw objects
        // because validateFromAndTo accepts either a String or a Long.
        if (range == null) {
            return;
        }

        Object from = IDataUtil.get(range.getCursor(), FROM);
        Object to = IDataUtil.get(range.getCursor(), "to");
        String since = IDataUtil.getString(range.getCursor(), "since");

        if (((from == null) && (to == null) && (since == null))) {
            log.logAndThrowException(LOGKEY, new Object[] { REQUEST_BODY, "range.from / range.to / range.since" },
                    "info", "badRequest");
        }

        // validateSince returns true when since is invalid, so true here means reject.
        if (validateSince(since)) {
            log.logAndThrowException("0300.0222", new Object[] {}, "info", "badRequest");
        }

        // The SearchRange starts with the raw values; validateFromAndTo then replaces from and to
        // with millisecond values.
        SearchRange searchRange = new SearchRange(from, to, since);
        validateFromAndTo(searchRange);
        inputs[i].setRange(searchRange);
    }

    /**
     * Checks the from, to datatype combination.
     * 
     * @param isFromString
     * @param isToString
     * @param isFromNumber
     * @param isToNumber
     * @return true if combination is wrong
     */
    private boolean checkFromToDataType(boolean isFromString, boolean isToString, boolean isFromNumber,
            boolean isToNumber) {
        // Returns true unless both values are Strings or both are Longs. For from as a String and
        // to as a Long, both clauses are true, so the result is true and the pair is rejected. Any
        // other number class, such as Integer, counts as neither type.
        return ((!isFromString || !isToString) && (!isFromNumber || !isToNumber));
    }

    /**
     * Checks from, to for proper range
     * 
     * @param from
     * @param to
     * @param convertedFrom
     * @param convertedTo
     * @param isFromString
     * @param isFromNumber
     * @return true if range is wrong
     */
    private boolean checkFromToRange(Object from, Object to, Long convertedFrom, Long convertedTo, boolean isFromString,
            boolean isFromNumber) {
        // Returns true when to is before from. Longs are compared raw; Strings are compared by
        // their converted milliseconds. An equal from and to is allowed. For example, from=100 and
        // to=50 gives true.
        return ((isFromNumber && ((Long) to < (Long) from))
                || (isFromString && (convertedTo < convertedFrom)));
    }

    /**
     * convertedFrom is computed before the null check because both return paths below use it.
     */
    private void validateFromAndTo(SearchRange searchRange) throws Exception {
        Object from = searchRange.getFrom();
        Object to = searchRange.getTo();
        Object convertedFrom = TransactionUtil.convertDateToMilliSecs(from);

        // When both are null, parseRange has already ensured since is present. from then becomes
        // since converted to milliseconds, and to stays null.
        if ((from == null) && (to == null)) {
            searchRange.setFrom(TransactionUtil.convertSinceToMilliSecs(searchRange.getSince()));
            return;
        }

        Object convertedTo = TransactionUtil.convertDateToMilliSecs(to);
        boolean isFromString = (from instanceof String);
        boolean isToString = (to instanceof String);
        boolean isFromNumber = (from instanceof Long);
        boolean isToNumber = (to instanceof Long);

        // When both bounds are given, they must share a type and be in order. When only one is
        // given, it must be a String or a Long.
        if ((from != null) && (to != null)) {
            if (checkFromToDataType(isFromString, isToString, isFromNumber, isToNumber)) {
                log.logAndThrowException("0300.0223", new Object[] {}, "info", "badRequest");
                return;
            }

            if (checkFromToRange(from, to, (Long) convertedFrom, (Long) convertedTo, isFromString, isFromNumber)) {
                log.logAndThrowException("0300.0224", new Object[] {}, "info", "badRequest");
                return;
            }

        } else {

            if ((from != null) && !isFromString && !isFromNumber) {
                log.logAndThrowException("0300.0225", new Object[] { FROM }, "info",
                        "badRequest");
                return;
            }

            if ((to != null) && !isToString && !isToNumber) {
                log.logAndThrowException("0300.0225", new Object[] { "to" }, "info",
                        "badRequest");
                return;
            }
        }

        // The converted values replace the raw ones, so later users of the range see milliseconds
        // rather than the request's form.
        searchRange.setFrom(convertedFrom);
        searchRange.setTo(convertedTo);
    }

    /**
     * Returns true when since is invalid. An absent since is valid. The anchored pattern needs one
     * or more digits followed by exactly one unit from s, m, h, d or w. So "15m" passes, while
     * "m", "10" and "1x" fail.
     */
    private boolean validateSince(String since) {

        if (since == null) {
            return false;
        }

        if (since.length() < 2) {
            return true;
        }

        Pattern p = Pattern.compile("^[0-9]+[smhdw]$");
        Matcher m = p.matcher(since);

        return !m.find();
    }

    /**
     * Runs only for "_aggregations" requests, and a non-empty aggregations array is then required.
     * Each item must have a valid "type". It is serialized to JSON and read by Jackson as an
     * IAggregation, and a JsonMappingException becomes a BadRequestException carrying its message.
     * Non-null names must be unique; unnamed items skip that check. For example, two items both
     * named "a" fail on the second.
     */
    private void setAggregationObject(IDataCursor pipelineCursor, SearchContext context) throws Exception {

        if (!context.isAggregation()) {
            return;
        }

        IData[] idataArray = IDataUtil.getIDataArray(pipelineCursor, AGGREGATIONS);

        if (idataArray == null || idataArray.length == 0) {
            log.logAndThrowException("0300.0221", new Object[] {}, "info", "badRequest");
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        Set<String> names = new HashSet<>();

        for (int i = 0; i < idataArray.length; i++) {

            String aggregationType = IDataUtil.getString(idataArray[i].getCursor(), "type");

            if (!IAggregation.isValidType(aggregationType)) {
                log.logAndThrowException("0300.0243", new Object[] {}, "info", "badRequest");
            }

            IAggregation aggregation;

            try {
                String documentToJsonString = documentToJsonString(idataArray[i]);
                aggregation = mapper.readValue(documentToJsonString, IAggregation.class);

                // The aggregation is added before its name is checked, so a duplicate is already
                // in the context when the error is raised.
                context.addAggregation(aggregation);
            }

            catch (JsonMappingException e) {
                LOG_RES.logger().debugString(() -> e.getMessage());
                throw new BadRequestException(e.getMessage());
            }

            String aggregationName = aggregation.getName(); 
            if (aggregationName == null) {
            	continue;
            }
            if (names.contains(aggregationName)) {
            	log.logAndThrowException("0300.0244", new Object[] { aggregationName }, "info", "badRequest");
            }
            names.add(aggregationName);
        }

        // Size 0 means an aggregation request returns buckets only, with no matching documents.
        context.setSize(0);
        IDataUtil.remove(pipelineCursor, AGGREGATIONS);

        List<IAggregation> aggregations = context.getAggregations();
        // This guards against an empty aggregation list, and reuses the empty-input error.
        if (aggregations == null || aggregations.isEmpty()) {
            log.logAndThrowException("0300.0221", new Object[] {}, "info", "badRequest");
        }
    }

	/**
	 * Renames the keys in place: key_as_string becomes key and doc_count becomes count. Because
	 * put takes whatever remove returns, a bucket without key_as_string ends with key mapped to
	 * null.
	 */
	private void convertTimeSeriesResponse(List<Map<String, Object>> buckets) {
		for (Map<String, Object> bucket : buckets) {
			bucket.put("key", bucket.remove("key_as_string"));
			bucket.put("count", bucket.remove("doc_count"));
		}
	}
    
    /**
     * Shallow, order-preserving copy. It is needed because the grouping rows are built in one
     * shared map that is overwritten for every bucket, so each emitted row must be a snapshot.
     */
    private Map<String, Object> cloneMap(Map<String, Object> source) {
    	Map<String, Object> clonedObject = new LinkedHashMap<>();
    	source.forEach((k,v) -> clonedObject.put(k,v));
    	return clonedObject;
    }
    
    /**
     * The caller has already removed key. Once doc_count and key_as_string are also removed, an
     * empty bucket is a leaf: the row gets its count and is emitted. Otherwise the bucket's first
     * remaining entry is taken as the nested grouping: its value must be a map holding buckets,
     * and its key becomes the next column name. Any further entries are ignored.
     */
    private void updateGroupingResponse(Map<String, Object> response, Map<String, Object> bucket, List<Map<String, Object>> convertedResponse) {
    	Object docCount = bucket.remove("doc_count");
    	bucket.remove("key_as_string");
    	if (bucket.isEmpty()) {
	        response.put("count", docCount);
	        convertedResponse.add(cloneMap(response));
    	}
    	else {
        	Map.Entry<String, Object> next = bucket.entrySet().iterator().next();
        	@SuppressWarnings("unchecked")
			Map<String, Object> values = (Map<String, Object>) next.getValue();
        	@SuppressWarnings("unchecked")
        	List<Map<String, Object>> nestedBuckets = (List<Map<String, Object>>) values.get(BUCKETS);
        	convertGroupingResponse(nestedBuckets, next.getKey(), convertedResponse, response);
    	}
    }
    
	/**
	 * Flattens nested buckets depth-first into one row per leaf. For example, buckets of field a
	 * [{key:x, doc_count:3, b:{buckets:[{key:p, doc_count:2},{key:q, doc_count:1}]}}] give the
	 * rows {a:x, b:p, count:2} and {a:x, b:q, count:1}.
	 */
	private void convertGroupingResponse(List<Map<String, Object>> buckets, String fieldKey, List<Map<String, Object>> convertedResponse, Map<String, Object> eachResponse) {
		for (Map<String, Object> bucket : buckets) {
			eachResponse.put(fieldKey, bucket.remove("key"));
			updateGroupingResponse(eachResponse, bucket, convertedResponse);
		}
	}
	
	/**
	 * After flattening, parentResponse holds the last row's columns in nesting order. Once count
	 * is dropped, they join into a key such as "a,b". An aggregation whose getFields() equals that
	 * key supplies its name, if it has one. With no buckets, the original entry key is used.
	 */
	private String formAggregationKey(Map<String, Object> parentResponse, String key, List<IAggregation> aggregationList) {
		parentResponse.remove("count");
		String responseKey = parentResponse.isEmpty() ? key: String.join(",", parentResponse.keySet());
		IAggregation aggregation = aggregationList.stream().filter(x->responseKey.equals(x.getFields())).findFirst().orElse(null);
		return (aggregation != null && aggregation.getName() != null) ? aggregation.getName() : responseKey;
	}

	/**
	 * Entries whose value lacks buckets are left as they are. A value holding only buckets is
	 * treated as a time series and replaced in place by its renamed bucket list. Any other value
	 * is flattened into rows and removed through the iterator. Those rows are collected in a
	 * separate map and put back only after the loop, because adding keys to response during
	 * iteration would break the iterator.
	 */
	@SuppressWarnings("unchecked")
	private void convertAggregationResponse(Map<String, Object> response, List<IAggregation> aggregationList) {
		Map<String, Object> groupingAggregationResponses = new HashMap<>();
		
		for (Iterator<Map.Entry<String, Object>> it = response.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			Map<String, Object> values = (Map<String, Object>) entry.getValue();
			if (!values.containsKey(BUCKETS)) {
				continue;
			}
			List<Map<String, Object>> buckets = (List<Map<String, Object>>) values.get(BUCKETS);
			if (values.size() == 1) {
				convertTimeSeriesResponse(buckets);
				entry.setValue(buckets);
			}
			else {
				List<Map<String, Object>> convertedResponse = new ArrayList<>();
				Map<String, Object> parentResponse = new LinkedHashMap<>();
				convertGroupingResponse(buckets, entry.getKey(), convertedResponse, parentResponse);
				groupingAggregationResponses.put(formAggregationKey(parentResponse, entry.getKey(), aggregationList), convertedResponse);				
				it.remove();
			}
		}
		groupingAggregationResponses.forEach((k,v) -> response.put(k, v));
	}

	/*
     * (non-Javadoc)
     * 
     * @see
     * com.zallador.apigateway.is.converter.AbstractConverter#convertToIData(
     * java.lang.Object, com.wm.data.IDataCursor)
     */
    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
        // Intentionally empty
    }

    /**
     * The result map is keyed by type name, or by aggregation name in aggregation mode. Count mode
     * puts each value in the pipeline unchanged. Aggregation mode reshapes the value, which is
     * really a map despite the declared List type. Otherwise, each list is serialized to JSON with
     * nulls omitted, parsed into an IData, and put in the pipeline under the same key.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor, SearchContext searchContext)
            throws Exception {

        Map<String, List<Object>> response = (Map<String, List<Object>>) object;

        boolean count = COUNT.equalsIgnoreCase(IDataUtil.getString(pipelineCursor, RESOURCE_ID));
        boolean aggregations = "_aggregations".equalsIgnoreCase(IDataUtil.getString(pipelineCursor, RESOURCE_ID));
        // $resourceID is removed here, after convertToObject has left it in the pipeline.
        IDataUtil.remove(pipelineCursor, RESOURCE_ID);

        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        try {
            for (Map.Entry<String, List<Object>> entry : response.entrySet()) {

                // Check for count
                if (count) {
                    IDataUtil.put(pipelineCursor, entry.getKey(), entry.getValue());
                    continue;
                }

                String apiResponsePayload = "";

                if (aggregations) {
                    Map<String, Object> entryValue = (Map<String, Object>) (Object) entry.getValue();
                    convertAggregationResponse(entryValue, searchContext.getAggregations());
                    apiResponsePayload = mapper.writeValueAsString(entryValue);
                }

                else {
                    List<Object> collection = entry.getValue();
                    // Enum.valueOf throws IllegalArgumentException when an upper-cased key is not
                    // a TYPES constant. The first processor whose assetType matches is used.
                    SearchFactory.TYPES types = SearchFactory.TYPES.valueOf(entry.getKey().toUpperCase(Locale.getDefault()));

                    Optional<IResponseProcessor> processor = getResponseProcessors().stream()
                            .filter(x -> x.assetType() == types).findFirst();
                    IResponseProcessor assetResponseProcessor = processor.orElse(null);

                    // The format is decided from the first element alone. An empty list goes
                    // through Jackson and becomes "[]".
                    boolean convertToJson = true;
                    if (!collection.isEmpty()) {
                        convertToJson = !(collection.get(0) instanceof String);
                    }

                    // For non-IS types, String elements are taken as ready-made JSON text and
                    // joined by hand. For example, ["{\"a\":1}","{\"b\":2}"] becomes
                    // [{"a":1},{"b":2}]. A processor's result is cast to String.
                    if (!convertToJson && !types.isISType()) {
                        apiResponsePayload = "[";
                        if (assetResponseProcessor != null) {
                            apiResponsePayload += collection.stream()
                                    .map(x -> (String) assetResponseProcessor.processAsset(x))
                                    .collect(Collectors.joining(","));
                        }

                        else
                            apiResponsePayload += collection.stream().map(Object::toString)
                                    .collect(Collectors.joining(","));
                        apiResponsePayload += "]";
                    }

                    else {
                        // Processed objects replace the raw ones before Jackson serializes the
                        // list.
                        if (assetResponseProcessor != null)
                            collection = collection.stream().map(x -> assetResponseProcessor.processAsset(x))
                                    .collect(Collectors.toList());
                        apiResponsePayload = mapper.writeValueAsString(collection);
                    }
                }

                IData apiResponseOutput = jsonStringToDocument(apiResponsePayload);
                IDataUtil.put(pipelineCursor, entry.getKey(), apiResponseOutput);
            }
        }

        catch (JsonGenerationException | JsonMappingException e) {
            // The error is logged with its message and then rethrown, so the caller still sees the
            // failure.
            log.getLogger().error("0001.0002", new Object[] { e.getMessage() }, e.getCause());
            throw e;
        }
    }

    /**
     * Reports whether any of types, scope, condition or responseFields is present and non-empty.
     * Sort, paging or aggregations alone give false, and nothing is removed from the pipeline.
     */
    public boolean isSearchBodyAvailable(IDataCursor pipelineCursor) {
        String[] types = IDataUtil.getStringArray(pipelineCursor, TYPES);
        if (CollectionUtils.neitherNullNorEmpty(types)) {
            return true;
        }

        IData[] scope = IDataUtil.getIDataArray(pipelineCursor, SCOPE);
        if (CollectionUtils.neitherNullNorEmpty(scope)) {
            return true;
        }

        String condition = IDataUtil.getString(pipelineCursor, CONDITION);
        if (CollectionUtils.neitherNullNorEmpty(condition)) {
            return true;
        }

        String[] fields = IDataUtil.getStringArray(pipelineCursor, RESPONSE_FIELDS);
        if (CollectionUtils.neitherNullNorEmpty(fields)) {
            return true;
        }

        return false;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zallador.apigateway.is.converter.AbstractConverter#convertToIDataArray(java.
     * lang.Object[], com.wm.data.IDataCursor)
     */
    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // Intentionally empty
    }

	/**
	 * convertToObject reads the factory through this getter to check each type name.
	 */
	public SearchFactory getSearchFactory() {
		return searchFactory;
	}

	public void setSearchFactory(SearchFactory searchFactory) {
		this.searchFactory = searchFactory;
	}
}
