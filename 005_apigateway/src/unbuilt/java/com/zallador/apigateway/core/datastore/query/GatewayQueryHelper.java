/*
 * Builds repository queries from a RegexQueryFilter's key/value map and either runs them through
 * an IGatewayRepository or returns them as RootQuery objects. getBooleanQueryBuilder is the shared
 * core: it puts one child per map entry under an AND or OR node, and the finder, count and
 * query-returning methods wrap its result in a RootQuery with included fields, paging and sort.
 * Several methods fall back to a match-all query when the filter is null, and some add a
 * not-exists child for extra keys or restrict results to a list of ids. Every method is static and
 * the class keeps no state.
 */
package com.zallador.apigateway.core.datastore.query;

import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.RegexQueryFilter.Operator;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery.ANDQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.BaseQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.BooleanQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.BooleanQuery.BooleanQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.EqualsQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.GatewaySortOrder;
import com.zallador.apigateway.persistence.query.GatewayQuery.IRange;
import com.zallador.apigateway.persistence.query.GatewayQuery.IdsQuery.IdsQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.KeyValueQuery.KeyValueQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.MatchAllQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.NotExistsQuery.NotExistsQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.ORQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RangeQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RangeQuery.RangeQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.RegexQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery.RootQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.SortBy;
import com.zallador.apigateway.persistence.query.GatewayQuery.TermsQuery.TermsQueryBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Holds no fields, so each helper is independent and its result depends only on its arguments.
 */
public class GatewayQueryHelper {

    /**
     * A null filter yields a match-all query, and keys is then ignored. Otherwise the filter's
     * boolean query gets a not-exists child for keys, and the whole query is run with the given
     * fields, offset, page size and sort.
     */
    public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo, String[] fields,
                                               RegexQueryFilter queryFilter, List<String> keys,
                                               int from, int size, String sortField, GatewaySortOrder sortOrder) {

        BaseQuery<T> query;

        if (queryFilter == null) {
            query = new MatchAllQuery.MatchAllQueryBuilder<T>().build();
        } else {
            BooleanQueryBuilder<BooleanQuery<T>, T> queryBuilder = getBooleanQueryBuilder(queryFilter);
            // keys must be non-null here because addNotExistsQuery calls isEmpty on it, though an
            // empty list is accepted.
            queryBuilder = addNotExistsQuery(keys, queryBuilder);
            query = queryBuilder.build();
        }
        return repo
                .findRecords(new RootQueryBuilder<T>()
                        .withQuery(query)
                        .withIncludedFields(fields)
                        .withFrom(from)
                        .withSize(size)
                        .withSortBy(new SortBy(sortField, sortOrder)).build());

    }

    /**
     * Same as the finder above, but its query is wrapped in an outer AND with an ids query. For
     * example, an OR filter with two entries and assetIds [a, b] becomes AND(OR(regex1, regex2),
     * ids[a, b]).
     */
    public static <T> List<T> findBasedOnRegex(
            IGatewayRepository<T> repo, String[] fields,
            RegexQueryFilter queryFilter, List<String> keys, int from,
            int size, String sortField, GatewaySortOrder sortOrder,
            List<String> assetIds) {

        BooleanQueryBuilder<BooleanQuery<T>, T> andQueryBuilder = new BooleanQueryBuilder<BooleanQuery<T>, T>(
                new ANDQuery<T>());

        if (queryFilter == null) {
            andQueryBuilder.withChild(new MatchAllQuery.MatchAllQueryBuilder<T>().build());
        } else {
            BooleanQueryBuilder<BooleanQuery<T>, T> queryBuilder = getBooleanQueryBuilder(queryFilter);
            queryBuilder = addNotExistsQuery(keys, queryBuilder);
            andQueryBuilder.withChild(queryBuilder.build());
        }

        // Added in both branches, so even a null filter only matches records whose ids are in
        // assetIds.
        andQueryBuilder.withChild(new IdsQueryBuilder<T>().withIds(assetIds).build());
        BaseQuery<T> query = andQueryBuilder.build();
        return repo.findRecords(new RootQueryBuilder<T>().withQuery(query)
                .withIncludedFields(fields).withFrom(from).withSize(size)
                .withSortBy(new SortBy(sortField, sortOrder)).build());
    }

    /**
     * Collects every key into one not-exists child rather than one child per key. An empty list
     * leaves the builder without that child, and a null list throws NullPointerException at
     * isEmpty.
     */
    public static <T> BooleanQueryBuilder<BooleanQuery<T>, T> addNotExistsQuery(List<String> queryKeys,
                                                                                BooleanQueryBuilder<BooleanQuery<T>, T> queryBuilder) {
        if (!queryKeys.isEmpty()) {
            NotExistsQueryBuilder<T> voidNotExistsQueryBuilder = new NotExistsQueryBuilder<T>();
            for (String key : queryKeys) {
                voidNotExistsQueryBuilder = voidNotExistsQueryBuilder.withKey(key);
            }
            queryBuilder = queryBuilder.withChild(voidNotExistsQueryBuilder.build());
        }
        return queryBuilder;
    }

    /**
     * Builds the same query as the first finder without the keys step and returns it unexecuted,
     * so the caller decides which repository runs it.
     */
    public static <T> RootQuery<T> getQueryBasedOnRegex(String[] fields, RegexQueryFilter queryFilter,
                                                        int from, int size, String sortField, GatewaySortOrder sortOrder) {

        BaseQuery<T> query;
        if (queryFilter == null) {
            query = new MatchAllQuery.MatchAllQueryBuilder<T>().build();
        } else {
            query = getBooleanQueryBuilder(queryFilter).build();
        }
        return new RootQueryBuilder<T>()
                .withQuery(query)
                .withIncludedFields(fields)
                .withFrom(from)
                .withSize(size)
                .withSortBy(new SortBy(sortField, sortOrder)).build();

    }

    /**
     * Match-all query limited to the given fields and page; no sort is set.
     */
    public static <T> RootQuery<T> getQueryForSpecificFields(String[] fields, int from, int size) {
        return new RootQueryBuilder<T>().withQuery(new MatchAllQuery.MatchAllQueryBuilder<T>()
                .build()).withFrom(from).withSize(size).withIncludedFields(fields).build();
    }

    /**
     * Runs a single regex match of value against key, with no offset, page size or sort given, so
     * the repository's defaults apply.
     */
    public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo,
                                               String[] fields, String key, String value) {
        return repo.findRecords(new RootQueryBuilder<T>()
                .withQuery(new KeyValueQueryBuilder<T>(new RegexQuery<T>())
                        .withValue(value).withKey(key).build())
                .withIncludedFields(fields).build());

    }

    /**
     * Builds the same query as the single-key finder above but returns it instead of running it.
     */
    public static <T> RootQuery<T> getRootQuery(String[] fields, String key, String value) {
        return new RootQueryBuilder<T>()
                .withQuery(new KeyValueQueryBuilder<T>(new RegexQuery<T>())
                        .withValue(value).withKey(key).build())
                .withIncludedFields(fields).build();

    }

    /**
     * Like getQueryBasedOnRegex but without a sort order.
     */
    public static <T> RootQuery<T> getRootQueryForFindBasedOnRegex(String[] fields,
                                                                   RegexQueryFilter queryFilter, int from, int size) {

        BaseQuery<T> query;
        if (queryFilter == null) {
            query = new MatchAllQuery.MatchAllQueryBuilder<T>().build();
        } else {
            query = getBooleanQueryBuilder(queryFilter).build();
        }
        return new RootQueryBuilder<T>().withQuery(query)
                .withIncludedFields(fields).withFrom(from).withSize(size).build();

    }

    /**
     * Chains every entry's key and terms onto one terms builder.
     */
    private static <T> TermsQueryBuilder<T> getTermQueryBuilder(RegexQueryFilter queryFilter) {

        TermsQueryBuilder<T> queryBuilder = new TermsQueryBuilder<T>();
        for (Map.Entry<String, Object> entry : queryFilter.getKeyValuePair().entrySet()) {
            // Each value is cast to a raw Collection, so a non-collection value in the filter map
            // throws ClassCastException here.
            queryBuilder.withKey(entry.getKey()).withTerms((Collection) entry.getValue());
        }
        return queryBuilder;
    }

    /**
     * Only Operator.AND gives an AND node. Any other operator, including null, falls into the else
     * branch and gives OR. The filter itself must be non-null.
     */
    public static <T> BooleanQueryBuilder<BooleanQuery<T>, T> getBooleanQueryBuilder(
            RegexQueryFilter queryFilter) {
        BooleanQueryBuilder<BooleanQuery<T>, T> queryBuilder = null;

        if (queryFilter.getOperator() == Operator.AND) {
            queryBuilder = new BooleanQueryBuilder<BooleanQuery<T>, T>(new ANDQuery<T>());
        } else {
            queryBuilder = new BooleanQueryBuilder<BooleanQuery<T>, T>(new ORQuery<T>());
        }

        for (Map.Entry<String, Object> entry : queryFilter.getKeyValuePair().entrySet()) {
            Object value = entry.getValue();
            // IRange values become range queries bounded by getFrom and getTo. Every other value,
            // null included, is passed unchanged as a regex value. An empty map leaves the boolean
            // node with no children.
            if (value instanceof IRange) {
                IRange searchRange = (IRange) value;
                RangeQuery<T> rangeQuery = new RangeQueryBuilder<T>().withKey(entry.getKey())
                        .withFrom(searchRange.getFrom()).withTo(searchRange.getTo()).build();
                queryBuilder.withChild(rangeQuery);
            } else {
                queryBuilder.withChild(new KeyValueQueryBuilder<T>(new RegexQuery<T>()).withValue(value)
                        .withKey(entry.getKey()).build());
            }

        }

        return queryBuilder;
    }

    /**
     * regexs must be non-null, since it goes straight to getBooleanQueryBuilder. Unlike the List
     * variant, the ids are applied through withPostFilter with the repository's type name rather
     * than as an AND child of the query.
     */
    public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo, String[] fields,
                                               RegexQueryFilter regexs, Set<String> ids, int from, int size,
                                               String sortField, GatewaySortOrder sortOrder) {

        BooleanQueryBuilder<BooleanQuery<T>, T> regExBuilder = getBooleanQueryBuilder(regexs);
        return repo.findRecords(new
                RootQueryBuilder<T>()
                .withQuery(regExBuilder.build())
                .withPostFilter(new IdsQueryBuilder<T>().withIds(ids).withType(repo.getTypeName()).build())
                .withSize(size).withFrom(from)
                .withIncludedFields(fields)
                .withSortBy(new SortBy(sortField, sortOrder)).build());
    }

    /**
     * Runs the terms query with no fields, paging or sort, so every filter value must be a
     * Collection.
     */
    public static <T> List<T> findBasedOnTerm(IGatewayRepository<T> repo, RegexQueryFilter queryFilter) {

        TermsQueryBuilder<T> termQueryBuilder = getTermQueryBuilder(queryFilter);
        return repo.findRecords(new
                RootQueryBuilder<T>().withQuery(termQueryBuilder.build()).build());
    }

    /**
     * The simplest regex finder: no field list, paging or sort, and the filter must be non-null.
     */
    public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo, RegexQueryFilter regex) {
        BooleanQueryBuilder<BooleanQuery<T>, T> regExBuilder = getBooleanQueryBuilder(regex);
        return repo.findRecords(new
                RootQueryBuilder<T>().withQuery(regExBuilder.build()).build());

    }

    /**
     * Passes every argument unchanged to the transaction repository, which does all of the
     * filtering, date-range handling and aggregation.
     */
    public static List<TransactionResponse> getCountBasedonFiltersAndRange(
            IGatewayRepository<TransactionResponse> transactionRepository,
            Map<String, String> filterKeyValuePairs, String creationdate, String fromDate,
            String toDate, int from, int size, List<String> aggregationHerarchy) {

        return transactionRepository.getCountBasedonFiltersAndRange(filterKeyValuePairs,
                creationdate, fromDate, toDate, from, size, aggregationHerarchy);
    }


    /**
     * Same query shape as the first finder, counted instead of fetched. Integer only fills the
     * query type parameter, since the repository is used as a raw type.
     */
    public static int count(IGatewayRepository repository, RegexQueryFilter regexs, List<String> keys) {
        BaseQuery<Integer> query;
        if (regexs == null) {
            query = new MatchAllQuery.MatchAllQueryBuilder<Integer>().build();
        } else {
            BooleanQueryBuilder<BooleanQuery<Integer>, Integer> booleanQueryBuilder = getBooleanQueryBuilder(regexs);
            booleanQueryBuilder = addNotExistsQuery(keys, booleanQueryBuilder);
            query = booleanQueryBuilder.build();
        }
        return repository.count(new RootQueryBuilder<Integer>().withQuery(query).build());
    }

    /**
     * Count counterpart of the assetIds finder: the filter or match-all is ANDed with an ids query
     * over applicationIds.
     */
    public static int count(IGatewayRepository repository, RegexQueryFilter regexs, List<String> keys, List<String> applicationIds) {
        BooleanQueryBuilder<BooleanQuery<Integer>, Integer> andQueryBuilder = new BooleanQueryBuilder<>(
                new ANDQuery<Integer>());

        if (regexs == null) {
            andQueryBuilder.withChild(new MatchAllQuery.MatchAllQueryBuilder<Integer>().build());
        } else {
            BooleanQueryBuilder<BooleanQuery<Integer>, Integer> queryBuilder = getBooleanQueryBuilder(regexs);
            queryBuilder = addNotExistsQuery(keys, queryBuilder);
            andQueryBuilder.withChild(queryBuilder.build());
        }

        andQueryBuilder.withChild(new IdsQueryBuilder<Integer>().withIds(applicationIds).build());
        BaseQuery<Integer> query = andQueryBuilder.build();
        return repository.count(new RootQueryBuilder<Integer>().withQuery(query).build());
    }

    /**
     * Match-all with no fields, paging or sort; buildKeyValueQuery also returns this for an empty
     * map.
     */
    public static <T> RootQuery<T> buildGetAllQuery() {
        return new RootQueryBuilder<T>()
                .withQuery(new MatchAllQuery.MatchAllQueryBuilder<T>().build())
                .build();
    }

    /**
     * Match-all like buildGetAllQuery, but sorted by the given SortBy.
     */
    public static <T> RootQuery<T> buildGetAllQuery(SortBy sortBy) {
        return new RootQueryBuilder<T>()
                .withQuery(new MatchAllQuery.MatchAllQueryBuilder<T>().build())
                .withSortBy(sortBy)
                .build();
    }


    /**
     * Matches only the listed ids, without paging, so the repository decides how many are
     * returned.
     */
    public static <T> RootQuery<T> buildGetQueryByIds(List<String> ids) {
        return new RootQueryBuilder<T>()
                .withQuery(new IdsQueryBuilder<T>().withIds(ids).build())
                .build();
    }

    /**
     * A null or empty map returns the match-all query. Otherwise each entry becomes an exact
     * equals match joined by AND; for example {status: OK, region: eu} becomes AND(status equals
     * OK, region equals eu).
     */
    public static <T> RootQuery<T> buildKeyValueQuery(Map<String, String> query) {

        if (query == null || query.isEmpty()) {
            return buildGetAllQuery();
        }

        BooleanQueryBuilder<ANDQuery<T>, T> queryBuilder = new BooleanQueryBuilder<>(
                new ANDQuery<T>());

        for (Entry<String, String> entry : query.entrySet()) {
            // Uses EqualsQuery rather than RegexQuery, so values are compared exactly and not as
            // patterns.
            queryBuilder.withChild(new KeyValueQueryBuilder<T>(new EqualsQuery<T>())
                    .withValue(entry.getValue()).withKey(entry.getKey()).build());
        }

        return new RootQueryBuilder<T>().withQuery(queryBuilder.build()).build();
    }
}
