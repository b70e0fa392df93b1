/*
 * Turns an HTTP transport security alias into one nested policy action parameter and appends it to
 * the wrapper's parameter list. Each field that is set becomes a child parameter, keyed by its
 * template key and holding a single string value. Kerberos and HTTP auth credentials become group
 * parameters with children of their own. The group is appended only after every child is built, so
 * any exception is logged, rethrown wrapped in a RuntimeException, and leaves the list unchanged.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.alias.HTTPTransportSecurityAlias;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.alias.AliasTemplateReplacer;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Policy action parameter based replacer class. This class will replace all the aliases present in Security Configuration Alias by creating a policy action parameter. 
 *
 */
public class HTTPTransportSecurityAliasReplacer implements AliasTemplateReplacer<PolicyActionWrapper, HTTPTransportSecurityAlias> {

	/**
	 * Logging resources are bound to the POLICY_MANAGEMENT facility, and the single logger below
	 * is shared by all instances.
	 */
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(HTTPTransportSecurityAliasReplacer.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	protected static ILogger logger = LOG_RES.logger();
	
	/**
	 * This method will replace all the aliases present in Security Configuration Alias by creating a policy action parameter
	 * with the template key "http_transport_security_params" and adding it to the policyAction.
	 */
	@Override
	public void replaceTemplate(PolicyActionWrapper policyAction, HTTPTransportSecurityAlias alias) {

		logger.debug("0004.0038");
		// On a PolicyActionWrapper this is the lazily cloned working list, so the group added
		// later lands in that copy and not in the wrapped action's own parameter list.
		List<PolicyActionParameter> policyActionParametersList = policyAction.getParameters();

		// Children of the top-level group, added in a fixed order: aliasName, authType, authMode,
		// kerberosCredentials, httpAuthCredentials, oauth2Token.
		List<PolicyActionParameter> httpTransportSecuirtyParamList = new ArrayList<PolicyActionParameter>();
		try {
			// Only null is skipped here; an empty name still yields an aliasName child with one
			// empty value.
			if (alias.getName() != null) {
				List<String> aliasName = new ArrayList<String>();
				aliasName.add(alias.getName());
				PolicyActionParameter aliasNameParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("aliasName",
						aliasName);
				httpTransportSecuirtyParamList.add(aliasNameParameter);
			}

			if (alias.getAuthType() != null) {
				List<String> authTypeList = new ArrayList<String>();
				// The string form of the auth type is what is stored, not the object itself.
				authTypeList.add(alias.getAuthType().toString());
				PolicyActionParameter authTypeParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("authType", authTypeList);
				httpTransportSecuirtyParamList.add(authTypeParam);
			}

			if (alias.getAuthMode() != null) {
				List<String> authModeList = new ArrayList<String>();
				authModeList.add(alias.getAuthMode().toString());
				PolicyActionParameter authModeParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("authMode", authModeList);
				httpTransportSecuirtyParamList.add(authModeParam);
			}

			// The Kerberos group carries an empty value list, and its four children are always
			// added in the same order. The principals are added even when they are null, as a
			// one-element list holding null.
			if (alias.getKerberosCredentials() != null) {
				List<PolicyActionParameter> kerbPolicyActionParametersList = new ArrayList<PolicyActionParameter>();
				PolicyActionParameter kerbCredsParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("kerberosCredentials",
						new ArrayList<String>());
				List<String> clientPrincipalList = new ArrayList<String>();
				clientPrincipalList.add(alias.getKerberosCredentials().getClientPrincipal());
				PolicyActionParameter clientPrincipalParameter = ConvertorHelper
						.createPolicyActionParameterFromTemplateKey("clientPrincipal", clientPrincipalList);

				List<String> servicePrincipalList = new ArrayList<String>();
				servicePrincipalList.add(alias.getKerberosCredentials().getServicePrincipal());
				PolicyActionParameter servicePrincipalParameter = ConvertorHelper
						.createPolicyActionParameterFromTemplateKey("servicePrincipal", servicePrincipalList);

				List<String> servicePrincipalNameFormList = new ArrayList<String>();
				// Needs a non-null name form. Otherwise the exception is logged and rethrown below
				// and no security group is added at all.
				servicePrincipalNameFormList.add(alias.getKerberosCredentials().getServicePrincipalNameForm().toString());
				PolicyActionParameter servicePrincipalNameFormParameter = ConvertorHelper
						.createPolicyActionParameterFromTemplateKey("servicePrincipalNameForm", servicePrincipalNameFormList);

				List<String> reqDelegTokenist = new ArrayList<String>();
				// Wrapping the flag and calling toString yields the value "true" or "false".
				reqDelegTokenist.add((Boolean.valueOf(alias.getKerberosCredentials().isRequestDelegateToken())).toString());
				PolicyActionParameter reqDelegTokenParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("requestDelegateToken",
						reqDelegTokenist);

				// The child order is clientPrincipal, servicePrincipal, servicePrincipalNameForm,
				// requestDelegateToken; this list replaces whatever child list the helper created
				// for the group.
				kerbPolicyActionParametersList.add(clientPrincipalParameter);
				kerbPolicyActionParametersList.add(servicePrincipalParameter);
				kerbPolicyActionParametersList.add(servicePrincipalNameFormParameter);
				kerbPolicyActionParametersList.add(reqDelegTokenParam);
				kerbCredsParameter.setParameters(kerbPolicyActionParametersList);

				httpTransportSecuirtyParamList.add(kerbCredsParameter);
			}

			// The HTTP auth group is added whenever the credentials object exists, even if both
			// userName and domain are skipped as null or empty, in which case it has no children.
			if (alias.getHttpAuthCredentials() != null) {
				List<PolicyActionParameter> httpAuthParametersList = new ArrayList<PolicyActionParameter>();
				PolicyActionParameter httpAuthParameter = ConvertorHelper.createPolicyActionParameterFromTemplateKey("httpAuthCredentials",
						new ArrayList<String>());

				if (alias.getHttpAuthCredentials().getUserName() != null && !alias.getHttpAuthCredentials().getUserName().isEmpty()) {
					List<String> usernameList = new ArrayList<String>();
					usernameList.add(alias.getHttpAuthCredentials().getUserName());
					PolicyActionParameter userNameParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("userName", usernameList);
					httpAuthParametersList.add(userNameParam);
				}

				if (alias.getHttpAuthCredentials().getDomain() != null && !alias.getHttpAuthCredentials().getDomain().isEmpty()) {
					List<String> domainList = new ArrayList<String>();
					domainList.add(alias.getHttpAuthCredentials().getDomain());
					PolicyActionParameter domainParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("domain", domainList);
					httpAuthParametersList.add(domainParam);
				}

				httpAuthParameter.setParameters(httpAuthParametersList);
				httpTransportSecuirtyParamList.add(httpAuthParameter);
			}

			// Unlike aliasName, an empty token is skipped as well as a null one.
			if (alias.getOauth2Token() != null && !alias.getOauth2Token().isEmpty()) {
				List<String> oauth2TokenList = new ArrayList<String>();
				oauth2TokenList.add(alias.getOauth2Token());
				PolicyActionParameter oauth2TokenParam = ConvertorHelper.createPolicyActionParameterFromTemplateKey("oauth2Token",
						oauth2TokenList);
				httpTransportSecuirtyParamList.add(oauth2TokenParam);
			}

			// The top-level group is built directly rather than through the template helper, and
			// it is appended even when no field was present, giving an empty child list.
			PolicyActionParameter httpSecurityAuthParameters = new PolicyActionParameter();
			httpSecurityAuthParameters.setTemplateKey("http_transport_security_params");
			httpSecurityAuthParameters.setParameters(httpTransportSecuirtyParamList);
			// Appending as the last step means a failure above adds nothing at all to the policy
			// action.
			policyActionParametersList.add(httpSecurityAuthParameters);
			logger.debug("0004.0039");
		} catch (Exception e) {
			// Checked and unchecked exceptions alike are logged with the cause and rethrown as a
			// RuntimeException.
			logger.error("0004.0040", e);
			throw new RuntimeException(e);
		}

	}

}
