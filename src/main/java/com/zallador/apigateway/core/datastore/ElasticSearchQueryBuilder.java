package com.zallador.apigateway.core.datastore;

import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.utils.BaseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RegexpQueryBuilder;

public class ElasticSearchQueryBuilder {
	/** Method creats the "Filter Query" which compose ES query.
	 * @param topLevelQuery is of BoolQuery type.
	 * @return QueryBuilder i.e. ES Query.
	 */
	public static <R> QueryBuilder getQuery(GatewayQuery.BaseQuery<R> topLevelQuery) {
		// The top-level query is always wrapped in a bool query, even when it is a single leaf
		// condition.
		QueryBuilder qb;
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		buildChildQuery(query, topLevelQuery);
		qb = query;
		return qb;
	}

	/** Private method to construct single ES Query.
	 * @param query
	 * @param childQuery
	 */
	private static void buildChildQuery(BoolQueryBuilder query, GatewayQuery.BaseQuery<?> childQuery) {		
		// Exactly one branch applies per query type. An unlisted type adds no clause to the bool
		// query.
		if(GatewayQuery.QueryType.RANGE == childQuery.getQueryType()) {
			query.filter(getRangeQuery((GatewayQuery.RangeQuery) childQuery));
		}
		else if(GatewayQuery.QueryType.NOT_EXISTS == childQuery.getQueryType()) {
			query.mustNot(new CustomExistsQueryBuilder(childQuery.getKey()));
		}
		else if(GatewayQuery.QueryType.EQUALS == childQuery.getQueryType()) {
			query.must(getKeyValueQuery((GatewayQuery.KeyValueQuery) childQuery));
		}
		else if(GatewayQuery.QueryType.NOT_EQUALS == childQuery.getQueryType()) {
			query.mustNot(getKeyValueQuery((GatewayQuery.KeyValueQuery) childQuery));
		}
		//This query has been added to fetch All the records.
		else if(GatewayQuery.QueryType.MATCH_ALL == childQuery.getQueryType()) {
			query.must(QueryBuilders.matchAllQuery());
		} else if (GatewayQuery.QueryType.AND == childQuery.getQueryType()) {
			// Each AND child arrives wrapped in its own bool query, so the child's must_not or
			// should clauses stay scoped to that child.
			for (QueryBuilder cQuery : getBooleanChildQueries((GatewayQuery.BooleanQuery) childQuery)) {
				query.must(cQuery);
			}
		} else if (GatewayQuery.QueryType.OR == childQuery.getQueryType()) {
			// Only should clauses are added here, one per OR child.
			for (QueryBuilder cQuery : getBooleanChildQueries((GatewayQuery.BooleanQuery) childQuery)) {
				query.should(cQuery);
			}
		} else if (GatewayQuery.QueryType.IDS == childQuery.getQueryType()) {
			query.must(getIdsQuery((GatewayQuery.IdsQuery) childQuery));
		} else if (GatewayQuery.QueryType.REGEX == childQuery.getQueryType()) {
			// The must-not flag decides between must_not and must for the same regexp query.
			if (((GatewayQuery.RegexQuery)childQuery).getMustNotCondition()) {
				query.mustNot(getRegexQuery((GatewayQuery.RegexQuery) childQuery));
			} else {
				query.must(getRegexQuery((GatewayQuery.RegexQuery) childQuery));
			}
		} else if (GatewayQuery.QueryType.TERMS == childQuery.getQueryType()) {
			query.must(getTermsQuery((GatewayQuery.TermsQuery) childQuery));
		} else if (GatewayQuery.QueryType.NOT_TERMS == childQuery.getQueryType()) {
			query.mustNot(getTermsQuery((GatewayQuery.TermsQuery) childQuery));
		}
	}

	private static QueryBuilder getTermsQuery(GatewayQuery.TermsQuery termsQuery) {
		return QueryBuilders.termsQuery(termsQuery.getKey(), termsQuery.getTerms());
	}

	/** Methods generate ID queries i.e. used for collecting documents
	 * with the given IDs.
	 * 
	 * @param IdsQuery
	 * @return
	 */
	private static QueryBuilder getIdsQuery(GatewayQuery.IdsQuery idsQuery) {
		IdsQueryBuilder idsQueryBuilder = QueryBuilders.idsQuery();
		idsQuery.getIds().stream().
		forEach(id -> idsQueryBuilder.addIds( (String) id ));
		return idsQueryBuilder;
	}

	/** Collects the List of queries which are inner clauses,
	 * and forms must,must_not or should otherwise known as
	 * AND , NOT and OR in elasticsearch.
	 * @param BooleanQuery
	 * @return <List> QueryBuilder
	 */
	private static List<QueryBuilder> getBooleanChildQueries(GatewayQuery.BooleanQuery query) {
		List<QueryBuilder> childBuilders = new ArrayList<>();
		for (Object qObj : query.getChildQueries()) {
			@SuppressWarnings("unchecked")
			GatewayQuery.BaseQuery<Object> baseQuery = (GatewayQuery.BaseQuery<Object>) qObj;
			// A fresh bool query per child keeps the child's clause kinds apart from the parent's;
			// adding to the parent directly would merge them.
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
			buildChildQuery(boolQueryBuilder, baseQuery);
			childBuilders.add(boolQueryBuilder);
		}

		return childBuilders;
	}

	/** Method generates range queries.
	 * 
	 * @param RangeQuery object.
	 * @return QueryBuilder i.e. range query.
	 */
	private static QueryBuilder getRangeQuery(GatewayQuery.RangeQuery query) {
		return QueryBuilders.rangeQuery(query.getKey()).from(query.getFrom()).to(query.getTo());
	}

	/** Method generates match queries.
	 * @param KeyValueQuery ojbect.
	 * @return QueryBuilder object i.e. match query in ES. 
	 */
	private static QueryBuilder getKeyValueQuery(GatewayQuery.KeyValueQuery keyValueQuery) {
		return QueryBuilders.matchQuery(keyValueQuery.getKey(), keyValueQuery.getValue());
	}

	/**
	 * Fields in this set are matched by an exact terms query instead of a regexp.
	 */
	private static final Set<String> RESERVED_FIELD_NAMES = new HashSet<>();
	/**
	 * Fields in this set, or regex queries marked as keyword, keep the pattern's case; all others
	 * get a lowercased pattern.
	 */
	private static final Set<String> CASE_SENSITIVE_FIELD_NAMES = new HashSet<>();
	
	static {
		RESERVED_FIELD_NAMES.add("_field_names");
		
		CASE_SENSITIVE_FIELD_NAMES.add("objectType");
		CASE_SENSITIVE_FIELD_NAMES.add("action");
		CASE_SENSITIVE_FIELD_NAMES.add("object");
		CASE_SENSITIVE_FIELD_NAMES.add("message");
		CASE_SENSITIVE_FIELD_NAMES.add("clientIPAddress");
		CASE_SENSITIVE_FIELD_NAMES.add("sourceMachine");
		CASE_SENSITIVE_FIELD_NAMES.add("status");
		CASE_SENSITIVE_FIELD_NAMES.add("user");
		CASE_SENSITIVE_FIELD_NAMES.add("loginId.keyword");
	}	
	
	/** Method generates regex queries.
	 * @param RegexQuery object.
	 * @return QueryBuilder object i.e. regexp query in ES, or terms query for reserved fields. 
	 */
	private static QueryBuilder getRegexQuery(GatewayQuery.RegexQuery regexQuery) {
		Object value = regexQuery.getValue();
		
		if (RESERVED_FIELD_NAMES.contains(regexQuery.getKey())) {
			return QueryBuilders.termsQuery(regexQuery.getKey(), new Object[]{regexQuery.getValue()});
		}
		
		QueryBuilder result;
		if (value instanceof String) {
			// For example, "Foo.*" stays "Foo.*" on "status" but becomes "foo.*" on an unlisted
			// field.
			if (CASE_SENSITIVE_FIELD_NAMES.contains(regexQuery.getKey()) || regexQuery.isKeyword()) {
				result = QueryBuilders.regexpQuery(regexQuery.getKey(), value.toString());
			} else {
				result = QueryBuilders.regexpQuery(regexQuery.getKey(), value.toString().toLowerCase());
			}
		}
		else if (value instanceof String[]) {
			// The array is turned into a single alternation pattern. For example,
			// {"a","b"} becomes "a|b".
			result = QueryBuilders.regexpQuery(regexQuery.getKey(), String.join("|", (String[])value));
		} else {
			result = QueryBuilders.regexpQuery(regexQuery.getKey(), value.toString());
		}	
		// Read on every call. A missing or non-numeric property makes Integer.parseInt throw
		// NumberFormatException.
		int maxRegexLengthInSearchQuery = Integer.parseInt((String)BaseUtils.getConfigurationPropertyValue("extended", "maxRegexLengthInSearchQuery"));
		// Every path that reaches here built a RegexpQueryBuilder, so this cast cannot fail.
		return ((RegexpQueryBuilder) result).maxDeterminizedStates(maxRegexLengthInSearchQuery);	
	}
		
	/**
	 * Writes only the field name under "exists", leaving out the boost and query name that the
	 * parent would write.
	 */
	private static class CustomExistsQueryBuilder extends ExistsQueryBuilder {
		private String fieldName;
		public CustomExistsQueryBuilder(String fieldName) {
			super(fieldName);
			this.fieldName = fieldName;
		}

		public CustomExistsQueryBuilder(StreamInput in) throws IOException {
			super(in);
		}

		@Override
		protected void doXContent(XContentBuilder builder, ToXContent.Params params)
				throws IOException {
			builder.startObject("exists");
			builder.field(FIELD_FIELD.getPreferredName(), this.fieldName);
			builder.endObject();
		}
	}
	
}
