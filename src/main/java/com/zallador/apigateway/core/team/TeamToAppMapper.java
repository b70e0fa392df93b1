/*
 * Keys an access control list by the ids of its team entries, but only when its entity type is
 * APPLICATIONS; any other type gives an empty collection. Null team entries are skipped, and
 * collecting into a set merges repeated ids. For example, entries [t1, null, t1] give {t1}.
 */
package com.zallador.apigateway.core.team;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

public class TeamToAppMapper implements Mapper<AccessControlList> {
    @Override
    public Collection<String> index(AccessControlList accessControlList) {
        if(accessControlList == null || CollectionUtils.eitherNullOrEmpty(accessControlList.getTeamAccessControlList()))
            return Collections.emptyList();
        if(GatewayEntityType.APPLICATIONS != accessControlList.getGatewayEntityType())
            return Collections.emptyList(); // Index only acls of applications
        return accessControlList.getTeamAccessControlList().stream().filter(Objects::nonNull).map(a -> a.getId()).collect(Collectors.toSet());
    }
}
