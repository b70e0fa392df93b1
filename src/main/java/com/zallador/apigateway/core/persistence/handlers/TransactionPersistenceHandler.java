/*
 * Answers transaction queries. One method lists transaction events with a creationDate range, a
 * sort and per-field filters. The other counts transactions through GatewayQueryHelper. Both take
 * a mutable filter map, remove the fromDate and toDate control keys from it and treat the
 * remaining entries as field filters. The listing method also removes the sort keys.
 * transactionRepository is set by the constructor, while transactionEventRepository comes from
 * field injection or its setter and must be set before getTransactionsList runs.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.datastore.repo.TransactionEventRepository;
import com.zallador.apigateway.core.datastore.repo.TransactionRepository;
import com.zallador.apigateway.core.transaction.TransactionUtil;
import com.zallador.apigateway.persistence.query.GatewayQuery.ANDQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.BooleanQuery.BooleanQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.GatewaySortOrder;
import com.zallador.apigateway.persistence.query.GatewayQuery.KeyValueQuery.KeyValueQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.ORQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RangeQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RangeQuery.RangeQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.RegexQuery;
import com.zallador.apigateway.persistence.query.GatewayQuery.RootQuery.RootQueryBuilder;
import com.zallador.apigateway.persistence.query.GatewayQuery.SortBy;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;

public class TransactionPersistenceHandler {

	private TransactionRepository transactionRepository;
	
	/**
	 * Stays null unless the container injects it or the setter is called.
	 */
	@Autowired
	private TransactionEventRepository transactionEventRepository;
	
	private static final String FROM_DATE = "fromDate";
	private static final String TO_DATE = "toDate";
	public static final String SORT_BY_FIELD = "sortByField";
	public static final String SORT_ORDER = "sortOrder";
	
	/**
	 * Serves both as the range key and as the default sort field.
	 */
	public static final String CREATIONDATE = "creationDate";
	
	public TransactionPersistenceHandler(TransactionRepository transactionRepository) {
		this.transactionRepository = transactionRepository;
	}

	
	public TransactionEventRepository getTransactionEventRepository() {
		return transactionEventRepository;
	}

	public TransactionRepository getTransactionRepository() {
		return transactionRepository;
	}

	public void setTransactionEventRepository(TransactionEventRepository transactionEventRepository) {
		this.transactionEventRepository = transactionEventRepository;
	}

	public void setTransactionRepository(TransactionRepository transactionRepository) {
		this.transactionRepository = transactionRepository;
	}

	/*This method will retrieve the requested fields from transactionevent*/
	public List<TransactionEvent> getTransactionsList(Map<String, String> filterKeyValuePairs, String[] fields,int from, int size) throws Exception {
		
		// Dates are converted before the keys are removed, and a conversion failure propagates to
		// the caller. The map passed in must support remove.
		String fromDate = processRangeDates(filterKeyValuePairs.get(FROM_DATE));
		filterKeyValuePairs.remove(FROM_DATE);
		String toDate = processRangeDates(filterKeyValuePairs.get(TO_DATE));
		filterKeyValuePairs.remove(TO_DATE);
		String sortByField = filterKeyValuePairs.remove(SORT_BY_FIELD);
		String sortOrder = filterKeyValuePairs.remove(SORT_ORDER);
		SortBy sortby = null; 
		// Sort rules: with no field, sort by creationDate descending. With a field and no order,
		// sort ascending. Otherwise the order is parsed without regard to case, so "desc" gives
		// DESC while an unrecognized value such as "newest" falls back to ASC.
		if(sortByField==null) {
			sortby = new SortBy(CREATIONDATE, GatewaySortOrder.DESC);
		} else if(sortOrder==null) {
			sortby = new SortBy(sortByField, GatewaySortOrder.ASC);
		}else {
			GatewaySortOrder gatewaySortOrder = null;
			try {
				gatewaySortOrder = GatewaySortOrder.valueOf(sortOrder.toUpperCase());
			}catch(IllegalArgumentException ex) {
				gatewaySortOrder = GatewaySortOrder.ASC;
			}
			sortby = new SortBy(sortByField, gatewaySortOrder);
		}

		// Both bounds are the millisecond strings produced by processRangeDates.
		RangeQuery<TransactionEvent> rangequery = new RangeQueryBuilder<TransactionEvent>().withKey(CREATIONDATE)
				.withFrom(fromDate).withTo(toDate).build();
		BooleanQueryBuilder<ANDQuery<TransactionEvent>, TransactionEvent> andQueryBuilder = new BooleanQueryBuilder<>(
				new ANDQuery<>());
		andQueryBuilder.withChild(rangequery);
		// Each remaining entry becomes an OR group of regex matches, and all groups are ANDed with
		// the range. For example, status "200,404" and apiName "x" give (status 200 OR status 404)
		// AND apiName x AND the range.
		for (Entry<String, String> entry : filterKeyValuePairs.entrySet()) {
			BooleanQueryBuilder<ORQuery<TransactionEvent>, TransactionEvent> orQueryBuilder = new BooleanQueryBuilder<>(
					new ORQuery<>());
			String value = entry.getValue();
			String[]eachValues = null;
			// The split does not trim, so "200, 404" yields " 404" with a leading space. A null
			// value produces a single child whose value is null.
			if(value!=null) {
				eachValues = value.split(",");
			}else {
				eachValues = new String[1];
				eachValues[0] = value;
			}
			for (String eachValue : eachValues) {
				orQueryBuilder.withChild(new KeyValueQueryBuilder<>(new RegexQuery()).withValue(eachValue)
						.withKey(entry.getKey()).build());
			}
			andQueryBuilder.withChild(orQueryBuilder.build());
		}
		// from and size page the results, and fields limits which fields are returned.
		return transactionEventRepository.findRecords(
				new RootQueryBuilder<TransactionEvent>().withQuery(andQueryBuilder.build()).withFrom(from).withSize(size)
						.withIncludedFields(fields).withSortBy(sortby).build());
	}

	/*This method will retrieve the count of transactionevent based on filter keyvalue pairs*/
	public List<TransactionResponse> getTransactionCount(Map<String, String> filterKeyValuePairs, List<String> aggregationHierarchy, int from, int size) throws Exception {
		// Only the date keys are removed here, so any sortByField or sortOrder entry stays in the
		// map passed on as a filter.
		String fromDate = processRangeDates(filterKeyValuePairs.get(FROM_DATE));
		filterKeyValuePairs.remove(FROM_DATE);
		String toDate = processRangeDates(filterKeyValuePairs.get(TO_DATE));
		filterKeyValuePairs.remove(TO_DATE);
		List<TransactionResponse> transactionResponses = 
				GatewayQueryHelper.getCountBasedonFiltersAndRange(transactionRepository, filterKeyValuePairs,CREATIONDATE, fromDate,toDate ,  from,  size,  
						aggregationHierarchy);
		return transactionResponses;
	}

	/**
	 * Converts a date through TransactionUtil to epoch milliseconds and returns them as a decimal
	 * string. Exceptions from the conversion are propagated.
	 */
	public static String processRangeDates(String date) throws Exception {
		long dateInMilliSecs = TransactionUtil.convertDateToMilliSecs(date);
		String processedDate = Long.toString(dateInMilliSecs);
		return processedDate;
	}
}
