/*
 * Routes a purge query to repositories according to a log type and returns the purge task ids
 * those repositories report. A named type targets one repository. A null type fans the query out
 * to six repositories. Any other value goes, along with the type, to the general purge repository.
 * The audit log repository comes from the caller's event handler. The log and trace span
 * repositories are looked up by bean name on every call.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.core.datastore.repo.ApplicationLogRepository;
import com.zallador.apigateway.core.datastore.repo.MediatorTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.PurgeRepository;
import com.zallador.apigateway.core.datastore.repo.RequestResponseTraceSpanRepository;
import com.zallador.apigateway.core.datastore.repo.ServerLogTraceSpanRepository;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurgePersistenceHandler {

	/**
	 * General purge repository, used for the null-type fan-out and for any type string not matched
	 * below.
	 */
	PurgeRepository purgeRepository;

	public PurgePersistenceHandler(PurgeRepository purgeRepository) {
		this.purgeRepository = purgeRepository;
	}

	public PurgeRepository getPurgeRepository() {
		return purgeRepository;
	}

	public void setPurgeRepository(PurgeRepository purgeRepository) {
		this.purgeRepository = purgeRepository;
	}

	/**
	 * Returns a one-element list for each single-type branch and a six-element list for a null
	 * type.
	 */
	public List<String> purgeLogs(String query, String type, EventPersistenceHandler eventPersistenceHandler) {
		// Matching is exact and case-sensitive, so "AuditLogs" skips every named branch and is
		// passed to purgeRepository as an unknown type.
		if ("auditlogs".equals(type)) {
			// eventPersistenceHandler must be non-null for this branch and for the null-type
			// branch.
			return Arrays.asList(eventPersistenceHandler.getGatewayAuditlogRepository().purgeQuery(query));
		} else if ("applicationlogs".equals(type)) {
			// Bean names must match the registered names exactly, including the capital letter in
			// "ApplicationLogRepository".
			ApplicationLogRepository applicationLogRepository = (ApplicationLogRepository) BeanConfigUtil.getInstance()
					.getBean("ApplicationLogRepository");
			return Arrays.asList(applicationLogRepository.purgeQuery(query));
		} else if ("mediatorTraceSpan".equals(type)) {
			MediatorTraceSpanRepository mediatorTraceSpanRepository = (MediatorTraceSpanRepository) BeanConfigUtil
					.getInstance().getBean("mediatorTraceSpanRepository");
			return Arrays.asList(mediatorTraceSpanRepository.purgeQuery(query));
		} else if ("serverLogTraceSpan".equals(type)) {
			ServerLogTraceSpanRepository serverLogTraceSpanRepository = (ServerLogTraceSpanRepository) BeanConfigUtil
					.getInstance().getBean("serverLogTraceSpanRepository");
			return Arrays.asList(serverLogTraceSpanRepository.purgeQuery(query));
		}else if ("requestResponseTraceSpan".equals(type)) {
			RequestResponseTraceSpanRepository requestResponseTraceSpanRepository = (RequestResponseTraceSpanRepository) BeanConfigUtil
					.getInstance().getBean("requestResponseTraceSpanRepository");
			return Arrays.asList(requestResponseTraceSpanRepository.purgeQuery(query));
		}

		else if (null == type) {

			// Task ids are added in a fixed order: audit logs, general, application logs, mediator
			// spans, server log spans, request/response spans.
			List<String> taskIds = new ArrayList<>();
			taskIds.add(eventPersistenceHandler.getGatewayAuditlogRepository().purgeQuery(query));
			// Here the general repository gets the query without a type, unlike the fallback at
			// the end of the method.
			taskIds.add(purgeRepository.purgeQuery(query));
			ApplicationLogRepository applicationLogRepository = (ApplicationLogRepository) BeanConfigUtil
					.getInstance().getBean("ApplicationLogRepository");
			// A plain text replacement rewrites every occurrence, so a field named
			// creationDateLocal in the query would also become timestampLocal.
			taskIds.add(applicationLogRepository.purgeQuery(query.replace("creationDate", "timestamp")));

			MediatorTraceSpanRepository mediatorTraceSpanRepository = (MediatorTraceSpanRepository) BeanConfigUtil
					.getInstance().getBean("mediatorTraceSpanRepository");
			// The three trace span repositories get the query with creationDate replaced by
			// startDate.
			taskIds.add(mediatorTraceSpanRepository.purgeQuery(query.replace("creationDate", "startDate")));

			ServerLogTraceSpanRepository serverLogTraceSpanRepository = (ServerLogTraceSpanRepository) BeanConfigUtil
					.getInstance().getBean("serverLogTraceSpanRepository");
			taskIds.add(serverLogTraceSpanRepository.purgeQuery(query.replace("creationDate", "startDate")));

			RequestResponseTraceSpanRepository requestResponseTraceSpanRepository = (RequestResponseTraceSpanRepository) BeanConfigUtil
					.getInstance().getBean("requestResponseTraceSpanRepository");
			taskIds.add(requestResponseTraceSpanRepository.purgeQuery(query.replace("creationDate", "startDate")));

			return taskIds;
		}
		// Reached only for a non-null type that matches none of the names above.
		return Arrays.asList(purgeRepository.purgeQuery(query, type));
	}

}
