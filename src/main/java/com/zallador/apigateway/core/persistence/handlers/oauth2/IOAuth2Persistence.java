/*
 * Generic contract to save, fetch by string id, delete and list OAuth2 objects.
 */
package com.zallador.apigateway.core.persistence.handlers.oauth2;

import java.util.Collection;

public interface IOAuth2Persistence<T> {

    void save(T token);
    
    T get(String id);
    
    void delete(String id);
    
    Collection<T> getAll();

}
