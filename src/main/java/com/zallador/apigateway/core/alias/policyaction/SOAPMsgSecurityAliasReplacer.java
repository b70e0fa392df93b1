/*
 * Turns a SOAP message security alias into one nested parameter tree and appends it to a policy
 * action's parameter list. replaceTemplate checks each alias field in a fixed order, wraps each
 * set value in a one-element string list, and builds a child parameter from it with
 * ConvertorHelper under a fixed template key. Credentials become sub-groups that hold their own
 * child lists. The wrapper's parameter list is the only outside state changed, and it gets a
 * single add once every child has been built.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.SOAPMessageSecurityAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class SOAPMsgSecurityAliasReplacer replaces SOAP message security alias values in the policy
 * action. The values are added as one nested parameter with the template key
 * soap_message_security_params. Its children are, where set in the alias: aliasName, authType,
 * authMode, wssCredentials (userName, password), kerberosCredentials (clientPrincipal,
 * servicePrincipal, servicePrincipalNameForm, requestDelegateToken), samlIssuerConfig,
 * keyStoreAlias, keyAlias, truststoreAlias and certificateAlias.
 */
public class SOAPMsgSecurityAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, SOAPMessageSecurityAlias>{

	/** The Constant LOG_RES. */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(SOAPMsgSecurityAliasReplacer.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/** The Constant logger. */
	private static final PGLogger logger = LOG_RES.logger();
	
	/**
	 * Any exception is logged and rethrown unchecked, so the caller sees the failure.
	 */
	@Override
	public void replaceTemplate(PolicyActionWrapper policyAction, SOAPMessageSecurityAlias alias) {

		// Logged before the try, so this entry message appears even when the build fails; the exit
		// message below is reached only on success.
		logger.debug("0004.0043");
		// getParameters is also called inside the try, so a failure while reading the wrapper's
		// list is logged and wrapped the same way as a failure while building.
		try{
			// A null list only fails at the final add, which is logged and rethrown.
			List<PolicyActionParameter> policyActionParametersList = policyAction.getParameters();	
			// The order of the checks below sets the order of the group's children; a null field
			// just skips its child and leaves no placeholder.
			List<PolicyActionParameter> soapMessageSecurityParamList = new ArrayList<PolicyActionParameter>();
			// The name is stored under aliasName here, unlike SAMLIssuerAliasName in the SAML
			// issuer replacer.
			if(alias.getName() != null){
				List<String> aliasName = new ArrayList<String>();
				aliasName.add(alias.getName());
				PolicyActionParameter aliasNameParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("aliasName", aliasName);
				soapMessageSecurityParamList.add(aliasNameParameter);
			}
			// Non-string values such as the auth type and auth mode are stored as their toString()
			// text.
			if(alias.getAuthType() != null){
				List<String> authTypeList = new ArrayList<String>();
				authTypeList.add(alias.getAuthType().toString());
				PolicyActionParameter authTypeParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("authType", authTypeList);
				soapMessageSecurityParamList.add(authTypeParameter);
			}
			if(alias.getAuthMode() != null){
				List<String> authModeList = new ArrayList<String>();
				authModeList.add(alias.getAuthMode().toString());
				PolicyActionParameter authModeParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("authMode", authModeList);
				soapMessageSecurityParamList.add(authModeParameter);
			}
			
			// Both children are added once credentials exist, even with null values.
			if(alias.getWssCredentials() != null) {
				List<PolicyActionParameter> wssSecPolicyActionParametersList = new ArrayList<PolicyActionParameter>();
				// The group parameter gets an empty value list; its content is only the two
				// children attached through setParameters below.
				PolicyActionParameter wssCredsParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("wssCredentials", new ArrayList<String>());	
						
				List<String> userNameList = new ArrayList<String>();
				userNameList.add(alias.getWssCredentials().getUserName());
				// A null user name still yields a one-element list that holds null, so the child
				// is present with a null value.
				PolicyActionParameter userNameParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("userName", userNameList);
				
				List<String> pwdList = new ArrayList<String>();
				pwdList.add(alias.getWssCredentials().getPassword());
				PolicyActionParameter pwdParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("password", pwdList);

				wssSecPolicyActionParametersList.add(userNameParameter);
				wssSecPolicyActionParametersList.add(pwdParameter);
				wssCredsParameter.setParameters(wssSecPolicyActionParametersList);
				soapMessageSecurityParamList.add(wssCredsParameter);
			}
			
			// A null service principal name form throws, which is logged and rethrown.
			if(alias.getKerberosCredentials() != null){
				List<PolicyActionParameter> kerbPolicyActionParametersList = new ArrayList<PolicyActionParameter>();
				// Built the same way as the WSS group: empty value list, with the data held in
				// child parameters.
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
				// The primitive flag is stored as the text "true" or "false", so this child always
				// has a non-null value.
				reqDelegTokenist.add(Boolean.valueOf(alias.getKerberosCredentials().isRequestDelegateToken()).toString());
				PolicyActionParameter reqDelegTokenParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("requestDelegateToken", reqDelegTokenist);	
									
				// The children keep the order client principal, service principal, name form,
				// delegate flag, whatever values they hold.
				kerbPolicyActionParametersList.add(clientPrincipalParameter);
				kerbPolicyActionParametersList.add(servicePrincipalParameter);
				kerbPolicyActionParametersList.add(servicePrincipalNameFormParameter);
				kerbPolicyActionParametersList.add(reqDelegTokenParam);
				kerbCredsParameter.setParameters(kerbPolicyActionParametersList);
				soapMessageSecurityParamList.add(kerbCredsParameter);
			}
			
			// The SAML issuer configuration is passed through as a single string value, not as
			// nested parameters.
			if(alias.getSamlIssuerConfig() != null){
				List<String> samlIssuerConfigList = new ArrayList<String>();
				samlIssuerConfigList.add(alias.getSamlIssuerConfig());
				PolicyActionParameter samlIssuerConfigParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("samlIssuerConfig", samlIssuerConfigList);
				soapMessageSecurityParamList.add(samlIssuerConfigParameter);
			}
			
			// Each of the four checks tests the sign and encrypt config for null again and then
			// tests its own field, so any subset of the four may appear; a null config adds none.
			if(alias.getSignAndEncryptConfig() != null && alias.getSignAndEncryptConfig().getKeyStoreAlias() != null ){
				List<String> keystoreAliasList = new ArrayList<String>();
				keystoreAliasList.add(alias.getSignAndEncryptConfig().getKeyStoreAlias());
				PolicyActionParameter keystoreAliasParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("keyStoreAlias", keystoreAliasList);
				soapMessageSecurityParamList.add(keystoreAliasParameter);
			}
			if(alias.getSignAndEncryptConfig() != null && alias.getSignAndEncryptConfig().getKeyAlias() != null ){
				List<String> keyAliasList = new ArrayList<String>();
				keyAliasList.add(alias.getSignAndEncryptConfig().getKeyAlias());
				PolicyActionParameter keyParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("keyAlias", keyAliasList);
				soapMessageSecurityParamList.add(keyParameter);
			}
			if(alias.getSignAndEncryptConfig() != null && alias.getSignAndEncryptConfig().getTruststoreAlias() != null ){
				List<String> truststoreAliasList = new ArrayList<String>();
				truststoreAliasList.add(alias.getSignAndEncryptConfig().getTruststoreAlias());
				PolicyActionParameter truststoreAliasParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("truststoreAlias", truststoreAliasList);
				soapMessageSecurityParamList.add(truststoreAliasParameter);
			}
			if(alias.getSignAndEncryptConfig() != null && alias.getSignAndEncryptConfig().getCertificateAlias() != null ){
				List<String> certificateAliasList = new ArrayList<String>();
				certificateAliasList.add(alias.getSignAndEncryptConfig().getCertificateAlias());
				PolicyActionParameter certificateAliasParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("certificateAlias", certificateAliasList);
				soapMessageSecurityParamList.add(certificateAliasParameter);
			}
			
			// Appended even when no field was set, and only after all children are built.
			PolicyActionParameter httpSecurityAuthParameters = new PolicyActionParameter();
			// Despite the local variable's name, this group holds the SOAP message security
			// children, and its template key is what identifies it in the action.
			httpSecurityAuthParameters.setTemplateKey("soap_message_security_params");
			httpSecurityAuthParameters.setParameters(soapMessageSecurityParamList);
			// The group is appended, not swapped in, so calling this twice on the same wrapper
			// leaves two soap_message_security_params groups.
			policyActionParametersList.add(httpSecurityAuthParameters);
			logger.debug("0004.0044");
		}catch (Exception e){
			// The original exception is kept as the cause of the RuntimeException, so callers
			// still get its type and stack trace.
			logger.error("0004.0040",e);
			throw new RuntimeException(e);
		}
	}
	
}
