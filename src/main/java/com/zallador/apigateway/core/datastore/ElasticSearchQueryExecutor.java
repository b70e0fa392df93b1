/*
 * Runs a root query through the repository's datastore client and feeds the results to the
 * caller's SearchQueryResult. It first checks from and size, and then makes one of two kinds of
 * request. When the requested window fits within the repository's maximum window size, it makes a
 * single search. Otherwise it scrolls, skipping records up to from and cutting the last batch at
 * from plus size. Whatever scroll ID the last response holds is cleared at the end.
 */
package com.zallador.apigateway.core.datastore;

import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class ElasticSearchQueryExecutor<R> {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(GatewayElasticsearchRepository.class,
			ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	
	private GatewayElasticsearchRepository<R> repo;
	
	public ElasticSearchQueryExecutor(GatewayElasticsearchRepository<R> repo) {
		this.repo = repo;
	}
	
	public void execute(GatewayQuery.RootQuery<R> rootQuery, GatewayElasticsearchRepository.SearchQueryResult<R> queryResult) {
		int maxDocuments = rootQuery.getSize();
		// Validation runs outside the try, so its PGException reaches the caller unwrapped and is
		// not logged a second time.
		validateFromAndSize(rootQuery);
		try {
			getResponse(queryResult, rootQuery.getFrom(), maxDocuments, rootQuery);
		}
		catch (DataStoreException ex) {
			// An exception that is already a DataStoreException passes through unchanged instead
			// of being logged and wrapped again.
			throw ex;
		} catch (Exception ex) {
			LOG_RES.logger().error(
				"0300.0014", new Object[]{repo.tenantIndexName, repo.typeName, ex.getMessage()}, ex);
			throw new DataStoreException(ex.getMessage(), ex);
		}
	}
	
	private void getResponse(GatewayElasticsearchRepository.SearchQueryResult<R> queryResult,
			int from,
			int resultSize,
			GatewayQuery.RootQuery<R> query) throws Exception {
		
		int maxWindowSize = repo.getMaxWindowSize();
		// A size of -1 means no limit, so each batch uses the full window; with a window of 10000,
		// a size of 50 gives 50 and -1 gives 10000.
		int size = (resultSize == -1 || resultSize > maxWindowSize) ? maxWindowSize : resultSize;

		// For example, from 9990 and size 50 with a window of 10000 reach 10040, so a scroll is
		// needed.
		boolean scrollRequired = ((resultSize == -1) || (from + resultSize > maxWindowSize));
		long scrollTimeout = scrollRequired ? repo.getEsScrollTimeOut() : -1;

		DataStoreSearchResult<R> dataStoreSearchResult = fetchDocuments(query, size, scrollTimeout);
		if(!scrollRequired) {
			if(dataStoreSearchResult.getCount() > 0) {
				queryResult.processBatch(dataStoreSearchResult);
			}
		} else {
			// totalFetched counts the records received up to the end of the current batch.
			int totalFetched = dataStoreSearchResult.getCount();
			int totalProcessed = 0;
			int startIndex = from;
			try {
			while(true) {
				int count = dataStoreSearchResult.getCount();
				if (count == 0) {
					LOG_RES.logger().debug("0300.0120", new Object[]{"Find Records", repo.tenantIndexName, repo.typeName, totalProcessed});
					break;
				}

				// only batches reaching past 'from' contribute records
				if (totalFetched > from) {
					int skipRecordsCount = 0;
					// Only the batch holding position from is skipped into. For from 25, size 10,
					// window 30 and batches of 10, the batch ending at 30 starts at 20, so it
					// skips 25 - 20 = 5.
					if (startIndex <= from) {
						skipRecordsCount = from - (totalFetched - count);
					}

					List<R> entities = dataStoreSearchResult.getEntities();
					int searchCount = 0;
					// In that example the batch ending at 40 passes 35 by 5, so only its first 5
					// records (positions 30 to 34) are kept.
					if (resultSize != -1 && totalFetched > from + resultSize) {
						searchCount = totalFetched - (from + resultSize);
					}
					List<R> resultList = entities.parallelStream().skip(skipRecordsCount).limit(count - searchCount).collect(Collectors.toList());
					// processBatch returns how many records it handled, and that number is added
					// to the total logged at the end.
					totalProcessed += queryResult.processBatch(new DataStoreSearchResult<R>(resultList, dataStoreSearchResult.getEntityIDMap(), dataStoreSearchResult.getScrollId(), resultList.size()));
				}

				// This stops once the batches reach from plus size, so no further scroll request
				// is made.
				if (resultSize != -1 && totalFetched >= from + resultSize) {
					break;
				}

				if(CollectionUtils.eitherNullOrEmpty(dataStoreSearchResult.getScrollId())) {
					//no more records to fetch
					LOG_RES.logger().debugString(() -> "scroll ID is empty while searching doc for index - " + repo.tenantIndexName
							+ ", type - " + repo.typeName + ", records from - " + from + ", size - " + size);
					LOG_RES.logger().debug("0300.0120", new Object[]{"Find Records", repo.tenantIndexName, repo.typeName, totalProcessed});
					break;
				}
				// Each scroll call renews the timeout, and both counters then move forward by the
				// size of the batch just handled.
				dataStoreSearchResult = repo.getDataStoreClient().scrollDocuments(dataStoreSearchResult.getScrollId(), repo.getEsScrollTimeOut(), repo.getEntityClass());
				startIndex = totalFetched = totalFetched + count;
			}
			} finally {
				//cleanup the scroll ID here
				String scrollId = dataStoreSearchResult.getScrollId();
				// This also runs when an exception is thrown, so an open scroll context on the
				// server is released.
				if(CollectionUtils.neitherNullNorEmpty(scrollId)) {
					repo.getDataStoreClient().clearScroll(scrollId);
				}
			}
		}
	}
	
	/**
	 * The limits are: from must be at least 0, size must be at least -1, and a size above the
	 * window is rejected unless the repository allows exceeding it.
	 */
	private void validateFromAndSize(GatewayQuery.RootQuery<R> rootQuery) {
		Class<GatewayElasticsearchRepository> repoClass = GatewayElasticsearchRepository.class;
		if (rootQuery.getFrom() < 0) {
			Object[] args = {"From", 0};
			LOG_RES.logger().error("0300.0122", args);
			throw new PGException(repoClass, "0300.0122", args);
		}

		if (rootQuery.getSize() < -1) {
			Object[] args = {"Size", -1};
			LOG_RES.logger().error("0300.0122", args);
			throw new PGException(repoClass, "0300.0122", args);
		}

		int maxWindowSize = repo.getMaxWindowSize();
		if (rootQuery.getSize() > maxWindowSize && !repo.isAllowExceedMaxWindowSize()) {
			Object[] inParams = {maxWindowSize};
			LOG_RES.logger().error("0300.0121", inParams);
			throw new PGException(repoClass, "0300.0121", inParams);
		}
	}
	
	private DataStoreSearchResult<R> fetchDocuments(GatewayQuery.RootQuery<R> query, int size, long scrollTimeOut) throws IOException {
		return repo.getDataStoreClient().searchDocuments(repo.tenantIndexName,
				repo.typeName,
				query,
				scrollTimeOut,
				size,
				repo.getEntityClass());
	}

}
