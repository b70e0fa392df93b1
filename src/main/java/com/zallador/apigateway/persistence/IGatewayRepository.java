/*
 * Declares a storage contract for one entity type T: writing entities (index, update), reading by
 * id or all at once, and listing, counting or deleting through a GatewayQuery.RootQuery. The
 * RootQuery type argument matches what each call works with: T for listing, Integer for counting,
 * Void for deleting.
 */
package com.zallador.apigateway.persistence;

import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;
import java.util.Map;

public interface IGatewayRepository<T> {

  String getTypeName();

  void index(T entity);

  void index(T entity, boolean flag);

  T findOne(String id);

  List<T> findAll();

  List<T> findRecords(GatewayQuery.RootQuery<T> query);

  void update(T entity);

  void delete(String id);

  void delete(String id, boolean flag);

  void deleteGraceful(String id, boolean flag);

  int count(GatewayQuery.RootQuery<Integer> query);

  long deleteByQuery(GatewayQuery.RootQuery<Void> query, int maxLoadSize, boolean flag);

  @Deprecated
  List<TransactionResponse> getCountBasedonFiltersAndRange(Map<String, String> filters, String field, String from, String to, int start, int size, List<String> fields);
}
