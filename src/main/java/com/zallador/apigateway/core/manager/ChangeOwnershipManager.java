/*
 * Contract for moving items to a new owner, plus a variant that takes raw maps and returns typed
 * items; implementations share one static ObjectMapper.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;

public interface ChangeOwnershipManager<T> {
	public static ObjectMapper mapper = new ObjectMapper();
	public void changeOwnership(List<T> subs, String configId, String updatedControler, List<String> optype) throws Exception ;
	public List<T> changeOwnership(List<LinkedHashMap> subs) ;
}
