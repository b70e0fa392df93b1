/*
 * Ranks policy stage keys by a fixed number so callers can order stages, lower numbers first; the
 * static block fills the lookup once at class load and getPriority only reads it.
 */
package com.zallador.apigateway.api.model.policy;

import java.util.HashMap;
import java.util.Map;

public class EnforcementInfoPrioriy {
	private static Map<String, Integer> categoryPriorityMap = new HashMap<String, Integer>();
	
	static {
		categoryPriorityMap.put("threatProtection", 1);
    categoryPriorityMap.put("transport", 2);
    categoryPriorityMap.put("IAM", 3);
    categoryPriorityMap.put("requestPayloadProcessing", 4);
    categoryPriorityMap.put("routing", 5);
    categoryPriorityMap.put("LMT", 6);
    categoryPriorityMap.put("responseProcessing", 7);
    categoryPriorityMap.put("responseFaultProcessing", 8);
    categoryPriorityMap.put("urlRewriterProcessing", 9);
  }
	
	/**
	 * Matching is exact and case-sensitive, so "routing" gives 5 while "Routing" falls through to
	 * 99, after every listed stage.
	 */
	public static int getPriority(String stageKey) {
	  Integer prio = categoryPriorityMap.get(stageKey);
		if (prio != null) {
			return prio;
		}
		
		//Consider this as least priority
		return 99;
	}
}
