package com.zallador.apigateway.core.policy.scope;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.policy.scope.ScopeResult;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParameterTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.core.handlers.scope.ScopeUtils;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.policy.scope.BaseScopeEvaluator;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The Class ScopeEvaluator.
 *
 *
 */
public class ScopeEvaluator extends BaseScopeEvaluator {
	
	/** The Constant BEAN_NAME. */
    public static final String BEAN_NAME = "scopeEvaluator";
    
    /** The Constant DEBUG_KEY. */
    private static final String DEBUG_KEY = "0002.8889";
	
	/** The logger. */
	private final ILogger logger = LOG_RES.logger();
	
	private List<String> skipPolicyActionParameter;
	private List<String> includedAPIFields;
	private List<String> excludedAPIFields;
	
	/** The attribute evaluators. */
	private Map<String, IAttributeEvaluator> attributeEvaluators;

	/**
	 * Gets the skip policy action parameter.
	 *
	 * @return the skip policy action parameter
	 */
	public List<String> getSkipPolicyActionParameter() {
		return skipPolicyActionParameter;
	}

	/**
	 * Sets the skip policy action parameter.
	 *
	 * @param skipPolicyActionParameter the new skip policy action parameter
	 */
	public void setSkipPolicyActionParameter(List<String> skipPolicyActionParameter) {
		this.skipPolicyActionParameter = skipPolicyActionParameter;
	}
	
	
	
	/**
	 * Gets the included API fields.
	 *
	 * @return the included API fields
	 */
	public List<String> getIncludedAPIFields() {
		return includedAPIFields;
	}

	/**
	 * Sets the included API fields.
	 *
	 * @param includedAPIFields the new included API fields
	 */
	public void setIncludedAPIFields(List<String> includedAPIFields) {
		this.includedAPIFields = includedAPIFields;
	}

	/**
	 * Gets the excluded API fields.
	 *
	 * @return the excluded API fields
	 */
	public List<String> getExcludedAPIFields() {
		return excludedAPIFields;
	}

	/**
	 * Sets the excluded API fields.
	 *
	 * @param excludedAPIFields the new excluded API fields
	 */
	public void setExcludedAPIFields(List<String> excludedAPIFields) {
		this.excludedAPIFields = excludedAPIFields;
	}

	/**
	 * Finds the APIs matching the given scope and stores them in the scope result.
	 *
	 * @param scope the scope
	 */
    @SuppressWarnings("unchecked")
	@Override
	public void getAPIsMatchingScope(Scope scope) {
		//gets the apis 
    	logger.debug(DEBUG_KEY,"Find APIs for scope started");
		// The finally block logs the end marker on every exit, including the early returns and any
		// exception.
		try {
			// A null scope or one without applicable API types returns quietly and leaves the
			// scope's result untouched.
			if(scope == null) {
				return ;
			}
			if(scope.getApplicableAPITypes() == null || scope.getApplicableAPITypes().isEmpty())
			{
				return ;
			}
			// Scope conditions are checked before any query is issued, so an invalid scope fails
			// without reading APIs.
			validateScopeConditions(scope);
			
			logger.debug(DEBUG_KEY, "Global Policy - get all apis query started");
			
			Map<String, Object> queryContext = new HashMap<String, Object>();
			// Set to false so the query context does not request deployment details for the
			// matched APIs.
			queryContext.put("populate.deployment.details", false);
			// The included and excluded field lists must be set beforehand, since both are
			// converted to arrays here.
			GatewayQuery.RootQuery<GatewayAPI> query = new GatewayQuery.RootQuery.RootQueryBuilder()
					.withIncludedFields(getIncludedAPIFields().toArray(new String[0]))
					.withExcludedFields(getExcludedAPIFields().toArray(new String[0]))
					.withQuery(ScopeUtils.getServiceTypeBoolQuery(scope))
					.withQueryContext(queryContext)
					.build();
			// Copied into a new ArrayList, so processFilters works on a list separate from the one
			// the manager returned.
			List<GatewayAPI> apis = new ArrayList<GatewayAPI>(getAPIManagerImpl().getAPIByQuery(query));

			logger.debugString(() ->"Global Policy - get all apis query ended. Total Number of APIS - "+ apis.size());

			// A fresh result is attached before filtering and replaces any result from an earlier
			// evaluation of this scope.
			ScopeResult apiScopeResImp = new ScopeResult();
			scope.setResult(apiScopeResImp);

			logger.debugString(() ->"started to evaluate filters for global policy ");
			processFilters(scope,apis);
			// Guards the trace in case filtering leaves no result on the scope.
			if (scope.getResult() != null) {
				logger.trace("0002.0074",scope.getResult().getApiMethodIndexMap().toString());
			}
		}
		finally {	
			logger.debug(DEBUG_KEY,"Finding APIs for scope finished");
		}
	}
	
	/**
	 * Checks if is policy action parameters contains template key.
	 *
	 * @param templateKey the template key
	 * @param policyActionParameterList the policy action parameter list
	 * @return the policy action parameter
	 */
	private PolicyActionParameter  isPolicyActionParametersContainsTemplateKey(String templateKey,
								List<PolicyActionParameter> policyActionParameterList){
		
		 // Returns null for a null or empty key or list. With duplicate keys only the first match
		 // counts, and every parameter needs a non-null template key because equals is called on
		 // it.
		 if(!(CollectionUtils.eitherNullOrEmpty(templateKey)) && !(CollectionUtils.eitherNullOrEmpty(policyActionParameterList))  ){
				 Optional<PolicyActionParameter> findFirst = 
						policyActionParameterList.stream().filter(x -> x.getTemplateKey().equals(templateKey)).findFirst();
				if(findFirst.isPresent()){
					return findFirst.get();
				}
		 }
		
		return null;
		
	}
	
	/**
	 * Validates that the scope's API types are supported by the policy action template
	 * and its parameter templates.
	 *
	 * @param scope the scope
	 * @param policyActionTemplate the policy action template
	 * @param policyActionParameterList the policy action parameter list
	 */
	public void validateScopeAndPolicyAction(Scope scope, PolicyActionTemplate policyActionTemplate,
			List<PolicyActionParameter> policyActionParameterList) {
		// Unlike getAPIsMatchingScope, a null scope here is an error rather than a quiet return.
		if (scope == null) {
			String msg =  LOG_RES.getLocalizedMessage("0002.0075");
			logger.errorString(msg);
			throw new IllegalArgumentException(msg);
		}

		List<ServiceType> applicableServiceType = scope.getApplicableAPITypes();
		// A null type list means no restriction, so neither the template nor its parameter
		// templates are checked. An empty list still goes on to the parameter checks.
		if (applicableServiceType == null) {
			return;
		}

		// No service type restriction on the template: only validate the parameter templates
		if (policyActionTemplate.getApplicableServiceTypes() == null
				|| policyActionTemplate.getApplicableServiceTypes().isEmpty()) {
			logger.debug("0002.0076",policyActionTemplate.getTemplateKey(),applicableServiceType);
			
			//parameter level
			if(policyActionTemplate.getParameterTemplates() != null)
			policyActionTemplate.getParameterTemplates().forEach(
					x -> validateScopeAndPolicyActionParameters(scope, x, policyActionParameterList));

			// Returns here so the parameter templates are not validated a second time below.
			return;
		}
		
		// If not empty, ensure that the applicableServiceType is among the policyAction.getApplicableServiceType()
		checkServiceTypeApplicable(applicableServiceType, policyActionTemplate.getApplicableServiceTypes(),
				policyActionTemplate.getTemplateKey());
		

		//parameter level
		if(policyActionTemplate.getParameterTemplates() != null)
		policyActionTemplate.getParameterTemplates().forEach(
				x -> validateScopeAndPolicyActionParameters(scope, x, policyActionParameterList));

		
	}
	
	/**
	 * Validate scope and policy action parameters.
	 *
	 * @param scope the scope
	 * @param policyActionParameterTemplate the policy action parameter template
	 * @param policyActionParameterList the policy action parameter list
	 */
	public void validateScopeAndPolicyActionParameters(Scope scope,
			 PolicyActionParameterTemplate policyActionParameterTemplate,List<PolicyActionParameter> policyActionParameterList
			){
		if (scope == null) {
			String msg =  LOG_RES.getLocalizedMessage("0002.0075");
			logger.errorString(msg);
			throw new IllegalArgumentException(msg);		}
		PolicyActionParameter policyActionParameter =
				isPolicyActionParametersContainsTemplateKey(policyActionParameterTemplate.getTemplateKey(), policyActionParameterList);
		// Parameters the user did not supply are skipped together with all their nested templates.
		if(policyActionParameter == null){
			//means this parameter is not provided by the user hence return
			return;
		}
		
		List<ServiceType> applicableServiceType = scope.getApplicableAPITypes();

		// No service type restriction on the template: only validate the nested parameter templates
		if (policyActionParameterTemplate.getApplicableServiceTypes() == null
				|| policyActionParameterTemplate.getApplicableServiceTypes().isEmpty()) {
			logger.debug("0002.0076",policyActionParameterTemplate.getTemplateKey(),applicableServiceType);

			// Nested templates are matched against the child parameters of the supplied parameter,
			// so keys are resolved one level at a time.
			if(policyActionParameterTemplate.getPolicyParameterTemplates() != null)
				policyActionParameterTemplate.getPolicyParameterTemplates().forEach(
						x -> validateScopeAndPolicyActionParameters(scope, x,policyActionParameter.getParameters()));
			return;
		}
		
		// If not empty, ensure that the applicableServiceType is among the policyAction.getApplicableServiceType()
		checkServiceTypeApplicable(applicableServiceType, policyActionParameterTemplate.getApplicableServiceTypes(),
				policyActionParameterTemplate.getTemplateKey());
		if(policyActionParameterTemplate.getPolicyParameterTemplates() != null)
			policyActionParameterTemplate.getPolicyParameterTemplates().forEach(
					x -> validateScopeAndPolicyActionParameters(scope, x,policyActionParameter.getParameters()));

	}
	
	
	/**
	 * Check service type applicable.
	 *
	 * @param applicableServiceType the applicable service type
	 * @param policyServiceType the policy service type
	 * @param templateKey the template key
	 */
	private void checkServiceTypeApplicable(List<ServiceType> applicableServiceType,
			List<String> policyServiceType, String templateKey) {
		// Each scope type's toString() must appear in the template's list. For example, scope
		// types [A, B] against allowed ["A"] leave [B], which raises an exception naming the key,
		// the allowed types and the scope types.
		List<ServiceType> serviceTypeNAList = applicableServiceType.stream()
				.filter(serviceType -> !policyServiceType.contains(serviceType.toString())).collect(Collectors.toList());
		if (!serviceTypeNAList.isEmpty()) {
			String msg = LOG_RES.getLocalizedMessage("0002.0077",templateKey,policyServiceType,applicableServiceType);					
			logger.errorString(msg);
			throw new IllegalArgumentException(msg);		
		}
	}

	/**
	 * Validates the conditions of the scope.
	 *
	 * @param scope the scope
	 */
	public void validateScope(Scope scope) {
		validateScopeConditions(scope);
	}

	/**
	 * Gets the attribute evaluators.
	 *
	 * @return the attribute evaluators
	 */
	public Map<String, IAttributeEvaluator> getAttributeEvaluators() {
		return attributeEvaluators;
	}

	/**
	 * Sets the attribute evaluators.
	 *
	 * @param attributeEvaluators the attribute evaluators
	 */
	public void setAttributeEvaluators(Map<String, IAttributeEvaluator> attributeEvaluators) {
		this.attributeEvaluators = attributeEvaluators;
	}
	
	/**
	 * Gets the api manager impl.
	 *
	 * @return the api manager impl
	 */
	private APIManager getAPIManagerImpl() {
		// The API manager is looked up from the bean container on every call rather than held in a
		// field.
		return (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
	}
}
