package com.zallador.pg.api;

import java.util.List;
import java.util.Map;

/**
 * What every entity manager offers to promotion, rollback and bulk deletion.
 */
public interface IBaseManager {

    void deleteEntities(List<String> ids) throws Exception;

    /**
 * Adds to the map the entities of other kinds that the given entities depend on without being
 * required. A manager without such dependencies adds nothing.
 */
default void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> values) {
};
}
