package com.zallador.pg.oauth2.thirdparty.scope;

import com.zallador.pg.oauth2.thirdparty.OAuthProvider;

public class ScopeCreatorFactory {
	
	/**
	 * Any configured ESB scope service, even a blank one, selects GenericScopeCreator. Otherwise a
	 * provider named "pingfederate", in any letter case, gets PingFederateScopeCreator, and every
	 * other provider gets StandardScopeCreator.
	 */
	public static ScopeCreator getScopeCreatorFor(OAuthProvider provider) {
		if(provider.getMetadataBuilder().getMetadataMapping().getScopeManagementESBService() != null)
			return new GenericScopeCreator(provider);
		
		if("pingfederate".equalsIgnoreCase(provider.getName()))
			return new PingFederateScopeCreator(provider);
		return new StandardScopeCreator(provider);
	}

}
