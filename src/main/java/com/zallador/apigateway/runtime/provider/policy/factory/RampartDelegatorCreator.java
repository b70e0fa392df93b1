/*
 * Builds a RampartDelegator for a Rampart policy action by turning its parameters into a neethi
 * Policy. Token, encryption and signature parameters go through template-keyed convertors into one
 * ExactlyOne/All alternative, and a binding assertion is added unless a SAML token is configured.
 * A Kerberos token adds a KerberosConfig and imposes two rules: no encryption or signature
 * parameter, and timestamps required. After normalization the global Rampart config assertion is
 * added, and when mediator factories are set their mediators are chained into a sequence on the
 * delegator.
 */
package com.zallador.apigateway.runtime.provider.policy.factory;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.handlers.RampartDeploymentHandler;
import com.zallador.apigateway.runtime.provider.policy.RampartDelegator;
import com.zallador.apigateway.runtime.provider.policy.rampart.KerberosTokenConvertor;
import com.zallador.apigateway.runtime.provider.policy.rampart.RampartPolicyConvertor;
import com.zallador.apigateway.runtime.provider.policy.rampart.SecurityAssertionsStore;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.IPolicyDelegator;
import com.zallador.pg.policy.IPolicyDelegatorFactory;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.security.assertion.IAssertionManager;
import com.zallador.pg.utils.Utils;
import com.webmethods.sc.LocalizedMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.neethi.All;
import org.apache.neethi.Assertion;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyComponent;
import org.apache.neethi.builders.AssertionBuilder;
import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.ws.secpolicy.model.Binding;
import org.apache.ws.secpolicy.model.TransportBinding;
import org.apache.ws.secpolicy12.builders.AsymmetricBindingBuilder;
import org.apache.ws.secpolicy12.builders.SymmetricBindingBuilder;
import org.apache.ws.secpolicy12.builders.TransportBindingBuilder;

/**
 * Rampart Policy factory delegates the processing of the policy action
 * parameters to the appropriate policy convertors and builds the neethi
 * policy of the policy action from their results.
 * 
 */
public class RampartDelegatorCreator implements IPolicyDelegatorFactory {

	public static final String BEAN_NAME = "rampartDelegatorCreator";

	/**
	 * Convertors are keyed by parameter template key, and addAssertion skips without notice any
	 * parameter whose key has no entry here.
	 */
	private Map<String, RampartPolicyConvertor> convertors;
	private SecurityAssertionsStore securityAssertionStore;

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(RampartDelegatorCreator.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	// Mediator factories keyed by policy action parameter template key
	private Map<String,PolicyActionMediatorFactory> policyActionFactories;

	@Override
	public IPolicyDelegator createDelegator(final PolicyAction action) throws Exception {

		// Rampart Policy Action - get binding selected.
		final List<PolicyActionParameter> parameters = action.getParameters();
		// This may be null when the action has no binding parameter, in which case
		// getBindingFromPolicyAction falls back to a default binding.
		final PolicyActionParameter bindingPolicyAction = ConvertorHelper.getPolicyParameterByID("bindingAssertion", parameters);

		final Policy policy = new Policy();

		// Rampart Policies will need an ID
		policy.setId(action.getId());

		// Token, encryption, signature and Rampart config assertions all go into this one All,
		// wrapped in a single ExactlyOne, so the policy has one alternative.
		final ExactlyOne exactlyOne = new ExactlyOne();
		final All all = new All();

		// Token assertions of the policy action
		final PolicyActionParameter assertions = ConvertorHelper.getPolicyParameterByID("tokenAssertion", parameters);
		// isKerberos is set for a kerberosTokenAssertion even when it has no child parameters;
		// kerberosConfig then stays null and no principal settings reach the Rampart config.
		KerberosConfig kerberosConfig = null;
		boolean isKerberos = false;
		boolean isSAML  = false;
		if (assertions != null) {
			final List<PolicyActionParameter> assertionsChildren = assertions.getParameters();
			if (assertionsChildren != null && !assertionsChildren.isEmpty()) {
				for (final PolicyActionParameter assertion : assertionsChildren) {
					if("kerberosTokenAssertion".equals(assertion.getTemplateKey())){
						final List<PolicyActionParameter> childParams = assertion.getParameters();
						if(childParams!=null && childParams.size()>0){
							kerberosConfig = generateKerberosConfig(childParams, action.getId());
						}
						isKerberos = true;
					}
					else if("samlToken".equals(assertion.getTemplateKey()) && assertion.getParameters() !=null && !assertion.getParameters().isEmpty()){
						//In case of SAML, we will not add binding and timestamp assertions to token assertion
						isSAML = true;
					}
					// Every token child, Kerberos and SAML included, is still passed to its
					// convertor.
					addAssertion(assertion, all);
				}
			}
		}

		final PolicyActionParameter encryptionPolicy = ConvertorHelper.getPolicyParameterByID("requireEncryption", parameters);
		if (encryptionPolicy != null) {
			// With a Kerberos token, the mere presence of a requireEncryption parameter throws,
			// whatever its value; requireSignature below follows the same rule.
			if(isKerberos){
				logger.error("0002.0096");
				throw new Exception(LOG_RES.newMessage("0002.0096").getMessage());
			}
			addAssertion(encryptionPolicy, all);
		}

		final PolicyActionParameter signingPolicy = ConvertorHelper.getPolicyParameterByID("requireSignature", parameters);
		if (signingPolicy != null) {
			if(isKerberos){
				logger.error("0002.0097");
				throw new Exception(LOG_RES.newMessage("0002.0097").getMessage());
			}
			addAssertion(signingPolicy, all);
		}
		
		// SAML is flagged only when the samlToken parameter has children. In that case no binding
		// is added, and the timestamp handling, including the Kerberos timestamp check, is
		// skipped.
		if(!isSAML){
			final Assertion bindingAssertion = getBindingFromPolicyAction(bindingPolicyAction, isKerberos);
			
			boolean shldAddTimeStamps = false;
			// Add Timestamps based on the parameter value.
			final List<String> policyParameterValue = ConvertorHelper.getPolicyParameterValue("requireTimestamps", parameters);
			if(policyParameterValue != null){
				final String stringValue = ConvertorHelper.getValue(policyParameterValue);
				// parseBoolean ignores case and treats anything but "true" as false. So "TRUE"
				// adds timestamps, while "yes" or a missing parameter does not.
				shldAddTimeStamps = Boolean.parseBoolean(stringValue);
			}
			// Kerberos needs timestamps, so with requireTimestamps absent or false the build fails
			// here.
			if(isKerberos && !shldAddTimeStamps){
				logger.error("0002.0098");
				throw new Exception(LOG_RES.newMessage("0002.0098").getMessage());
			}
			// This value overrides any timestamp setting from the binding source, including the
			// true set on the Kerberos default binding.
			if (bindingAssertion instanceof Binding){
				((Binding) bindingAssertion).setIncludeTimestamp(shldAddTimeStamps);
			}
			// The binding is added directly to the policy, outside the ExactlyOne alternative
			// attached below.
			policy.addAssertion(bindingAssertion);
		}

		exactlyOne.addPolicyComponent(all);
		policy.addPolicyComponent(exactlyOne);
		try {
			// When normalizing policies we will get UnsupportedOperation exception from neethi framework
			// for custom assertions as it does not support adding and or component to custom assertion
			policy.normalize(true);
		} catch (final UnsupportedOperationException unsupported) {
			logger.error("0200.9999", "Some custom assertions cannot be normalized.Hence skipping normalization.");
			//Below method does not fail for custom assertions.
			policy.normalize(false);
		}

		// Global Configuration needed for policy enforcement
		final RampartDeploymentHandler handler = (RampartDeploymentHandler)BeanConfigUtil.getInstance().getBean("rampartDeploymentHandler");
		// This assertion is added after normalization, straight into the All. When Kerberos
		// settings were built, they are set on the config assertion object the handler returns. A
		// null assertion means no Rampart config is added.
		final Assertion rampartConfigAssertion = handler.getRampartAssertion();
		if (rampartConfigAssertion != null) {
			if (kerberosConfig != null) {
				final RampartConfig rampartConfig = (RampartConfig)rampartConfigAssertion;
				rampartConfig.setKerberosConfig(kerberosConfig);
			}
			all.addAssertion(rampartConfigAssertion);
		}

		final RampartDelegator delegator = new RampartDelegator(policy);

		// Without mediator factories the delegator carries only the policy, and its mediator stays
		// unset.
		if (policyActionFactories == null) {
		    return delegator;
        } else {
            final SequenceMediator seq = new SequenceMediator();

            // Each parameter is matched against every factory key, so mediators are added in
            // parameter order. A factory runs once per matching parameter, always with the whole
            // action rather than that parameter, and null mediators are dropped.
            for (final PolicyActionParameter actionParameter : action.getParameters()) {
                for (final Map.Entry<String, PolicyActionMediatorFactory> entry : policyActionFactories.entrySet()) {
                    if (entry.getKey().equals(actionParameter.getTemplateKey())) {
                        final Mediator mediator = entry.getValue().createMediator(action);
                        if (mediator != null) {
                            seq.addChild(mediator);
                        }
                    }
                }
            }

            delegator.setMediator(seq);

            return delegator;
        }
	}

	/**
	 * Reads the service principal name and password from the Kerberos token children. A missing
	 * key leaves that field null, and a repeated key keeps its last value. The JAAS context and
	 * name form are fixed.
	 */
	private KerberosConfig generateKerberosConfig(final List<PolicyActionParameter> childParams, final String policyActionId) throws Exception {
		String servicePrincipalName = null;
		String servicePrincipalPassword = null;
		for(final PolicyActionParameter param:childParams){
			switch (param.getTemplateKey()) {
			case "servicePrincipalName":
				servicePrincipalName = ConvertorHelper.getValue(param.getValues());
				break;
			case "servicePrincipalPassword":
				servicePrincipalPassword = getPassword(param, policyActionId);
				break;
			default:
				break;
			}
		}
		final KerberosConfig kerbConfig = new KerberosConfig();
		kerbConfig.setJaasContext("WSS_Transport_ProxyService");
		kerbConfig.setPrincipalName(servicePrincipalName);
		kerbConfig.setServicePrincipalNameForm("username");
		kerbConfig.setPrincipalPassword(servicePrincipalPassword);
		return kerbConfig;
	}


	/**
	 * The password value is not read from the parameter. It is retrieved from the "passman" bean
	 * using a handle derived from the action id and the parameter's template key.
	 */
	private String getPassword(final PolicyActionParameter param, final String policyActionId) throws Exception {
		final String passwordHandle = Utils.getPasswordHandle(policyActionId, param.getTemplateKey());
		final IPasswordManager passman = (IPasswordManager)BeanConfigUtil.getInstance().getBean("passman");
		return passman.retrievePassword(passwordHandle);
	}

	/**
	 * Responsible to add the assertion that is the result of the call to the
	 * convertor
	 * 
	 * @param assertion
	 * @param all
	 * @throws Exception
	 */
	private void addAssertion(final PolicyActionParameter assertion, final All all) throws Exception {

		final String templateKey = assertion.getTemplateKey();
		final RampartPolicyConvertor rampartPolicyConvertor = convertors.get(templateKey);

		if (rampartPolicyConvertor != null) {

			logger.traceString(()->"Convertor used:" + rampartPolicyConvertor.getClass());
			// Each non-null component is cast to Assertion before being added to the All, so a
			// convertor returning another PolicyComponent type causes a ClassCastException.
			final List<PolicyComponent> rampartPolicyComponents = rampartPolicyConvertor.getRampartPolicy(assertion);
			if (rampartPolicyComponents != null && !rampartPolicyComponents.isEmpty()) {
				rampartPolicyComponents.forEach(rampartPolicyComponent -> {
					if (rampartPolicyComponent != null){
						all.addAssertion((Assertion)rampartPolicyComponent);
					}
				});
			}
		}
	}

	/**
	 * Resolves the binding in this order: the alias named by the bindingAssertion value, looked up
	 * in the assertion manager; else a Kerberos transport binding; else the store's default
	 * binding element. An alias that is set but unknown throws with the alias in the message
	 * instead of falling back.
	 */
	private Assertion getBindingFromPolicyAction(final PolicyActionParameter bindingParameter, final boolean isKerberos) throws Exception{
		OMElement bindingElement = null;
		if(bindingParameter != null){
			final Map<String, String> bindingValuesMap = new HashMap<>();
			ConvertorHelper.getParameterValues(bindingParameter, bindingValuesMap);

			final String bindingAssertionAlias = bindingValuesMap.get("bindingAssertion");
			if(bindingAssertionAlias != null && !bindingAssertionAlias.isEmpty()){
				final IAssertionManager assertionManager = (IAssertionManager)BeanConfigUtil.getInstance().getBean("assertionManager");
				final AssertionConfiguration bindingConfiguration = assertionManager.getAssertion(bindingAssertionAlias);
				if(bindingConfiguration == null){
					final LocalizedMessage msg = LOG_RES.newMessage("0002.0049", new Object[] {bindingAssertionAlias});
					throw new Exception(msg.getMessage());
				}
				bindingElement = bindingConfiguration.convertConfigurationElementToXML();
			}
		}

		if(bindingElement == null){
			if(isKerberos){
				final TransportBinding transportBinding = KerberosTokenConvertor.getTransportBinding(1, "Basic256", "Lax", false);
				transportBinding.setIncludeTimestamp(true);
				return transportBinding;
			}
			else{
				bindingElement = securityAssertionStore.getDefaultBindingAssertion();
			}
		}
		// The builder is chosen from the element's local name.
		return getBuilder(bindingElement).build(bindingElement, null);
	}

	public Map<String, RampartPolicyConvertor> getConvertors() {
		return convertors;
	}

	public void setConvertors(final Map<String, RampartPolicyConvertor> convertors) {
		this.convertors = convertors;
	}

	public SecurityAssertionsStore getSecurityAssertionStore() {
		return securityAssertionStore;
	}

	public void setSecurityAssertionStore(final SecurityAssertionsStore securityAssertionStore) {
		this.securityAssertionStore = securityAssertionStore;
	}


	/**
	 * Only the local name is checked, not the namespace. Any name other than AsymmetricBinding or
	 * SymmetricBinding, such as TransportBinding or an unexpected element, gets the
	 * TransportBindingBuilder.
	 */
	public AssertionBuilder<OMElement> getBuilder(final OMElement element) {
		final String rootElementName = element.getLocalName();
		if ("AsymmetricBinding".equals(rootElementName)) {
			return (AssertionBuilder) new AsymmetricBindingBuilder();
		}
		else if ("SymmetricBinding".equals(rootElementName)) {
			return (AssertionBuilder) new SymmetricBindingBuilder();
		}
		else{
			return (AssertionBuilder) new TransportBindingBuilder();
		}
	}
	/**
	 * Validates the assertion
	 * @param element
	 * @return true if valid, else false
	 */
	public boolean validateAssertion(final OMElement element) {

		// Only an IllegalArgumentException from the build counts as invalid; other runtime
		// exceptions reach the caller.
		try {
			final AssertionBuilder<OMElement> builder = getBuilder(element);
			builder.build(element, null);	
			return true;
		}
		catch (final IllegalArgumentException e) {
			return false;
		}
	}

    public Map<String, PolicyActionMediatorFactory> getPolicyActionFactories() {
        return policyActionFactories;
    }

    public void setPolicyActionFactories(final Map<String, PolicyActionMediatorFactory> policyActionFactories) {
        this.policyActionFactories = policyActionFactories;
    }

}
