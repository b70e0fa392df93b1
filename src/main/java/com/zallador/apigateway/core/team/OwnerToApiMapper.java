/*
 * Keys an API by its owner in a one-element list. When the owner is null or empty according to
 * CollectionUtils.eitherNullOrEmpty, the result is empty. The API argument itself is dereferenced
 * without a null check.
 */
package com.zallador.apigateway.core.team;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OwnerToApiMapper implements Mapper<GatewayAPI> {
    @Override
    public Collection<String> index(GatewayAPI gatewayAPI) {
        if(CollectionUtils.eitherNullOrEmpty(gatewayAPI.getOwner()))
            return Collections.emptyList();
        List<String> ownerList = new ArrayList<>();
        ownerList.add(gatewayAPI.getOwner());
        return ownerList;
    }
}
