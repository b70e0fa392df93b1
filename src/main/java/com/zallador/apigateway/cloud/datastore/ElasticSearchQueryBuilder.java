/*
 * Translates a tree of GatewayQuery objects into an Elasticsearch bool query. getQuery wraps the
 * top-level query in an empty bool query, and buildChildQuery adds each node as a filter, must,
 * mustNot or should clause according to its query type. AND and OR nodes recurse, and each of
 * their children is first wrapped in its own bool query. Regex queries on reserved field names
 * become terms queries, and "not exists" uses a subclass of the exists query that writes its own
 * JSON body.
 */
package com.zallador.apigateway.cloud.datastore;

import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class ElasticSearchQueryBuilder {

    public static <R> QueryBuilder getQuery(final GatewayQuery.BaseQuery<R> topLevelQuery) {

        BoolQueryBuilder query = QueryBuilders.boolQuery();
        buildChildQuery(query, topLevelQuery);
        return query;

    }

    /**
     * A query type that matches no branch adds no clause; at the top level that leaves an empty
     * bool query, which Elasticsearch treats as matching every document.
     */
    private static void buildChildQuery(final BoolQueryBuilder query, final GatewayQuery.BaseQuery<?> childQuery) {
        if (GatewayQuery.QueryType.RANGE == childQuery.getQueryType()) {
            // Range clauses go into filter context, so they narrow the results without affecting
            // scores.
            query.filter(getRangeQuery((GatewayQuery.RangeQuery) childQuery));
        } else if (GatewayQuery.QueryType.NOT_EXISTS == childQuery.getQueryType()) {
            query.mustNot(new CustomExistsQueryBuilder(childQuery.getKey()));
        } else if (GatewayQuery.QueryType.EQUALS == childQuery.getQueryType()) {
            query.must(getKeyValueQuery((GatewayQuery.KeyValueQuery) childQuery));
        } else if (GatewayQuery.QueryType.NOT_EQUALS == childQuery.getQueryType()) {
            query.mustNot(getKeyValueQuery((GatewayQuery.KeyValueQuery) childQuery));
        } else if (GatewayQuery.QueryType.MATCH_ALL == childQuery.getQueryType()) {
            query.must(QueryBuilders.matchAllQuery());
        } else if (GatewayQuery.QueryType.AND == childQuery.getQueryType()) {
            for (QueryBuilder cQuery : getBooleanChildQueries((GatewayQuery.BooleanQuery) childQuery)) {
                query.must(cQuery);
            }
        } else if (GatewayQuery.QueryType.OR == childQuery.getQueryType()) {
            // Every OR node reaches this point with its own fresh bool query that holds only these
            // should clauses, so Elasticsearch requires at least one of them to match.
            for (QueryBuilder cQuery : getBooleanChildQueries((GatewayQuery.BooleanQuery) childQuery)) {
                query.should(cQuery);
            }
        } else if (GatewayQuery.QueryType.IDS == childQuery.getQueryType()) {
            query.must(getIdsQuery((GatewayQuery.IdsQuery) childQuery));
        } else if (GatewayQuery.QueryType.REGEX == childQuery.getQueryType()) {
            // The must-not flag on the regex query decides whether matching documents are kept or
            // excluded.
            if (((GatewayQuery.RegexQuery) childQuery).getMustNotCondition()) {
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

    private static QueryBuilder getTermsQuery(final GatewayQuery.TermsQuery termsQuery) {
        return QueryBuilders.termsQuery(termsQuery.getKey(), termsQuery.getTerms());

    }

    private static QueryBuilder getIdsQuery(final GatewayQuery.IdsQuery idsQuery) {
        IdsQueryBuilder idsQueryBuilder = QueryBuilders.idsQuery();
        // Each id is cast to String, so an id of any other type throws a ClassCastException.
        idsQuery.getIds().stream().forEach(id -> idsQueryBuilder.addIds((String) id));
        return idsQueryBuilder;
    }

    /**
     * Wrapping each child in its own bool query keeps a nested OR's should clauses apart from its
     * parent's must clauses. For example, AND(a, OR(b, c)) becomes must[bool{a}, bool{should[b,
     * c]}].
     */
    private static List<QueryBuilder> getBooleanChildQueries(final GatewayQuery.BooleanQuery query) {
        List<QueryBuilder> childBuilders = new ArrayList<>();
        for (Object qObj : query.getChildQueries()) {
            GatewayQuery.BaseQuery baseQuery = (GatewayQuery.BaseQuery) qObj;
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            buildChildQuery(boolQueryBuilder, baseQuery);
            childBuilders.add(boolQueryBuilder);
        }
        return childBuilders;
    }

    private static QueryBuilder getRangeQuery(final GatewayQuery.RangeQuery query) {
        return QueryBuilders.rangeQuery(query.getKey()).from(query.getFrom()).to(query.getTo());
    }

    private static QueryBuilder getKeyValueQuery(final GatewayQuery.KeyValueQuery keyValueQuery) {
        return QueryBuilders.matchQuery(keyValueQuery.getKey(), keyValueQuery.getValue());
    }

    /**
     * These field names are matched with a terms query instead of a regexp query.
     */
    private static final Set<String> RESERVED_FIELD_NAMES = new HashSet<>();
    static {
        RESERVED_FIELD_NAMES.add("_field_names");
    }

    private static QueryBuilder getRegexQuery(final GatewayQuery.RegexQuery regexQuery) {
        Object value = regexQuery.getValue();
        // For reserved names, the value is passed through unchanged and is not lowercased.
        if (RESERVED_FIELD_NAMES.contains(regexQuery.getKey())) {
            return QueryBuilders.termsQuery(regexQuery.getKey(), regexQuery.getValue());
        }
        if (value instanceof String) {
            // Only a single string pattern is lowercased; for example, "Foo.*" becomes "foo.*",
            // while array patterns and other values keep their case.
            return QueryBuilders.regexpQuery(regexQuery.getKey(), value.toString().toLowerCase());
        } else if (value instanceof String[]) {
            // Arrays are sent as one alternation of their patterns, e.g. {"a","b"} becomes "a|b".
            return QueryBuilders.regexpQuery(regexQuery.getKey(), String.join("|", (String[]) value));
        } else {
            // Any other value uses its toString text as the pattern.
            return QueryBuilders.regexpQuery(regexQuery.getKey(), value.toString());
        }

    }

    /**
     * An exists query whose JSON body holds only the field name under "exists". It keeps its own
     * copy of the name because doXContent reads that copy rather than the base class's field.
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
        protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            // Only the field is written, so the boost and query-name attributes of the base class
            // do not appear in the output.
            builder.startObject("exists");
            builder.field(FIELD_FIELD.getPreferredName(), fieldName);
            builder.endObject();
        }
    }

}
