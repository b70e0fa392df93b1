/*
 * Indexes a User for a cache mapper by login ID. A null user yields no keys; any other user yields
 * exactly one key, its login ID.
 */
package com.zallador.apigateway.core.user.locale;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.umc.User;

import java.util.Collection;
import java.util.Collections;

public class UserLocaleMapper implements Mapper<User> {

    @Override
    public Collection<String> index(User value) {
        if (value == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(value.getLoginId());
    }
}
