package com.zallador.apigateway.core.manager.helper;

import com.zallador.apigateway.api.model.policy.EGPolicyIndexRepo;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.core.persistence.handlers.EGPolicyIndexRepoPersistanceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * class for helper methods to perform EG-POLICY tasks
 *
 */
public class EGPolicyUtils {

	private static EGPolicyIndexRepo egPolicyIndexRepo;
	private static List<String> egPolicyDENYList;
	private static List<String> egPolicyALERTList;
	private static String id = "";
	private static EGPolicyIndexRepoPersistanceHandler egPolicyIndexRepoPersistanceHandler;

	/**
	 * Sets the persistance handler
	 * @param egPolicyIndexRepoPersistanceHandler
	 **/
	public static void setPesistnaceHandler(
			EGPolicyIndexRepoPersistanceHandler egPolicyIndexRepoPersistanceHandler) {

		// Must be set before getEGPolicyLists or updateEGPolicyList is called; both dereference
		// this handler.
		EGPolicyUtils.egPolicyIndexRepoPersistanceHandler = egPolicyIndexRepoPersistanceHandler;
	}

	/**
	 * after any changes to lists
	 * update the repo.
	 * */
	public static void updateEGPolicyList() {

		// Writes the current static lists back into the loaded repo, so getEGPolicyLists must have
		// run first or egPolicyIndexRepo is null.
		egPolicyIndexRepo.setEGPolicyDENYList(egPolicyDENYList);
		egPolicyIndexRepo.setEGPolicyALERTList(egPolicyALERTList);
		egPolicyIndexRepo.setId(checkId(egPolicyIndexRepo));

		egPolicyIndexRepoPersistanceHandler.updateEGPolicyLists(egPolicyIndexRepo);
		
	}
	
	/**
	 * Get the EG Policy List from the repo
	* */
	public static void getEGPolicyLists(){
	
		// Replaces the static lists with the persisted ones, so in-memory edits not yet saved
		// through updateEGPolicyList are discarded.
		egPolicyIndexRepo = egPolicyIndexRepoPersistanceHandler.getEGPolicyLists();

		egPolicyDENYList = egPolicyIndexRepo.getEGPolicyDENYList();
		egPolicyALERTList = egPolicyIndexRepo.getEGPolicyALERTList();
		id = egPolicyIndexRepo.getId();
	}
	
	/**
	 * Get the EG Policy DENY List 
	* */
	public static List<String> getDenyList(){
		// Returns the live static list, not a copy; changes through it also change the index.
		return egPolicyDENYList;
	}
	
	/**
	 * Get the EG Policy ALERT List 
	* */
	public static List<String> getAlertList(){
		return egPolicyALERTList;
	}

	/**
	 * Adds new policy to index based on the ruleType
	 * @param ruleType 
	 * @param Id
	 * */
	public static void addIndex(String ruleType, String Id) {

		// Appends to the end of the list, giving the lowest position in that rule type. There is
		// no duplicate check, and any other rule type is ignored.
		if ("DENY".equalsIgnoreCase(ruleType)) {
			egPolicyDENYList.add(Id);
		}

		if ("ALERT".equalsIgnoreCase(ruleType)) {
			egPolicyALERTList.add(Id);
		}
	}

	/**
	 * delete policy from the index lists
	 * @param Id 
	 * */
	public static void deleteIndex(String Id) {

		// List.remove(Object) drops only the first occurrence of the id.
		if (egPolicyDENYList.contains(Id)) {
			egPolicyDENYList.remove(Id);
		}

		if (egPolicyALERTList.contains(Id)) {
			egPolicyALERTList.remove(Id);
		}
	}

	/**
	 * returns a sorted list of policy based on the eg policy repo
	 * @param list orginal policy list
	 * @return sorted policy list 
	 * */
	public static List<Policy> getSortedPolicyList(List<Policy> list) {

		// The order always comes from the persisted index, not from any unsaved static lists.
		getEGPolicyLists();

		Map<String, Policy> orderedMap = new LinkedHashMap<String, Policy>();
		Map<String, Policy> policyMap = new HashMap<String, Policy>();
		
		// If two input policies share an id, the later one wins.
		for (Policy policy : list) {
			policyMap.put(policy.getId(),policy);
		}

		//insert all deny policies to the orderd map based on order
		for (String policyId : egPolicyDENYList) {			
			if(policyMap.get(policyId)!=null){
				orderedMap.put(policyId,policyMap.get(policyId));
			}
		}
		//insert all alert policies to the orderd map based on order
		for (String policyId : egPolicyALERTList) {			
			if(policyMap.get(policyId)!=null){
				orderedMap.put(policyId,policyMap.get(policyId));
			}
		}
		
		return new ArrayList<Policy>(orderedMap.values());
	}

	/**
	 * When action has changed for a policy then update the index based on that
	 * @param actionAtImport current rule type of the policy
	 * @param existingAction new action of the policy
	 * @param Id id of the policy
	 * 
	 * */
	public static void updateIndexForActionChange(String actionAtImport,String existingAction, String Id) {

		// existingAction is the new action. The id is moved to the end of the target list, so it
		// loses its old position.
		if(!actionAtImport.equalsIgnoreCase(existingAction)){
			if("DENY".equalsIgnoreCase(existingAction)){
				egPolicyDENYList.add(Id);
				egPolicyALERTList.remove(Id);
			}
			
			if("ALERT".equalsIgnoreCase(existingAction)){
				egPolicyDENYList.remove(Id);
				egPolicyALERTList.add(Id);
				
			}
		}
	}
	
	/**
	 *  swaps a polices values one row upwards or dowmnward
	 * @param ruleType 
	 * @param moveUpOrDown
	 * @param Id 
	 * 
	 * */
	public static void swapIndexValue(String ruleType,String moveUpOrDown, String Id) {

		if ("DENY".equalsIgnoreCase(ruleType)) {
			int index = egPolicyDENYList.indexOf(Id);
			// Any value other than "moveup", in any case, moves the policy down.
			if ("moveup".equalsIgnoreCase(moveUpOrDown)) {
				if (index > 0) {
					// Postfix decrement passes the old index first, so index 3 swaps with 2.
					Collections.swap(egPolicyDENYList, index--, index);
				}
			} else {
				if (index >= 0 && index < egPolicyDENYList.size() - 1) {

					// Postfix increment passes the old index first, so index 2 swaps with 3.
					Collections.swap(egPolicyDENYList, index++, index);
				}
			}
		}
		if ("ALERT".equalsIgnoreCase(ruleType)) {
			int index = egPolicyALERTList.indexOf(Id);
			if ("moveup".equalsIgnoreCase(moveUpOrDown)) {
				if (index > 0) {
					Collections.swap(egPolicyALERTList, index--, index);
				}
			} else {
				if (index >= 0 && index < egPolicyALERTList.size() - 1) {
					Collections.swap(egPolicyALERTList, index++, index);
				}
			}
		}
	}

	private static String checkId(EGPolicyIndexRepo egPolicyIndexRepo) {

		String id = null;
		if (egPolicyIndexRepo.getId() != null) {
			id = egPolicyIndexRepo.getId();
		}

		// A missing or empty id gets a fresh random UUID, so the saved repo always has an id.
		if (id == null || id.isEmpty()) {
			return UUID.randomUUID().toString();
		} else {
			return id;
		}
	}
}
