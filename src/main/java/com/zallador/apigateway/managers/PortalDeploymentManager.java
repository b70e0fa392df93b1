/*
 * Gives callers gateway-level operations over portal deployment entries, built on the persistence
 * handler. Stored entries are keyed by the pair of gateway id and provider reference id. Storing
 * an entry reuses the record id of an existing entry for that pair or else assigns a new UUID. The
 * lookups return null or empty results rather than failing when nothing matches.
 */
package com.zallador.apigateway.managers;

import com.zallador.apigateway.deployments.PortalDeploymentPersistanceHandler;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.pg.persistence.IPortalDeploymentManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PortalDeploymentManager implements IPortalDeploymentManager{
	
	private PortalDeploymentPersistanceHandler portalDeploymentPersistanceHandler;
	
	/**
	 * ApplicationPublisher fetches this manager under this name.
	 */
	public static final String BEAN_NAME = "portalDeploymentMapManager";
	
	public PortalDeploymentManager(PortalDeploymentPersistanceHandler portalDeploymentPersistanceHandler) {
		this.portalDeploymentPersistanceHandler = portalDeploymentPersistanceHandler;
	}

	/**
	 * Works as an upsert: an existing entry for the same gateway and provider pair keeps its id,
	 * so it is overwritten rather than duplicated.
	 */
	public void store(PortalDeploymentEntry portalDeploymentEntry) {

		PortalDeploymentEntry deploymentMap = portalDeploymentPersistanceHandler.find(portalDeploymentEntry.getApigatewayId(),portalDeploymentEntry.getProviderRefId());
		if (deploymentMap != null) {
			portalDeploymentEntry.setId(deploymentMap.getId());
		} else {
			portalDeploymentEntry.setId(PGUuidStringGenerator.generate());
		}
		portalDeploymentPersistanceHandler.store(portalDeploymentEntry);
	}
	
	/**
	 * Does nothing when no entry exists for the pair.
	 */
	public void remove(String apigatewayId, String providerId) {
		PortalDeploymentEntry deploymentMap = portalDeploymentPersistanceHandler.find(apigatewayId,
				providerId);
		if (deploymentMap != null) {
			portalDeploymentPersistanceHandler.remove(deploymentMap);
		}
	}
	
	public boolean isPublished(String apigatewayId,String providerId){
		return portalDeploymentPersistanceHandler.find(apigatewayId, providerId)!=null;
	}
	
	@Override
	public String getExternalRefId(String apigatewayId,String providerId) {
		String externalRefId = null;
		PortalDeploymentEntry portalDeploymentEntry = portalDeploymentPersistanceHandler.find(apigatewayId, providerId);
		if (portalDeploymentEntry!=null){
			externalRefId = portalDeploymentEntry.getPortalRefId();
		}
		return externalRefId;
	}
	
	@Override
	public List<String> findPortalId(String apigatewayId){
		List<String> stringList = new ArrayList<>();
		List<PortalDeploymentEntry> entryList = portalDeploymentPersistanceHandler.findPortalId(apigatewayId);
		if(entryList != null && !entryList.isEmpty()) {
			for (PortalDeploymentEntry entry : entryList) {
				stringList.add(entry.getProviderRefId());
			}
		}
		return stringList;	
	}

	public Map<String, List<String>> findPortalId(List<String> apiIds) {
		// A null or empty list returns an empty immutable map without querying.
		if (CollectionUtils.eitherNullOrEmpty(apiIds)) {
			return Collections.emptyMap();
		}
		return portalDeploymentPersistanceHandler.findPortalId(apiIds);
	}

	/**
	 * Resolves a portal reference id to its gateway id, or to null when it is unknown.
	 */
	public String getGatewayID(String externalRefId) {
		String gatewayId = null;
		PortalDeploymentEntry deploymentEntry = getDeploymentEntry(externalRefId);
		if (deploymentEntry != null) {
			gatewayId = deploymentEntry.getApigatewayId();
		}

		return gatewayId;
	}

	public PortalDeploymentEntry getDeploymentEntry(String externalRefId) {

		return portalDeploymentPersistanceHandler.findByExternalRef(externalRefId);

	}

	public List<PortalDeploymentEntry> getDeploymentEntryForGatewayId(String apigatewayId) {
		return portalDeploymentPersistanceHandler.findPortalId(apigatewayId);
	}
	
	public PortalDeploymentEntry getDeploymentEntry(String apigatewayId, String providerId) {

		return portalDeploymentPersistanceHandler.find(apigatewayId, providerId);
	}

}
