/*
 * Accepts an Application only when its name equals the given name, its owner equals tenant + ":" +
 * userId and it is not a subscription; for example, tenant "t1" and user "u7" require the owner
 * "t1:u7".
 */
package com.zallador.apigateway.managers.application;

import com.zallador.apigateway.api.model.application.Application;

import java.util.function.Predicate;

class MatchingApplicationPredicate implements Predicate<Application> {

	private String userId;
	private String appName;
	private String tenant;
	
	MatchingApplicationPredicate(String userId,String appName,String tenant) {

		this.userId = userId;
		this.appName = appName;
		this.tenant = tenant;
		
	}
	
	@Override
	public boolean test(Application application) {

		return application.getName().equals(appName) && application.getOwner().equals(tenant + ":" + userId) && !application.getSubscription(); 
	}

}
