/*
 * Routes gateway events to per-type repositories, each injected through a setter. save picks the
 * repository by comparing the event's type string, ignoring case, against the constants below,
 * then soft-indexes the event there. An event whose type matches none of them, or whose matching
 * repository was never set, is dropped without error.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.datastore.repo.EGViolationEventRepository;
import com.zallador.apigateway.core.datastore.repo.ErrorEventRepository;
import com.zallador.apigateway.core.datastore.repo.GatewayAuditlogRepository;
import com.zallador.apigateway.core.datastore.repo.LifecycleEventRepository;
import com.zallador.apigateway.core.datastore.repo.MonitorEventRepository;
import com.zallador.apigateway.core.datastore.repo.PerformanceMetricsRepository;
import com.zallador.apigateway.core.datastore.repo.PolicyViolationEventRepository;
import com.zallador.apigateway.core.datastore.repo.TransactionEventRepository;
import com.zallador.pg.pgmen.events.IEventPersistenceHandler;

public class EventPersistenceHandler implements IEventPersistenceHandler {

	TransactionEventRepository txnEventRepository;
	LifecycleEventRepository lcmEventRepository;
	PerformanceMetricsRepository metricsEventRepository;
	MonitorEventRepository monitorEventRepository;
	PolicyViolationEventRepository policyViolationEventRepository;
	ErrorEventRepository errorEventRepository;
	EGViolationEventRepository egViolationRepository;
	GatewayAuditlogRepository gatewayAuditlogRepository;

	/**
	 * These strings are matched case-insensitively in getRepository, so "transactional" and
	 * "TRANSACTIONAL" both select txnEventRepository.
	 */
	public static final String TRANSACTIONAL = "Transactional";
	public static final String LIFECYCLE = "Lifecycle";
	public static final String PERFORMANCE_METRICS = "PerformanceData";
	public static final String MONITOR = "Monitor";
	public static final String EGVIOLATION = "threatProtectionEvent";
	public static final String POLICY_VIOLATION = "PolicyViolation";
	public static final String ERROR = "Error";
	public static final String AUDIT_LOGS = "auditlogs";

	public GatewayAuditlogRepository getGatewayAuditlogRepository() {
		return gatewayAuditlogRepository;
	}

	public void setGatewayAuditlogRepository(GatewayAuditlogRepository gatewayAuditlogRepository) {
		this.gatewayAuditlogRepository = gatewayAuditlogRepository;
	}

	public TransactionEventRepository getTxnEventRepository() {
		return txnEventRepository;
	}

	public void setTxnEventRepository(TransactionEventRepository txnEventRepository) {
		this.txnEventRepository = txnEventRepository;
	}

	public LifecycleEventRepository getLcmEventRepository() {
		return lcmEventRepository;
	}

	public void setLcmEventRepository(LifecycleEventRepository lcmEventRepository) {
		this.lcmEventRepository = lcmEventRepository;
	}

	public PerformanceMetricsRepository getMetricsEventRepository() {
		return metricsEventRepository;
	}

	public void setMetricsEventRepository(PerformanceMetricsRepository metricsEventRepository) {
		this.metricsEventRepository = metricsEventRepository;
	}

	public MonitorEventRepository getMonitorEventRepository() {
		return monitorEventRepository;
	}

	public void setMonitorEventRepository(MonitorEventRepository monitorEventRepository) {
		this.monitorEventRepository = monitorEventRepository;
	}

	public PolicyViolationEventRepository getPolicyViolationEventRepository() {
		return policyViolationEventRepository;
	}

	public void setPolicyViolationEventRepository(PolicyViolationEventRepository policyViolationEventRepository) {
		this.policyViolationEventRepository = policyViolationEventRepository;
	}

	public ErrorEventRepository getErrorEventRepository() {
		return errorEventRepository;
	}

	public void setErrorEventRepository(ErrorEventRepository errorEventRepository) {
		this.errorEventRepository = errorEventRepository;
	}

	public EGViolationEventRepository getEgViolationRepository() {
		return egViolationRepository;
	}

	public void setEgViolationRepository(EGViolationEventRepository egViolationRepository) {
		this.egViolationRepository = egViolationRepository;
	}

	/**
	 * Stores the event through softIndex on the chosen repository, or does nothing when
	 * getRepository returns null.
	 */
	public void save(Event event) {
		GatewayElasticsearchRepository repository = getRepository(event);
		if (repository != null) {
			repository.softIndex(event);
		}
	}

	/**
	 * Branches are tested in order and the first match wins, e.g. type "monitor" returns
	 * monitorEventRepository. A null type makes every equalsIgnoreCase call false and yields null.
	 * AUDIT_LOGS has no branch, so audit log events also yield null.
	 */
	private GatewayElasticsearchRepository getRepository(Event event) {
		if (TRANSACTIONAL.equalsIgnoreCase(event.getEventType())) {
			return txnEventRepository;
		} else if (LIFECYCLE.equalsIgnoreCase(event.getEventType())) {
			return lcmEventRepository;
		} else if (PERFORMANCE_METRICS.equalsIgnoreCase(event.getEventType())) {
			return metricsEventRepository;
		} else if (MONITOR.equalsIgnoreCase(event.getEventType())) {
			return monitorEventRepository;
		} else if (EGVIOLATION.equalsIgnoreCase(event.getEventType())) {
			return egViolationRepository;
		} else if (POLICY_VIOLATION.equalsIgnoreCase(event.getEventType())) {
			return policyViolationEventRepository;
		} else if (ERROR.equalsIgnoreCase(event.getEventType())) {
			return errorEventRepository;
		}
		return null;
	}

}
