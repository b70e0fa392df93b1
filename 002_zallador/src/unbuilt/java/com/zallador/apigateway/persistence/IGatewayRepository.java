package com.zallador.apigateway.persistence;

import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;
import java.util.Map;

/**
 * Generic store for one entity type T; each implementation serves the type named by getTypeName.
 */
public interface IGatewayRepository<T> {

    /**
     * Retrieve the name of the repository.
     * 
     * @return returns the name of this repository
     */
    public String getTypeName();

    /**
     * Save the entity.
     * @param aentity The entity to save.
     */
    public void index(T aentity);
    
    /**
     * Same as index(T), with sync choosing whether the write is made synchronously.
     */
    public void index(T aentity, boolean sync);

    /**
     * Search Repository by Id.
     * @param anId Id to search repository.
     */
    public T findOne(String anId);
    
    /**
     * Find all entities in this repository.
     */
    public List<T> findAll();

    /**
     * Search repository by Query.
     * @param gatewayQuery Query to search repository.
     */
    public List<T> findRecords(GatewayQuery.RootQuery<T> gatewayQuery);

    /**
     * Update the entity.
     * @param aentity The entity needs to be updated.
     */
    public void update(T aentity);

    /**
     * Delete entity by Id.
     * @param anId Id of entity need to delete
     */
    public void delete(String anId);

    /**
     * Same as delete(String), with sync choosing whether the delete is made synchronously.
     */
    public void delete(String anId, boolean sync);

    /**
     * Count entities by Query.
     * @param rootQuery Query to count the number of results
     */
    public int count(GatewayQuery.RootQuery<Integer> rootQuery);
    
    @Deprecated
    public List<TransactionResponse> getCountBasedonFiltersAndRange(Map<String, String> in_fieldMap, String matchType,
            String interval, String timezone, int min_doc_count, int count, List<String> apiMethods);

    /**
     * Deletes every entity matching rootQuery, with scrollSize setting the batch size of each
     * scroll.
     */
    public void deleteByQuery(GatewayQuery.RootQuery<Void> rootQuery, int scrollSize);
}
