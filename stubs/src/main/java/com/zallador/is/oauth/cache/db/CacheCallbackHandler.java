// Stand-in for the host server's OAuth server (not served by any registry): only the members this project calls.
package com.zallador.is.oauth.cache.db;

/** Receives each object a persistor loads. */
public interface CacheCallbackHandler<T> {

    void process(T object);
}
