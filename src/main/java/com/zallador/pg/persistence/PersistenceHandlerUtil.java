/*
 * Resolves the persistence handler of an entity type. It looks up the persistence handler factory
 * bean by its bean name and asks that factory for the type's handler.
 */
package com.zallador.pg.persistence;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Gives the persistence handler of an entity type from the configured persistence handler
 * factory.
 */
public final class PersistenceHandlerUtil {

    private PersistenceHandlerUtil() {
    }

    /**
     * The caller chooses K and V. The unchecked cast means a wrong choice fails only later, with a
     * ClassCastException where the handler's keys or values are used.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> PersistenceHandler.GatewayPersistenceHandler<K, V> getPersistenceHandler(GatewayEntityType entityType) {
        // The bean is looked up again on every call rather than cached, so a replaced factory bean
        // is picked up.
        IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance()
                .getBean(IPersistenceHandlerFactory.BEAN_NAME);
        return factory.getPersistenceHandler(entityType);
    }
}
