/*
 * Stores, deletes and looks up portal deployment entries through the repository, turning each
 * lookup into a field filter or a regex query. The single-entry lookups return the first match or
 * null, while the bulk lookup groups portal reference ids by gateway id. The repository must be
 * supplied through the second constructor before any method is called.
 */
package com.zallador.apigateway.deployments;

import com.google.common.collect.FluentIterable;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalDeploymentPersistanceHandler{

	private PortalDeploymentRepository portalDeploymentRepository;
	
	public PortalDeploymentPersistanceHandler() {
	}

	public PortalDeploymentPersistanceHandler(PortalDeploymentRepository portalDeploymentRepository) {
		this.portalDeploymentRepository = portalDeploymentRepository;
	}
	
	public void store(PortalDeploymentEntry portalDeploymentEntry) {
		portalDeploymentRepository.index(portalDeploymentEntry);
	}
	
	public void remove(PortalDeploymentEntry portalDeploymentEntry) {
		portalDeploymentRepository.delete(portalDeploymentEntry.getId());
	}

	/**
	 * Matches on both the gateway id and the provider reference id; an empty result gives null,
	 * and with several matches only the first one the repository returns is used.
	 */
	public PortalDeploymentEntry find(String apigatewayId, String providerId) {
		Map<String,String> query = new HashMap<String,String>();
		query.put("apigatewayId", apigatewayId);
		query.put("providerRefId", providerId);
		List<PortalDeploymentEntry> deploymentList = portalDeploymentRepository.byFilter(query);
		return FluentIterable.from(deploymentList).first().orNull();
	}
	
	/**
	 * Matches on the portal reference id alone, so it resolves a portal-side id back to its stored
	 * entry, or null when nothing matches.
	 */
	public PortalDeploymentEntry findByExternalRef(String externalRefId) {
		Map<String,String> query = new HashMap<String,String>();
		query.put("portalRefId", externalRefId);
		List<PortalDeploymentEntry> deploymentList = portalDeploymentRepository.byFilter(query);
		return FluentIterable.from(deploymentList).first().orNull();
	}
	
	/**
	 * Returns every stored entry for one gateway id, unchanged, as the repository gives it.
	 */
	public List<PortalDeploymentEntry> findPortalId(String apigatewayId) {
		Map<String, String> query = new HashMap<>();
		query.put("apigatewayId", apigatewayId);
		return portalDeploymentRepository.byFilter(query);
	}

	/**
	 * Takes ids in slices of 50 and sends one regex query per slice. For example, 120 ids become
	 * the slices 0–50, 50–100 and 100–120, which means three queries. The result maps each matched
	 * gateway id to its portal reference ids; ids with no records are absent from the map.
	 */
	public Map<String, List<String>> findPortalId(List<String> apiIds) {
		final int count = 50;
		final int size = apiIds.size();
		int totalProcessed = 0;
		Map<String, List<String>> result = new ConcurrentHashMap<>();
		// Look up the ids in batches, each batch as one regex alternation query
		while (totalProcessed < size) {
			int endIndex = totalProcessed + count;
			// Caps the last slice at the list size so that subList never runs past the end.
			if (endIndex >= size) {
				endIndex = size;
			}
			// Each id becomes one alternative of the regex, so the query for ids a, b and c uses
			// the value "a|b|c".
			String value = String.join("|", apiIds.subList(totalProcessed, endIndex));
			GatewayQuery.RootQuery<PortalDeploymentEntry> rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder<PortalDeploymentEntry>()
					.withQuery(new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder<>(new GatewayQuery.RegexQuery<PortalDeploymentEntry>()).withKey("apigatewayId").withValue(value)
							.build())
					.build();
			List<PortalDeploymentEntry> records = portalDeploymentRepository.findRecords(rootQuery);
			if (CollectionUtils.neitherNullNorEmpty(records)) {
				// The records are grouped on parallel threads. putIfAbsent creates at most one
				// list per gateway id, and the synchronized list serializes the concurrent add
				// calls.
				records.parallelStream().forEach(portalDeploymentEntry -> {
					result.putIfAbsent(portalDeploymentEntry.getApigatewayId(), Collections.synchronizedList(new ArrayList<>()));
					result.get(portalDeploymentEntry.getApigatewayId()).add(portalDeploymentEntry.getPortalRefId());
				});
			}
			totalProcessed = totalProcessed + count;
		}
		return result;
	}
}
