/*
 * Static helpers that turn search filters into RootQuery objects and either return them or run
 * them on an IGatewayRepository. Most paths start in getBooleanQueryBuilder, which makes an AND or
 * OR query with one regex or range child per filter entry. addNotExistsQuery can then add a
 * not-exists child, and asset-id variants put the result and an ids query under an outer AND. The
 * finished query is wrapped with included fields, paging and sorting. A null filter becomes a
 * match-all query, and the class keeps no state between calls.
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
import com.zallador.apigateway.persistence.query.GatewayQuery.IdsQuery.IdsQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.KeyValueQuery.KeyValueQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.IRange;
import com.zallador.apigateway.persistence.query.GatewayQuery.MatchAllQuery.MatchAllQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.RangeQuery.RangeQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.NotExistsQuery.NotExistsQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.ORQuery;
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
 * Helper methods for building and running gateway repository queries.
 */
public class GatewayQueryHelper {

	/**
	 * With a null filter, keys are ignored and every record qualifies. Otherwise keys must be
	 * non-null, because addNotExistsQuery calls isEmpty on it. The not-exists child joins the
	 * filter's own AND or OR, so under OR it is one more alternative, not an extra condition.
	 */
	public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo, String[] fields,
			RegexQueryFilter queryFilter, List<String> keys, int from, int size, String sortField,
			GatewaySortOrder sortOrder) {

		BaseQuery<T> query;
		if(queryFilter == null) {
			
			query = new MatchAllQueryBuilder().build();
			
		} else {
			BooleanQueryBuilder<BooleanQuery<T>, T> queryBuilder = getBooleanQueryBuilder(queryFilter);
			queryBuilder = addNotExistsQuery(keys, queryBuilder);

			query = queryBuilder.build();
		}

		return repo.findRecords(new RootQueryBuilder().withQuery(query)
				.withIncludedFields(fields)
				.withFrom(from)
				.withSize(size)
				.withSortBy(new SortBy(sortField, sortOrder))
				.build());
	}

	/**
	 * The filter, or match-all, sits under an outer AND together with the ids query. As a result,
	 * only records whose ids are in assetIds can match, whatever the filter's operator.
	 */
	public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo, String[] fields, RegexQueryFilter queryFilter, List<String> keys, int from, int size, String sortField, GatewaySortOrder sortOrder, List<String> assetIds) {
		BooleanQueryBuilder<BooleanQuery<T>, T> andQueryBuilder = new BooleanQueryBuilder<BooleanQuery<T>, T>(new ANDQuery());
		if(queryFilter == null) {
			
			andQueryBuilder.withChild(new MatchAllQueryBuilder().build());
			
		} else {
			BooleanQueryBuilder<BooleanQuery<T>, T> queryBuilder = getBooleanQueryBuilder(queryFilter);
			queryBuilder = addNotExistsQuery(keys, queryBuilder);

			andQueryBuilder.withChild(queryBuilder.build());
		}

		andQueryBuilder.withChild(new IdsQueryBuilder().withIds(assetIds).build());
		BaseQuery<T> query = andQueryBuilder.build();

		return repo.findRecords(new RootQueryBuilder().withQuery(query)
				.withIncludedFields(fields)
				.withFrom(from)
				.withSize(size)
				.withSortBy(new SortBy(sortField, sortOrder))
				.build());
	}
	
	/**
	 * keys must be non-null. An empty list returns the builder unchanged. Otherwise all keys go
	 * into one not-exists query, so keys [a, b] add a single child that carries both a and b, not
	 * two children.
	 */
	public static <T> BooleanQueryBuilder<BooleanQuery<T>, T> addNotExistsQuery(List<String> keys, BooleanQueryBuilder<BooleanQuery<T>, T> queryBuilder){
		if(!keys.isEmpty()){
			NotExistsQueryBuilder<T> voidNotExistsQueryBuilder = new NotExistsQueryBuilder<>();
			for(String key : keys){
				voidNotExistsQueryBuilder = voidNotExistsQueryBuilder.withKey(key);
			}
			queryBuilder = queryBuilder.withChild(voidNotExistsQueryBuilder.build());
		}

		return queryBuilder;
	}
	
	
	/**
	 * Same query shape as the repository variant above but without the not-exists step, and it is
	 * only built, not run.
	 */
	public static <T> RootQuery<T> getQueryBasedOnRegex(String[] fields, RegexQueryFilter queryFilter, int from,
			int size, String sortField, GatewaySortOrder sortOrder) {
		BaseQuery<T> query;
		if (queryFilter == null) {
			query = new MatchAllQueryBuilder().build();
		} else {
			query = GatewayQueryHelper.<T>getBooleanQueryBuilder(queryFilter).build();
		}

		return new RootQueryBuilder().withQuery(query).withIncludedFields(fields).withFrom(from).withSize(size)
				.withSortBy(new SortBy(sortField, sortOrder)).build();
	}

	/**
	 * Match-all with paging and field selection but no sort order.
	 */
	public static <T> RootQuery<T> getQueryForSpecificFields(String[] fields, int from, int size) {
		return new RootQueryBuilder()
				.withQuery(new MatchAllQueryBuilder().build())
				.withFrom(from)
				.withSize(size)
				.withIncludedFields(fields)
				.build();
	}

	/**
	 * A single regex on one key, with no paging or sort, so the repository's defaults apply to the
	 * result size and order.
	 */
	public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo, String[] fields, String key, String value) {
		return repo.findRecords(new RootQueryBuilder()
				.withQuery(new KeyValueQueryBuilder<>(new RegexQuery())
						.withValue(value)
						.withKey(key)
						.build())
				.withIncludedFields(fields).build());
	}

	/**
	 * Builds the same single-key regex query as the method above and returns it instead of running
	 * it.
	 */
	public static <T> RootQuery<T> getRootQuery(String[] fields, String key, String value) {
		return new RootQueryBuilder()
				.withQuery(new KeyValueQueryBuilder<>(new RegexQuery())
						.withValue(value)
						.withKey(key)
						.build())
				.withIncludedFields(fields)
				.build();
	}
	
	/**
	 * Like getQueryBasedOnRegex but without a sort, leaving result order to the repository.
	 */
	public static <T> RootQuery<T> getRootQueryForFindBasedOnRegex(String[] fields, RegexQueryFilter queryFilter,
			int from, int size) {
		RootQueryBuilder builder = new RootQueryBuilder();
		BaseQuery<T> query;
		if (queryFilter == null) {
			query = new MatchAllQueryBuilder().build();
		} else {
			query = GatewayQueryHelper.<T>getBooleanQueryBuilder(queryFilter).build();
		}

		return builder.withQuery(query).withIncludedFields(fields).withFrom(from).withSize(size).build();
	}

	public static <T> Collection<T> findBasedOnRegex(IGatewayRepository<T> repo, String[] fields,
			RegexQueryFilter queryFilter, int from, int size) {
		return repo.findRecords(getRootQueryForFindBasedOnRegex(fields, queryFilter, from, size));
	}



	/**
	 * Each filter value is cast to Collection, so a value that is not a collection fails with a
	 * ClassCastException when this loop runs.
	 */
	private static <T> TermsQueryBuilder<T> getTermQueryBuilder(RegexQueryFilter queryFilter) {
		TermsQueryBuilder<T> queryBuilder = new TermsQueryBuilder<>();
		for (Map.Entry<String, Object> entry : queryFilter.getKeyValuePair().entrySet()) {
			queryBuilder.withKey(entry.getKey()).withTerms((Collection<String>) entry.getValue());
		}

		return queryBuilder;
	}
	
	/**
	 * Builds an AND or OR boolean query, depending on the filter's operator,
	 * with one regex child query per key-value pair of the filter.
	 */
	public static <T> BooleanQueryBuilder<BooleanQuery<T>, T> getBooleanQueryBuilder(RegexQueryFilter queryFilter) {
		// Any operator other than AND, including a null operator, yields an OR query. queryFilter
		// itself must be non-null, because its operator and pairs are read directly.
		BooleanQueryBuilder<BooleanQuery<T>, T> queryBuilder = null;
		if (queryFilter.getOperator() == Operator.AND) {
			queryBuilder = new BooleanQueryBuilder<BooleanQuery<T>, T>(new ANDQuery());
		} else {
			queryBuilder = new BooleanQueryBuilder<BooleanQuery<T>, T>(new ORQuery());
		}

		// Entry values are passed to the regex query as they are, so a pair like status -> "act.*"
		// becomes one regex child on the status key. IRange values become range queries over their
		// from and to bounds.
		for (Map.Entry<String, Object> entry : queryFilter.getKeyValuePair().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof IRange) {
				IRange searchRange = (IRange) value;
				queryBuilder.withChild(new RangeQueryBuilder<T>().withKey(entry.getKey())
						.withFrom(searchRange.getFrom()).withTo(searchRange.getTo()).build());
			} else {
				queryBuilder.withChild(new KeyValueQueryBuilder<>(new RegexQuery())
						.withValue(value)
						.withKey(entry.getKey())
						.build());
			}
		}

		return queryBuilder;
	}

	/**
	 * regexs must be non-null here. The ids restrict results as a post filter, scoped to the
	 * repository's type name, rather than inside the main query, and no not-exists keys are added.
	 */
	public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo, String[] fields, RegexQueryFilter regexs,
			Set<String> ids, int from, int size, String sortField, GatewaySortOrder sortOrder) {
		BooleanQueryBuilder<BooleanQuery<T>, T> regExBuilder = getBooleanQueryBuilder(regexs);

		return repo.findRecords(new RootQueryBuilder().withQuery(regExBuilder.build()).withPostFilter(
				new IdsQueryBuilder().withIds(ids).withType(repo.getTypeName()).build()).withSize(size).withFrom(from)
				.withIncludedFields(fields)
				.withSortBy(new SortBy(sortField, sortOrder))
				.build());
	}
	
	/**
	 * Uses terms matching, where each key takes a collection of values, instead of regex patterns,
	 * and applies no paging or sort.
	 */
	public static <T> List<T> findBasedOnTerm(IGatewayRepository<T> repo, RegexQueryFilter queryFilter) {
		TermsQueryBuilder<T> termQueryBuilder = getTermQueryBuilder(queryFilter);

		return repo.findRecords(new RootQueryBuilder().withQuery(termQueryBuilder.build()).build());
	}
		
	/**
	 * Runs the filter's boolean regex query on its own, with no paging, sort or field selection.
	 */
	public static <T> List<T> findBasedOnRegex(IGatewayRepository<T> repo, RegexQueryFilter regex) {
		BooleanQueryBuilder<BooleanQuery<T>, T> regExBuilder = getBooleanQueryBuilder(regex);

		return repo.findRecords(new RootQueryBuilder()
				.withQuery(regExBuilder.build())
				.build());
	}


	/**
	 * Pure delegation: the repository does all the filtering, date-range and aggregation work.
	 */
	public static List<TransactionResponse> getCountBasedonFiltersAndRange(
			IGatewayRepository<TransactionResponse> transactionRepository, Map<String, String> filterKeyValuePairs,
			String creationdate, String fromDate, String toDate, int from, int size,
			List<String> aggregationHerarchy) {
		return transactionRepository.getCountBasedonFiltersAndRange(filterKeyValuePairs, creationdate, fromDate, toDate,
				from, size, aggregationHerarchy);
	}


	/**
	 * Counts records with the same query that the first findBasedOnRegex builds, minus paging and
	 * sort. The raw repository type makes the Integer type argument only nominal.
	 */
	public static int count(IGatewayRepository repository, RegexQueryFilter regexs, List<String> keys) {
		BaseQuery<Integer> query;
		if(regexs == null) {
			query = new MatchAllQueryBuilder().build();
		} else {
			BooleanQueryBuilder<BooleanQuery<Integer>, Integer> booleanQueryBuilder = getBooleanQueryBuilder(regexs);
			booleanQueryBuilder = addNotExistsQuery(keys, booleanQueryBuilder);
			
			query = booleanQueryBuilder.build();
		}
		
		return repository.count(new RootQueryBuilder()
				.withQuery(query)
				.build());
	}

	/**
	 * Mirrors the asset-id variant of findBasedOnRegex: the outer AND limits the count to records
	 * whose ids are in assetIds.
	 */
	public static int count(IGatewayRepository repository, RegexQueryFilter regexs, List<String> keys, List<String> assetIds) {
		BooleanQueryBuilder<BooleanQuery<Integer>, Integer> andQueryBuilder = new BooleanQueryBuilder<BooleanQuery<Integer>, Integer>(new ANDQuery());
		if(regexs == null) {
			
			andQueryBuilder.withChild(new MatchAllQueryBuilder().build());
			
		} else {
		
			BooleanQueryBuilder<BooleanQuery<Integer>, Integer> queryBuilder = getBooleanQueryBuilder(regexs);
			queryBuilder = addNotExistsQuery(keys, queryBuilder);
			
			andQueryBuilder.withChild(queryBuilder.build());	
		}
		
		andQueryBuilder.withChild(new IdsQueryBuilder().withIds(assetIds).build());
		BaseQuery<Integer> query = andQueryBuilder.build();

		return repository.count(new RootQueryBuilder()
				.withQuery(query)
				.build());
	}

	public static <T> RootQuery<T> buildGetAllQuery() {
		return new RootQueryBuilder()
				.withQuery(new MatchAllQueryBuilder().build())
				.build();
	}
	
	/**
	 * The sort order is applied to a match-all query, so every record comes back in that order.
	 */
	public static <T> RootQuery<T> buildGetAllQuery(SortBy sortBy) {
		return new RootQueryBuilder()
				.withQuery(new MatchAllQueryBuilder().build())
				.withSortBy(sortBy)
				.build();
	}
	
	/**
	 * Matches records by id only, with no paging, so result size follows the repository default.
	 */
	public static <T> RootQuery<T> buildGetQueryByIds(List<String> ids) {
		return new RootQueryBuilder()
				.withQuery(new IdsQueryBuilder().withIds(ids).build())
				.build();
	}
	
	/**
	 * A null or empty map falls back to match-all. Otherwise each entry becomes an exact-equality
	 * child under AND, so {status: active, type: rest} matches only records where both fields are
	 * equal to those values.
	 */
	public static <T> RootQuery<T> buildKeyValueQuery(Map<String, String> query) {
		
		if(query != null && !query.isEmpty()){
		
			BooleanQueryBuilder<ANDQuery<T>, T> queryBuilder = new BooleanQueryBuilder<ANDQuery<T>, T>(new ANDQuery());
			for(Entry<String, String> entry : query.entrySet()) {
				queryBuilder.withChild(new KeyValueQueryBuilder<>(new EqualsQuery())
					.withValue(entry.getValue())
					.withKey(entry.getKey())
					.build());
			}
			return new RootQueryBuilder().withQuery(queryBuilder.build()).build();
		
		}
		else
		{
			return buildGetAllQuery();
		}	
	}
}
