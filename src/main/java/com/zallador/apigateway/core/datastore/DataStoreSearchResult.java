package com.zallador.apigateway.core.datastore;

import java.util.List;
import java.util.Map;

/**
 * One page of a data store search: the entities found, the same entities by document id, the
 * scroll id to fetch the next page (empty when there is none) and the number of entities.
 */
public class DataStoreSearchResult<T> {

    private final List<T> entities;
    private final Map<String, T> entityIDMap;
    private final String scrollId;
    private final int count;

    public DataStoreSearchResult(List<T> entities, Map<String, T> entityIDMap, String scrollId, int count) {
        this.entities = entities;
        this.entityIDMap = entityIDMap;
        this.scrollId = scrollId;
        this.count = count;
    }

    public List<T> getEntities() {
        return entities;
    }

    public Map<String, T> getEntityIDMap() {
        return entityIDMap;
    }

    public String getScrollId() {
        return scrollId;
    }

    public int getCount() {
        return count;
    }

    /**
     * The last entity of this page, or null when the page is empty.
     */
    public T getLastEntity() {
        return entities == null || entities.isEmpty() ? null : entities.get(entities.size() - 1);
    }
}
