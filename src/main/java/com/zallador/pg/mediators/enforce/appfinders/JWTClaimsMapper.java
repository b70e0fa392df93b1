/*
 * Combines the client id keys and the audience keys of an application into one ordered set, client
 * ids first. Either mapper may be null and is then skipped. A value that is both a client id and
 * an audience appears once, in its client id position.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import java.util.Collection;
import java.util.LinkedHashSet;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;

/**
 * Indexes an application by the JWT claims that identify it: the client ids and the audiences of its
 * authentication strategies.
 */
public class JWTClaimsMapper implements Mapper<Application> {

    private final ClientIdMapper clientIdMapper;

    private final AudienceMapper audienceMapper;

    public JWTClaimsMapper(ClientIdMapper clientIdMapper, AudienceMapper audienceMapper) {
        this.clientIdMapper = clientIdMapper;
        this.audienceMapper = audienceMapper;
    }

    @Override
    public Collection<String> index(Application application) {
        Collection<String> keys = new LinkedHashSet<String>();
        if (clientIdMapper != null) {
            keys.addAll(clientIdMapper.index(application));
        }
        if (audienceMapper != null) {
            keys.addAll(audienceMapper.index(application));
        }
        return keys;
    }
}
