/*
 * Maps each alias type to a validator: a static block fills a map from AliasType to a supplier and
 * then wraps it unmodifiable, and getAliasValidator asks the supplier for a fresh validator on
 * every call. Types missing from the map fall back to the base AliasValidator. The factory is an
 * eagerly created singleton with a private constructor.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class AliasValidatorFactory {
	private static AliasValidatorFactory aliasValidatorFactory = new AliasValidatorFactory();
	
	/**
	 * Suppliers, not instances, are stored, so callers never share a validator object.
	 */
	private static Map<AliasType, Supplier<IAliasValidator>> validators;
	
	static {
		validators = new HashMap<AliasType, Supplier<IAliasValidator>>();
		validators.put(AliasType.webmethods, () -> new WebmethodsAliasValidator());
		validators.put(AliasType.thirdpartyOAuth2, () -> new ThirdPartyOAuth2AliasValidator());
		validators.put(AliasType.httpTransportSecurity, () -> new HTTPTransportSecurityAliasValidator());
		validators.put(AliasType.soapMessageSecurity, () -> new SOAPMessageSecurityAliasValidator());
		validators.put(AliasType.samlIssuer, () -> new SAMLIssuerAliasValidator());
		validators.put(AliasType.transformation, () -> new TransformationAliasValidator());
		validators.put(AliasType.openIDProvider, () -> new OpenIDProviderAliasValidator());
		validators.put(AliasType.clientMetadataMapping, () -> new ClientMetadataMappingValidator());
		validators.put(AliasType.serviceRegistryAlias, () -> new ServiceRegistryAliasValidator());
		validators.put(AliasType.authServerAlias, () -> new AuthServerAliasValidator());
		validators.put(AliasType.awsConfigurationAlias, () -> new AWSConfigurationAliasValidator());
		validators.put(AliasType.isConfigurationAlias, () -> new ISConfigurationAliasValidator());
		// The wrapper blocks later changes to the mapping.
		validators = Collections.unmodifiableMap(validators);
	}
	
	private AliasValidatorFactory() {
		
	}
	
	public static AliasValidatorFactory getInstance() {
        return aliasValidatorFactory;
    }
	
	public IAliasValidator getAliasValidator(Alias alias) {
		Supplier<IAliasValidator> validatorSupplier = validators.get(alias.getType());
		// A null type also lands here, since the map holds no null key.
		if (validatorSupplier == null) {
			return new AliasValidator<Alias>();
		}
		return validatorSupplier.get();
	}
}
