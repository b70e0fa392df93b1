/*
 * Turns a SAML issuer alias into a tree of policy action parameters and attaches that tree to a
 * wrapped policy action. replaceTemplate reads the alias field by field and turns each set field
 * into a child parameter. Each child's value is a one-element string list, and enum and boolean
 * fields are stored through toString. Credential groups and extended parameters add one more level
 * of nesting under their own group parameter. All children collect in a local list, which is
 * wrapped in a single parent parameter and appended to the wrapper's list only as the last step.
 * The class keeps no state between calls apart from its static logger.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.SAMLIssuerAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Class SAMLIssuerAliasReplacer replaces SAML issuer alias value in the policy action.
 * <p>
 * The values of the SAML issuer alias are added to the policy action as one nested parameter
 * with the template key saml_issuer_config_params. Its parameters are, where set in the alias:
 * SAMLIssuerAliasName, issuerCommunicationMode, samlAssertion, issuerAuthScheme, issuerAuthMode,
 * issuerPolicy, wssCredentials (userName, password), kerberosCredentials (clientPrincipal,
 * servicePrincipal, servicePrincipalNameForm, requestDelegateToken), endpoint, appliesTo,
 * samlVersion, wsTrustVersion, keyStoreAlias, keyAlias, truststoreAlias, certificateAlias
 * and extendedParameters.
 *
 */

public class SAMLIssuerAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, SAMLIssuerAlias>{

	/** The Constant LOG_RES. */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(SAMLIssuerAliasReplacer.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/** The Constant logger. */
	private static final PGLogger logger = LOG_RES.logger();
	
	/**
	 * Builds one nested saml_issuer_config_params parameter and appends it to the wrapper's
	 * existing parameter list. Child parameters follow a fixed order, and each appears only if its
	 * alias field is set. Any exception is logged and rethrown unchecked, so the caller can tell a
	 * failed replacement from a successful one.
	 */
	@Override
	public void replaceTemplate(PolicyActionWrapper policyAction, SAMLIssuerAlias alias) {
			logger.debug("0004.0041");
			// The wrapper's list must be non-null. Otherwise the add at the end throws inside the
			// try, is logged and is rethrown.
			List<PolicyActionParameter> policyActionParametersList = policyAction.getParameters();
			// Children collect here rather than in the wrapper's list, so an exception before the
			// final add leaves the wrapper's parameters as they were. The order of the add calls
			// below fixes the order of the children.
			List<PolicyActionParameter> samlIssuerParametersList = new ArrayList<PolicyActionParameter>();
			
			try{				
				//Add SAML issuer parameters
				if(alias.getName() != null){
					// Each simple field follows the same pattern: a fresh single-value list, a
					// parameter created from the template key, then an add. For an alias named a1
					// with only a SAML version also set, the parent ends up with two children:
					// SAMLIssuerAliasName holding ["a1"], then samlVersion holding that version's
					// toString value.
					List<String> aliasName = new ArrayList<String>();
					aliasName.add(alias.getName());
					PolicyActionParameter aliasNameParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("SAMLIssuerAliasName", aliasName);
					samlIssuerParametersList.add(aliasNameParameter);
				}
					
				
				// Enum-typed fields are stored in their toString form. Only null is tested, so any
				// non-null value is added.
				if(alias.getIssuerCommunicationMode() != null){
					List<String> samlIssuerCommunicationModeList = new ArrayList<String>();
					samlIssuerCommunicationModeList.add(alias.getIssuerCommunicationMode().toString());
					PolicyActionParameter issuerCommunicationMode = ConvertorHelper.createPolicyActionParameterFromTemplateKey("issuerCommunicationMode" , samlIssuerCommunicationModeList);
					samlIssuerParametersList.add(issuerCommunicationMode);
				}					
				
				// Unlike the other string fields, the assertion ID is also skipped when it is an
				// empty string. An empty name or endpoint would still be added as an empty value.
				if(alias.getAssertionId() != null && !alias.getAssertionId().isEmpty()){
					List<String> assertionIdList = new ArrayList<String>();
					assertionIdList.add(alias.getAssertionId());
					PolicyActionParameter assertionId = ConvertorHelper.createPolicyActionParameterFromTemplateKey("samlAssertion", assertionIdList);
					samlIssuerParametersList.add(assertionId);
				}					
				
				if(alias.getIssuerAuthScheme() != null){
					List<String> samlIssuerAuthScheme = new ArrayList<String>();
					samlIssuerAuthScheme.add(alias.getIssuerAuthScheme().toString());
					PolicyActionParameter samlIssuerAuthSchemeParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("issuerAuthScheme" ,samlIssuerAuthScheme);
					samlIssuerParametersList.add(samlIssuerAuthSchemeParam);
				}
					
				
				if(alias.getIssuerAuthMode() != null){
					List<String> samlIssuerAuthModeList = new ArrayList<String>();
					samlIssuerAuthModeList.add(alias.getIssuerAuthMode().toString());
					PolicyActionParameter issuerAuthModeparam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("issuerAuthMode" ,samlIssuerAuthModeList);
					samlIssuerParametersList.add(issuerAuthModeparam);	
				}
					
				if(alias.getIssuerPolicy() != null){
					List<String> issuerPolicyList = new ArrayList<String>();
					issuerPolicyList.add(alias.getIssuerPolicy());
					PolicyActionParameter issuerPolicy = ConvertorHelper.createPolicyActionParameterFromTemplateKey("issuerPolicy" ,  issuerPolicyList);
					samlIssuerParametersList.add(issuerPolicy);
				}
					
				// Only the presence of the credentials object is tested. The userName and password
				// children are added whatever their values, so a null user name becomes a
				// one-element list holding null.
				if(alias.getWssCredentials() != null) {
					List<PolicyActionParameter> wssSecPolicyActionParametersList = new ArrayList<PolicyActionParameter>();
					// The group parameter gets an empty value list; its content lives in the
					// nested children set below.
					PolicyActionParameter wssCredsParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("wssCredentials", new ArrayList<String>());	
							
					List<String> userNameList = new ArrayList<String>();
					userNameList.add(alias.getWssCredentials().getUserName());
					PolicyActionParameter userNameParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("userName", userNameList);
					
					List<String> pwdList = new ArrayList<String>();
					pwdList.add(alias.getWssCredentials().getPassword());
					PolicyActionParameter pwdParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("password", pwdList);

					wssSecPolicyActionParametersList.add(userNameParameter);
					wssSecPolicyActionParametersList.add(pwdParameter);
					// The nested children are ordered userName, then password.
					wssCredsParameter.setParameters(wssSecPolicyActionParametersList);
					samlIssuerParametersList.add(wssCredsParameter);
				}
				
				// Builds a four-child group in the fixed order clientPrincipal, servicePrincipal,
				// servicePrincipalNameForm, requestDelegateToken. Of these, only
				// servicePrincipalNameForm is dereferenced here, so it must be non-null whenever
				// the credentials object exists, or the call throws and the catch rethrows it.
				if(alias.getKerberosCredentials() != null) {
					List<PolicyActionParameter> kerbPolicyActionParametersList = new ArrayList<PolicyActionParameter>();
					PolicyActionParameter kerbCredsParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("kerberosCredentials", new ArrayList<String>());	
							
					List<String> clientPrincipalList = new ArrayList<String>();
					clientPrincipalList.add(alias.getKerberosCredentials().getClientPrincipal());
					PolicyActionParameter clientPrincipalParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("clientPrincipal", clientPrincipalList);	
									
					List<String> servicePrincipalList = new ArrayList<String>();
					servicePrincipalList.add(alias.getKerberosCredentials().getServicePrincipal());
					PolicyActionParameter servicePrincipalParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("servicePrincipal", servicePrincipalList);	
									
					List<String> servicePrincipalNameFormList = new ArrayList<String>();
					servicePrincipalNameFormList.add(alias.getKerberosCredentials().getServicePrincipalNameForm().toString());		
					PolicyActionParameter servicePrincipalNameFormParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("servicePrincipalNameForm", servicePrincipalNameFormList);	
										
					List<String> reqDelegTokenist = new ArrayList<String>();
					// Boxing the primitive and calling toString yields exactly "true" or "false".
					reqDelegTokenist.add(Boolean.valueOf(alias.getKerberosCredentials().isRequestDelegateToken()).toString());
					PolicyActionParameter reqDelegTokenParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("requestDelegateToken", reqDelegTokenist);	
										
					kerbPolicyActionParametersList.add(clientPrincipalParameter);
					kerbPolicyActionParametersList.add(servicePrincipalParameter);
					kerbPolicyActionParametersList.add(servicePrincipalNameFormParameter);
					kerbPolicyActionParametersList.add(reqDelegTokenParam);
					kerbCredsParameter.setParameters(kerbPolicyActionParametersList);
					samlIssuerParametersList.add(kerbCredsParameter);
				}
					
				if(alias.getEndpoint() != null){
					List<String> endpointList = new ArrayList<String>();
					endpointList.add(alias.getEndpoint());
					PolicyActionParameter endpoint = ConvertorHelper.createPolicyActionParameterFromTemplateKey("endpoint", endpointList);
					samlIssuerParametersList.add(endpoint);
				}
				
				if(alias.getAppliesTo() != null){
					List<String> appliesToList = new ArrayList<String>();
					appliesToList.add(alias.getAppliesTo());
					PolicyActionParameter appliesTo = ConvertorHelper.createPolicyActionParameterFromTemplateKey("appliesTo", appliesToList);
					samlIssuerParametersList.add(appliesTo);
				}
				
				if(alias.getSamlVersion() != null){
					List<String> samlVersionList = new ArrayList<String>();
					samlVersionList.add(alias.getSamlVersion().toString());
					PolicyActionParameter samlVersion = ConvertorHelper.createPolicyActionParameterFromTemplateKey("samlVersion", samlVersionList);
					samlIssuerParametersList.add(samlVersion);
				}
				
				if(alias.getWsTrustVersion() != null){
					List<String> wsTrustVersionList = new ArrayList<String>();
					wsTrustVersionList.add(alias.getWsTrustVersion().toString());
					PolicyActionParameter wsTrustVersion = ConvertorHelper.createPolicyActionParameterFromTemplateKey("wsTrustVersion", wsTrustVersionList);
					samlIssuerParametersList.add(wsTrustVersion);
				}
				
				// Each of the four sign-and-encrypt values is checked on its own, together with a
				// null check on the config itself. A config with only a key alias set therefore
				// adds just keyAlias. The order is keyStoreAlias, keyAlias, truststoreAlias,
				// certificateAlias.
				if(alias.getSignAndEncryptConfig() != null && alias.getSignAndEncryptConfig().getKeyStoreAlias() != null ){
					List<String> keystoreAliasList = new ArrayList<String>();
					keystoreAliasList.add(alias.getSignAndEncryptConfig().getKeyStoreAlias());
					PolicyActionParameter keystoreAliasParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("keyStoreAlias", keystoreAliasList);
					samlIssuerParametersList.add(keystoreAliasParameter);
				}
				if(alias.getSignAndEncryptConfig() != null && alias.getSignAndEncryptConfig().getKeyAlias() != null ){
					List<String> keyAliasList = new ArrayList<String>();
					keyAliasList.add(alias.getSignAndEncryptConfig().getKeyAlias());
					PolicyActionParameter keyParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("keyAlias", keyAliasList);
					samlIssuerParametersList.add(keyParameter);
				}
				if(alias.getSignAndEncryptConfig() != null && alias.getSignAndEncryptConfig().getTruststoreAlias() != null ){
					List<String> truststoreAliasList = new ArrayList<String>();
					truststoreAliasList.add(alias.getSignAndEncryptConfig().getTruststoreAlias());
					PolicyActionParameter truststoreAliasParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("truststoreAlias", truststoreAliasList);
					samlIssuerParametersList.add(truststoreAliasParameter);
				}
				if(alias.getSignAndEncryptConfig() != null && alias.getSignAndEncryptConfig().getCertificateAlias() != null ){
					List<String> certificateAliasList = new ArrayList<String>();
					certificateAliasList.add(alias.getSignAndEncryptConfig().getCertificateAlias());
					PolicyActionParameter certificateAliasParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("certificateAlias", certificateAliasList);
					samlIssuerParametersList.add(certificateAliasParameter);
				}
				// A non-null but empty map still adds an extendedParameters group with an empty
				// child list.
				if(alias.getExtendedParameters() != null){
					List<PolicyActionParameter> extendedParametersList = new ArrayList<PolicyActionParameter>();
					// Child order follows the map's own key iteration order. Each entry becomes a
					// child whose template key is the map key and whose one value is the mapped
					// string, so an entry timeout -> 30 becomes a timeout parameter holding
					// ["30"].
					Iterator<String> iterator = alias.getExtendedParameters().keySet().iterator();
					
					while(iterator.hasNext()) {
																
						List<String> keyList = new ArrayList<String>();			
						String key = iterator.next();
						String value= alias.getExtendedParameters().get(key);
						keyList.add(value);						
						PolicyActionParameter extenddedParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey(key, keyList);
						extendedParametersList.add(extenddedParameter);
					}
					
					// The group is built with the plain constructor and setTemplateKey rather than
					// through ConvertorHelper, so no value list is passed to it.
					PolicyActionParameter	extenddedParameter = new PolicyActionParameter();
					extenddedParameter.setTemplateKey("extendedParameters");
					extenddedParameter.setParameters(extendedParametersList);

					samlIssuerParametersList.add(extenddedParameter);
					
				}					
					// The parent is added even when no alias field was set; in that case it has an
					// empty child list.
					PolicyActionParameter samlIssuerParameters = new PolicyActionParameter();
					samlIssuerParameters.setTemplateKey("saml_issuer_config_params");
					samlIssuerParameters.setParameters(samlIssuerParametersList);
					// Appends rather than replaces. Any parameters already in the wrapper stay,
					// and calling this twice on the same wrapper adds a second
					// saml_issuer_config_params entry.
					policyActionParametersList.add(samlIssuerParameters);
					logger.debug("0004.0042");
			}catch(Exception e){
				// Logged and rethrown, so the alias update does not continue without this parameter.
				logger.error("0004.0040",e);
				// Wrapping in RuntimeException keeps the method free of a throws clause while
				// passing on checked and unchecked failures alike, with the original exception
				// kept as the cause.
				throw new RuntimeException(e);
			}
			
	}

}
