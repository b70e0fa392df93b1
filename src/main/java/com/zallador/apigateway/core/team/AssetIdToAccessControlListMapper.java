/*
 * Keys an access control list by its asset id as a single-element list. When the list or its asset
 * id is null, the result is empty.
 */
package com.zallador.apigateway.core.team;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.team.AccessControlList;

import java.util.Collection;
import java.util.Collections;

public class AssetIdToAccessControlListMapper implements Mapper<AccessControlList> {
	@Override 
	public Collection<String> index(AccessControlList accessControlList) {
		if(accessControlList == null || accessControlList.getAssetId() == null) return Collections.emptyList();
		return Collections.singletonList(accessControlList.getAssetId());
	}
}
