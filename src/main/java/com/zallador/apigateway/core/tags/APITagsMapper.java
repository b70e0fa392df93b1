/*
 * Keys a gateway API by the names of its definition's tags, in their order and with duplicates
 * kept. A null API, a null definition, or tags that are null or empty give an empty list.
 */
package com.zallador.apigateway.core.tags;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.rest.Tag;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class APITagsMapper implements Mapper<GatewayAPI> {
	@Override 
	public Collection<String> index(GatewayAPI api) {
		if(api == null || api.getApiDefinition() == null || CollectionUtils.eitherNullOrEmpty(api.getApiDefinition().getTags())) return Collections.emptyList();
		return api.getApiDefinition().getTags().stream().map(Tag::getName).collect(Collectors.toList());
	}
}
