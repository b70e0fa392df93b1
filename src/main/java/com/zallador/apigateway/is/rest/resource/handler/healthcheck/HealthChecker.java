/*
 * Maps a health sub resource name to the component checks it runs and gathers their results into
 * one HealthResponse, whose status is folded from every result it is given. validateSubResource
 * runs first in the request handler: it accepts exactly five names, case-sensitively, while check
 * compares case-insensitively.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Arrays;
import java.util.List;

public class HealthChecker {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(HealthChecker.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Throws NotFoundException for any name outside the list, e.g. "ALL" is rejected here although
	 * check would accept it.
	 */
	public void validateSubResource(String subResource) throws Exception {
		List<String> validSubResources = Arrays.asList(new String[] { HealthCheckResourceHandler.SUB_RESOURCE_ADMIN,
				HealthCheckResourceHandler.SUB_RESOURCE_ENGINE, HealthCheckResourceHandler.SUB_RESOURCE_EXTERNAL,
				HealthCheckResourceHandler.SUB_RESOURCE_ALL, "clusterLivliness" });
		if (!validSubResources.contains(subResource)) {
			throw new NotFoundException("unknown health sub resource " + subResource);
		}

	}

	/**
	 * Runs the health checks belonging to the given sub resource.
	 *
	 * @param subResource
	 *            the subResource
	 * @return HealthResponse the health check response
	 * @throws Exception
	 *             the exception
	 */
	public HealthResponse check(String subResource) throws Exception {
		LOG_RES.logger().traceString("HealthCheck: check " + subResource);
		boolean collected = false;
		HealthResponse hr = new HealthResponse();
		// "clusterLivliness" runs only the Elasticsearch and cluster checks and returns early,
		// bypassing the collected test below.
		if ("clusterLivliness".equalsIgnoreCase(subResource)) {
			ElasticsearchHealth eh = new ElasticsearchHealth();
			HealthResult esResult = eh.checkHealth();
			hr.setElasticSearch(esResult);
			ClusterHealth ch = new ClusterHealth();
			HealthResult chResult = ch.checkHealth();
			hr.setClusterHealth(chResult);
			LOG_RES.logger().traceString("HealthCheck: final status: " + hr.getStatus());
			return hr;
		}
		// The admin, engine and external blocks are independent ifs, so "all" runs each of them in
		// order: UI and Kibana, then Elasticsearch, IS, cluster and runtime, then destinations and
		// external accounts.
		if (HealthCheckResourceHandler.SUB_RESOURCE_ADMIN.equalsIgnoreCase(subResource) || isAll(subResource)) {
			UIHealth uh = new UIHealth();
			HealthResult uhResult = uh.checkHealth();
			hr.setUi(uhResult);

			KibanaHealth kh = new KibanaHealth();
			HealthResult khResult = kh.checkHealth();
			hr.setKibana(khResult);

			collected = true;
		}
		if (HealthCheckResourceHandler.SUB_RESOURCE_ENGINE.equalsIgnoreCase(subResource) || isAll(subResource)) {

			ElasticsearchHealth eh = new ElasticsearchHealth();
			HealthResult esResult = eh.checkHealth();
			hr.setElasticSearch(esResult);

			ISHealth ih = new ISHealth();
			HealthResult isResult = ih.checkHealth();
			hr.setIs(isResult);

			ClusterHealth ch = new ClusterHealth();
			HealthResult chResult = ch.checkHealth();
			hr.setClusterHealth(chResult);

			RuntimeHealth rh = new RuntimeHealth();
			HealthResult rhResult = rh.checkHealth();
			hr.setRuntimeHealth(rhResult);

			collected = true;
		}

		if (HealthCheckResourceHandler.SUB_RESOURCE_EXTERNAL.equalsIgnoreCase(subResource) || isAll(subResource)) {

			DestinationsHealth dh = new DestinationsHealth();
			HealthResult dhResult = dh.checkHealth();
			hr.setDestinations(dhResult);

			ExternalAccountsHealth eh = new ExternalAccountsHealth();
			HealthResult ehResult = eh.checkHealth();
			hr.setExternalAccounts(ehResult);

			collected = true;
		}

		// Reached with collected false only for a name that matches none of the blocks; every name
		// validateSubResource accepts either returns early or sets collected.
		if (!collected) {
			throw new BadRequestException("unknown health sub resource " + subResource);
		}
		LOG_RES.logger().traceString("HealthCheck: final status: " + hr.getStatus());
		return hr;
	}

	private boolean isAll(String subResource) {
		return HealthCheckResourceHandler.SUB_RESOURCE_ALL.equalsIgnoreCase(subResource);
	}

}
