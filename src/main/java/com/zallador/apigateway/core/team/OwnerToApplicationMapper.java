/*
 * Keys an application by its owner in a one-element list. When the owner is null or empty
 * according to CollectionUtils.eitherNullOrEmpty, the result is empty. The application argument is
 * dereferenced without a null check.
 */
package com.zallador.apigateway.core.team;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OwnerToApplicationMapper implements Mapper<Application> {
    @Override
    public Collection<String> index(Application application) {
        if(CollectionUtils.eitherNullOrEmpty(application.getOwner()))
            return Collections.emptyList();
        List<String> ownerList = new ArrayList<>();
        ownerList.add(application.getOwner());
        return ownerList;
    }
}
