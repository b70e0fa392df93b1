/*
 * Implements IPortalDeploymentManager by returning null from both portal ID lookups and from the
 * external reference lookup, whatever the arguments.
 */
package com.zallador.apigateway.utility.mock;

import com.zallador.pg.persistence.IPortalDeploymentManager;

import java.util.List;
import java.util.Map;

public class MockPortalDeploymentManager implements IPortalDeploymentManager {

	@Override
	public List<String> findPortalId(String apigatewayId) {
		return null;
	}

	@Override
	public Map<String, List<String>> findPortalId(List<String> apiIds) {
		return null;
	}

	@Override
	public String getExternalRefId(String apigatewayId, String providerId) {
		return null;
	}

}
