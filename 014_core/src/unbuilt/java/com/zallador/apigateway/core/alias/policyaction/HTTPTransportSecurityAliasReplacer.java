/*
 * Turns an HTTP transport security alias into a tree of policy-action parameters and adds that
 * tree to the wrapper's parameter list. replaceTemplate reads the alias fields in a fixed order.
 * Each simple field becomes a child holding a single value, built through ConvertorHelper.
 * Kerberos and HTTP-auth credentials become children that hold no values but have nested
 * parameters of their own. The finished group is appended as the final step, and any exception
 * along the way is logged and rethrown unchecked.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.HTTPTransportSecurityAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends one "http_transport_security_params" parameter to the action's parameters. It holds one
 * child parameter for each alias field that is set.
 */
public class HTTPTransportSecurityAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, HTTPTransportSecurityAlias> {

	/**
	 * Logging resources and the logger are static, so every replacer instance shares them under
	 * the POLICY_MANAGEMENT facility.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(HTTPTransportSecurityAliasReplacer.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * The alias is read but never changed. The only state that changes is the wrapper's cloned
	 * parameter list, which grows by exactly one entry per call.
	 */
	@Override
	public void replaceTemplate(PolicyActionWrapper policyAction, HTTPTransportSecurityAlias alias) {
			logger.debug("0004.0038");
			// The wrapper's list is built from the wrapped action's parameters by
			// ConvertorHelper.clone, so the added parameter goes into the wrapper's list.
			List<PolicyActionParameter> policyActionParametersList = policyAction.getParameters();
			// Children are added in the order the if blocks run: aliasName, authType, authMode,
			// kerberosCredentials, httpAuthCredentials, then oauth2Token.
			List<PolicyActionParameter> httpTransportSecuirtyParamList = new ArrayList<>();
			try {
				// For example, an alias with name "a", an authType set and every other field null
				// yields two children: aliasName ["a"] and authType [that type's toString form].
				if (alias.getName() != null) {
					List<String> aliasName = new ArrayList<String>();
					aliasName.add(alias.getName());
					PolicyActionParameter aliasNameParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("aliasName",
							aliasName);
					httpTransportSecuirtyParamList.add(aliasNameParameter);
				}
				if (alias.getAuthType() != null) {
					List<String> authTypeList = new ArrayList<String>();
					authTypeList.add(alias.getAuthType().toString());
					PolicyActionParameter authTypeParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("authType",
							authTypeList);
					httpTransportSecuirtyParamList.add(authTypeParam);
				}
				if (alias.getAuthMode() != null) {
					List<String> authModeList = new ArrayList<String>();
					authModeList.add(alias.getAuthMode().toString());
					PolicyActionParameter authModeParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("authMode",
							authModeList);
					httpTransportSecuirtyParamList.add(authModeParam);
				}
				// Kerberos credentials become a parameter with an empty value list. Its four
				// children are added in a fixed order: client principal, service principal, name
				// form, then the delegate-token flag.
				if (alias.getKerberosCredentials() != null) {
					List<PolicyActionParameter> kerbPolicyActionParametersList = new ArrayList<>();
					PolicyActionParameter kerbCredsParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey(
							"kerberosCredentials", new ArrayList<String>());
					List<String> clientPrincipalList = new ArrayList<String>();
					// The principals are copied without a null check, unlike the HTTP-auth fields
					// below, so a null principal becomes a null entry in the value list.
					clientPrincipalList.add(alias.getKerberosCredentials().getClientPrincipal());
					PolicyActionParameter clientPrincipalParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey(
							"clientPrincipal", clientPrincipalList);
					List<String> servicePrincipalList = new ArrayList<String>();
					servicePrincipalList.add(alias.getKerberosCredentials().getServicePrincipal());
					PolicyActionParameter servicePrincipalParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey(
							"servicePrincipal", servicePrincipalList);
					List<String> servicePrincipalNameFormList = new ArrayList<String>();
					// A null name form makes toString throw NullPointerException. The catch below
					// logs it and rethrows it as a RuntimeException, and the wrapper's list is
					// left unchanged.
					servicePrincipalNameFormList.add(alias.getKerberosCredentials().getServicePrincipalNameForm().toString());
					PolicyActionParameter servicePrincipalNameFormParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey(
							"servicePrincipalNameForm", servicePrincipalNameFormList);
					List<String> reqDelegTokenist = new ArrayList<String>();
					// The flag is written as the string "true" or "false".
					reqDelegTokenist.add(Boolean.valueOf(alias.getKerberosCredentials().isRequestDelegateToken()).toString());
					PolicyActionParameter reqDelegTokenParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("requestDelegateToken",
							reqDelegTokenist);
					kerbPolicyActionParametersList.add(clientPrincipalParameter);
					kerbPolicyActionParametersList.add(servicePrincipalParameter);
					kerbPolicyActionParametersList.add(servicePrincipalNameFormParameter);
					kerbPolicyActionParametersList.add(reqDelegTokenParam);
					// The children are attached only after all four have been built, so a failure
					// while building any of them adds no partial Kerberos parameter.
					kerbCredsParameter.setParameters(kerbPolicyActionParametersList);
					httpTransportSecuirtyParamList.add(kerbCredsParameter);
				}
				if(alias.getHttpAuthCredentials() != null) {
					List<PolicyActionParameter> httpAuthParametersList = new ArrayList<>();
					PolicyActionParameter httpAuthParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey(
							"httpAuthCredentials", new ArrayList<String>());
					// A null or empty user name or domain is left out. The httpAuthCredentials
					// parameter is still added, even with no children.
					if(alias.getHttpAuthCredentials().getUserName() != null && !alias.getHttpAuthCredentials().getUserName().isEmpty()){
						List<String> usernameList = new ArrayList<String>();
						usernameList.add(alias.getHttpAuthCredentials().getUserName());
						PolicyActionParameter userNameParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("userName",
								usernameList);
						httpAuthParametersList.add(userNameParam);
					}
					if(alias.getHttpAuthCredentials().getDomain() != null && !alias.getHttpAuthCredentials().getDomain().isEmpty()){
						List<String> domainList = new ArrayList<String>();
						domainList.add(alias.getHttpAuthCredentials().getDomain());
						PolicyActionParameter domainParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("domain",
								domainList);
						httpAuthParametersList.add(domainParam);
					}
					
					// The child list is set even when both checks failed, which gives a parameter
					// with an empty child list.
					httpAuthParameter.setParameters(httpAuthParametersList);
					httpTransportSecuirtyParamList.add(httpAuthParameter);
				}
				// An empty token is skipped just like a null one.
				if(alias.getOauth2Token() != null && !alias.getOauth2Token().isEmpty()) {
					List<String> oauth2TokenList = new ArrayList<String>();
					oauth2TokenList.add(alias.getOauth2Token());
					PolicyActionParameter oauth2TokenParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("oauth2Token",
							oauth2TokenList);
					httpTransportSecuirtyParamList.add(oauth2TokenParam);
				}
				// This parameter is added even when no alias field was set; its child list is then
				// empty.
				PolicyActionParameter httpSecurityAuthParameters = new PolicyActionParameter();
				httpSecurityAuthParameters.setTemplateKey("http_transport_security_params");
				httpSecurityAuthParameters.setParameters(httpTransportSecuirtyParamList);
				// Appending is the last step in the try block, so an exception anywhere above
				// leaves the wrapper's list as it was. Calling the method twice appends two
				// separate groups, because nothing checks for an existing one.
				policyActionParametersList.add(httpSecurityAuthParameters);
				logger.debug("0004.0039");
			} catch (Exception e) {
				logger.error("0004.0040", e);
				// Every exception is wrapped in a RuntimeException that keeps the original as its
				// cause, so callers see an unchecked failure after the error has been logged.
				throw new RuntimeException(e);
			}
	}
}
