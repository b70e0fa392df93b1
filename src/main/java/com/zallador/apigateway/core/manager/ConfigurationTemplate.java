/*
 * Builds an updated Configuration whose "_entityIds" property has been changed by a
 * caller-supplied function, leaving the fetched configuration object untouched. It looks up the
 * current configuration through the configManager bean, works on copies of its properties and id
 * collection, and stamps the result with the current user and the same config id.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.alias.ConfigMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.BaseUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ConfigurationTemplate {
	
	/**
	 * Runs the given lambda function on the entity id set of the mapped configuration
	 * @param mappedObj
	 * @param lambda
	 * @return
	 */
	public Configuration execute(ConfigMapper mappedObj,Function<Set<String>, Boolean> lambda) {
		ConfigurationManager configMgr = (ConfigurationManager)BeanConfigUtil.getInstance().getBean("configManager");
		Configuration config = configMgr.getConfiguration(mappedObj.getConfigId());
		Configuration.Builder builder = new Configuration.Builder();
		builder.withUserName(BaseUtils.getCurrentUser()); 
		Map<String, Object> propertiesToSet = new HashMap<>();
		Map<String, Object> properties = config.getProperties();
		if (properties!=null){
			propertiesToSet.putAll(properties);
		}
		// The stored ids are copied into a HashSet so duplicates collapse; with ["a","b"] and an
		// add of "a", the set stays {"a","b"}.
		Collection<String> entityIds = (Collection<String>)propertiesToSet.get("_entityIds"); 
		
		Set<String> entityIdset = null; 
		if(entityIds != null) {
			entityIdset = new HashSet<String>(entityIds);
		} else {
			entityIdset = new HashSet<String>();
		}
		// The Boolean the function returns is ignored.
		lambda.apply(entityIdset); 

		propertiesToSet.put("_entityIds",entityIdset);
 		return builder.withProperties(propertiesToSet).withConfigId(config.getConfigId()).build();
	}
}
