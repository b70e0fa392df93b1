/*
 * Reloads persistence caches for the entity and reverse-index types named in a PUT request's types
 * array. POST and GET throw, and DELETE returns 0 without doing anything.
 */
package com.zallador.apigateway.is.rest.resource.handler.cache;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.core.persistence.handlers.base.PersistenceHandlerFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CacheResourceHandler implements IResourceHandler {

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();

	}
	
	/**
	 * A name is tried first as a GatewayEntityType and then as a ReverseIndexType, so the first
	 * enum wins if both define it; unknown names give null.
	 */
	private CacheableType getCacheableType(String cacheType) {
		try {
			return GatewayEntityType.valueOf(cacheType);
		} catch (Exception ex) {
			try {
				return ReverseIndexType.valueOf(cacheType);
			} catch (Exception e) {
				return null;
			}
		}
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String[] cacheTypes = IDataUtil.getStringArray(pipelineCursor, "types");

		// A missing or empty array returns without reloading anything.
		if (cacheTypes == null || cacheTypes.length == 0) {
			return;
		}
		Set<CacheableType> cacheableTypes = new HashSet<>();

		for (String cacheType : cacheTypes) {
			// ALL matches only in exact case and adds every constant of both enums; the set drops
			// duplicates when ALL is combined with single names.
			if (cacheType.equals("ALL")) {
				cacheableTypes.addAll(Arrays.asList(GatewayEntityType.values()));
				cacheableTypes.addAll(Arrays.asList(ReverseIndexType.values()));
			} else {
				CacheableType type = getCacheableType(cacheType);
				if (type != null) {
					cacheableTypes.add(type);
				}
			}
		}
		
		// Still called with an empty set when every name was unknown.
		PersistenceHandlerFactory.getInstance().reloadCaches(cacheableTypes);
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
