/*
 * Builds an OAuthProvider for an authorization server alias by combining three lookups keyed on
 * the alias's provider name. The first is a client metadata mapping from the alias manager bean,
 * which decides credential generation; the second is a metadata builder from
 * OAuth2ClientMetadata.BuilderFactory. The third is a set of endpoint templates derived from the
 * alias's dynamic client registration endpoint. One shared instance is exposed through getInstance
 * and keeps no state between calls.
 */
package com.zallador.pg.oauth2.thirdparty;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoint;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Class which gets the details of the OAuth 2.0 provider.
 */
public class OAuth2ProviderFactory {


	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final OAuth2ProviderFactory instance = new OAuth2ProviderFactory();
	
	public static OAuth2ProviderFactory getInstance() {
		return instance;
	}
	
	/**
	 * Resolves the client metadata mapping registered under the alias's provider name; a null
	 * alias or provider name returns null before the alias manager is touched.
	 */
	private ClientMetadataMapping getProvider(AuthServerAlias authServerAlias)  {
	    
        if (authServerAlias == null || authServerAlias.getProviderName() == null) {
            return null;
        }
        // The alias manager is fetched from the bean registry on every call rather than held in a
        // field.
        AliasManager manager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        
        Alias mapping = manager.getAlias(authServerAlias.getProviderName());
        // An alias found under that name but of another type is treated as absent, so callers see
        // null either way.
        if(mapping != null && AliasType.clientMetadataMapping == mapping.getType()) {
            return (ClientMetadataMapping) (Object) mapping;
        }
        
        return null;
	}

	/**
	 * Returns OAuth 2.0 provider details
	 * 
	 * @param authServerAlias the authorization server alias
	 * @return the provider details
	 */
	public OAuthProvider getOAuth2Provider(AuthServerAlias authServerAlias) {
		           
	    // The mapping may be null here; it only feeds the generateCredentials flag below, which is
	    // then false.
	    ClientMetadataMapping provider = getProvider(authServerAlias);
		
		// The alias must carry a DCR endpoint, since its registration endpoint and auth info are
		// read unconditionally; the provider name keys both the builder lookup and the provider's
		// name.
		return new OAuthProvider(authServerAlias.getProviderName(), 
				OAuth2ClientMetadata.BuilderFactory.getBuilder(authServerAlias.getProviderName()),
				getStandardEndpointDetails(authServerAlias.getDcrEndpoint().getClientRegistrationEndpoint()),
				authServerAlias.getDcrEndpoint().getAuthInfo(), (provider != null && provider.isGenerateCredentials()));
		
	}

	
	private OAuth2Endpoints getPingFederateEndpointDetails(OAuth2Endpoint clientRegistrationEndpoint) {
			
		OAuth2Endpoints endpointDetails = new OAuth2Endpoints();
		endpointDetails.setEndpoint(OAuth2Endpoints.Type.CLIENT_REGISTRATION, clientRegistrationEndpoint);
		String suffix="";
		if (clientRegistrationEndpoint != null && clientRegistrationEndpoint.getEndpoint() != null && !clientRegistrationEndpoint.getEndpoint().endsWith("/")) {
			suffix="/";				
			endpointDetails.setEndpoint(OAuth2Endpoints.Type.CLIENT_READ, new OAuth2Endpoint(clientRegistrationEndpoint, clientRegistrationEndpoint.getEndpoint()+suffix+"{client_id}"));
			endpointDetails.setEndpoint(OAuth2Endpoints.Type.CLIENT_UPDATE, new OAuth2Endpoint(clientRegistrationEndpoint, clientRegistrationEndpoint.getEndpoint()));
			endpointDetails.setEndpoint(OAuth2Endpoints.Type.CLIENT_DELETE, new OAuth2Endpoint(clientRegistrationEndpoint, clientRegistrationEndpoint.getEndpoint() + suffix + "{client_id}"));
		}

		return endpointDetails;
	}
	
	/**
	 * Sets the registration endpoint as given and, when its URL is non-null and lacks a trailing
	 * slash, adds read, update and delete entries that share its settings and append the client id
	 * placeholder; for example "/register" yields "/register/{client_id}" for all three.
	 */
	private OAuth2Endpoints getStandardEndpointDetails(OAuth2Endpoint clientRegistrationEndpoint) {
		
		OAuth2Endpoints endpointDetails = new OAuth2Endpoints();
		endpointDetails.setEndpoint(OAuth2Endpoints.Type.CLIENT_REGISTRATION, clientRegistrationEndpoint);
		String suffix="";
		if (clientRegistrationEndpoint != null && clientRegistrationEndpoint.getEndpoint() != null && !clientRegistrationEndpoint.getEndpoint().endsWith("/")) {
			suffix="/";		
			
			endpointDetails.setEndpoint(OAuth2Endpoints.Type.CLIENT_READ, new OAuth2Endpoint(clientRegistrationEndpoint, clientRegistrationEndpoint.getEndpoint()+suffix+"{client_id}"));
			endpointDetails.setEndpoint(OAuth2Endpoints.Type.CLIENT_UPDATE, new OAuth2Endpoint(clientRegistrationEndpoint, clientRegistrationEndpoint.getEndpoint()+suffix+"{client_id}"));
			endpointDetails.setEndpoint(OAuth2Endpoints.Type.CLIENT_DELETE, new OAuth2Endpoint(clientRegistrationEndpoint, clientRegistrationEndpoint.getEndpoint()+suffix+"{client_id}"));
		}

		return endpointDetails;
	}

	

}
