/*
 * Migrates a policy's IAM stage so that its authentication actions end up in one evaluatePolicy
 * action. The nested transformer loads each enforced policy action by id and picks out
 * evaluatePolicy and inboundAuthTransport actions. When there is an auth transport action or more
 * than one evaluate action, it builds or picks a base action and folds the first evaluate action
 * into it. It then saves that action and swaps the old enforcements for one pointing at it. The
 * static helpers add or edit IdentificationRule parameters inside an action's parameter list.
 * Service principal passwords are copied between actions through the password manager.
 */
package com.zallador.apigateway.core.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.migration.MigrationInfo;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.datastore.IDataStoreClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class EvaluatePolicyMigrator {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(EvaluatePolicyMigrator.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    /**
     * Only static helpers and the nested transformer are used, so no instance is ever created.
     */
    private EvaluatePolicyMigrator() {
    }

    /**
     * Adds a rule of this type with lookup "open" only when the action has no rule of that type
     * yet. Two enabled flags of the same type therefore give a single rule.
     */
    private static void addSimpleIdentification(PolicyAction evaluatePolicyAction, String type) {
        PolicyActionParameter identificationRule = getIdentificationRule(evaluatePolicyAction, type);
        if (identificationRule == null) {
            evaluatePolicyAction.getParameters().add(createSimpleParameter(type, "open"));
        }
    }

    /**
     * When no rule of this type exists, a new one is added with the given lookup. Otherwise each
     * applicationLookup child of the existing rule is updated through setApplicationLookup, and
     * its other children are left unchanged.
     */
    private static void setSimpleIdentification(PolicyAction evaluatePolicyAction, String type, String lookup) {
        PolicyActionParameter rule = getIdentificationRule(evaluatePolicyAction, type);
        if (rule == null) {
            evaluatePolicyAction.getParameters().add(createSimpleParameter(type, lookup));
        } else if (rule.getParameters() != null) {
            for (PolicyActionParameter appLookup : rule.getParameters()) {
                if (appLookup.getTemplateKey().equals("applicationLookup")) {
                    setApplicationLookup(appLookup, lookup);
                }
            }
        }
    }

    /**
     * Prefers any value other than "open". An incoming value that is not "open" wins; otherwise an
     * existing single value is kept. Example: existing [X] with incoming "open" keeps X, and
     * existing ["open"] with incoming Y gives Y. A null or multi-value list is simply replaced by
     * the incoming value.
     */
    private static void setApplicationLookup(PolicyActionParameter applicationLookup, String lookup) {
        if (applicationLookup.getValues() != null && applicationLookup.getValues().size() == 1) {
            String appLookup = "open";
            if (!applicationLookup.getValues().get(0).equals("open")) {
                appLookup = applicationLookup.getValues().get(0);
            }

            if (!lookup.equals("open")) {
                appLookup = lookup;
            }


            applicationLookup.setValues(Collections.singletonList(appLookup));
        } else {
            applicationLookup.setValues(Collections.singletonList(lookup));
        }
    }

    /**
     * Returns the direct parameters keyed IdentificationRule, in list order. Nested parameters are
     * not searched.
     */
    private static List<PolicyActionParameter> getIdentificationRules(PolicyAction evaluatePolicyAction) {
        List<PolicyActionParameter> identificationRules = evaluatePolicyAction
                .getParameters()
                .stream()
                .filter(parameter -> parameter.getTemplateKey().equals("IdentificationRule"))
                .collect(Collectors.toList());
        return identificationRules;
    }

    /**
     * Returns the first IdentificationRule whose identificationType child has the given type as
     * its first value, or null when none matches. Rules without an identificationType child are
     * skipped. Each rule checked needs a non-null parameter list.
     */
    private static PolicyActionParameter getIdentificationRule(PolicyAction evalutatePolicyAction, String type) {
        List<PolicyActionParameter> identificationRules = evalutatePolicyAction
                .getParameters()
                .stream()
                .filter(parameter -> parameter.getTemplateKey().equals("IdentificationRule"))
                .collect(Collectors.toList());

        for (PolicyActionParameter rule : identificationRules) {
            Optional<PolicyActionParameter> identificationType = rule.getParameters().stream().filter(parameter -> parameter.getTemplateKey().equals("identificationType")).findFirst();
            if (identificationType.isPresent()) {
                if (identificationType.get().getValues().get(0).equals(type))
                    return rule;
            }
        }

        return null;
    }

    /**
     * Appends the assertion to the existing kerberosToken rule, or wraps it in a new rule. The
     * same parameter object is attached, not a copy.
     */
    private static void setKerberosIdentification(PolicyAction evalutatePolicyAction, PolicyActionParameter kerberosTokenAssertion) {
        PolicyActionParameter identificationRule = getIdentificationRule(evalutatePolicyAction, "kerberosToken");
        if (identificationRule == null) {
            evalutatePolicyAction.getParameters().add(createKerberosParameter(kerberosTokenAssertion));
        } else {
            identificationRule.getParameters().add(kerberosTokenAssertion);
        }
    }

    /**
     * Child order is applicationLookup "open", then identificationType "kerberosToken", then the
     * given assertion.
     */
    private static PolicyActionParameter createKerberosParameter(PolicyActionParameter kerberosTokenAssertion) {
        PolicyActionParameter applicationLookup = new PolicyActionParameter();
        applicationLookup.setTemplateKey("applicationLookup");
        applicationLookup.setValues(Collections.singletonList("open"));

        PolicyActionParameter identificationType = new PolicyActionParameter();
        identificationType.setTemplateKey("identificationType");
        identificationType.setValues(Collections.singletonList("kerberosToken"));

        PolicyActionParameter identificationRule = new PolicyActionParameter();
        identificationRule.setTemplateKey("IdentificationRule");
        identificationRule.setParameters(new ArrayList<>());
        identificationRule.getParameters().add(applicationLookup);
        identificationRule.getParameters().add(identificationType);
        identificationRule.getParameters().add(kerberosTokenAssertion);

        return identificationRule;
    }

    /**
     * Here value is the identification type and lookup is the applicationLookup value. The
     * children are added in the same order as in the kerberos rule, without an assertion.
     */
    private static PolicyActionParameter createSimpleParameter(String value, String lookup) {
        PolicyActionParameter applicationLookup = new PolicyActionParameter();
        applicationLookup.setTemplateKey("applicationLookup");
        applicationLookup.setValues(Collections.singletonList(lookup));

        PolicyActionParameter identificationType = new PolicyActionParameter();
        identificationType.setTemplateKey("identificationType");
        identificationType.setValues(Collections.singletonList(value));

        PolicyActionParameter identificationRule = new PolicyActionParameter();
        identificationRule.setParameters(new ArrayList<>());
        identificationRule.setTemplateKey("IdentificationRule");
        identificationRule.getParameters().add(applicationLookup);
        identificationRule.getParameters().add(identificationType);

        return identificationRule;
    }


    /**
     * Transformer that edits a Policy's IAM stage in place during migration. Policy actions are
     * read and written only through the two functions built in the constructor. Each prefers the
     * policyManager bean and falls back to the tenant's data store.
     */
    public static class PolicyTransformerForRequest implements GatewayEntity.Transformer<Policy> {
        private IDataStoreClient dataStoreClient;
        private IPasswordManager passwordManager;
        private TenantInfoProvider tenantInfoProvider;

        /**
         * May return null when no PolicyManager bean exists and the data store read fails.
         */
        private Function<String, PolicyAction> policyActionSupplier;
        private Function<PolicyAction, Void> policyActionPersister;

        public PolicyTransformerForRequest(IDataStoreClient dataStoreClient, TenantInfoProvider tenantInfoProvider, IPasswordManager passwordManager) {
            // The functions read dataStoreClient and tenantInfoProvider only when applied. The
            // assignments below are therefore in place before any call.
            this.policyActionSupplier = getPolicyActionSupplier();
            this.policyActionPersister = getPolicyActionPersister();
            this.dataStoreClient = dataStoreClient;
            this.passwordManager = passwordManager;
            this.tenantInfoProvider = tenantInfoProvider;
        }

        private Function<String, PolicyAction> getPolicyActionSupplier() {
            return policyActionId -> {
                PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
                if (policyManager != null) {
                    return policyManager.getPolicyAction(policyActionId);
                } else {
                    try {
                        // The store name is "gateway_" plus the tenant id, with collection
                        // "policyactions". An IOException is printed, and null is returned below.
                        return dataStoreClient.getDocument("gateway_" + tenantInfoProvider.getTenantId(), "policyactions", policyActionId, PolicyAction.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                return null;
            };
        }

        /**
         * Saves through PolicyManager when it exists, and then always writes the document directly
         * to the data store as well. A PolicyManager failure is printed; a data store failure is
         * rethrown.
         */
        private Function<PolicyAction, Void> getPolicyActionPersister() {
            return policyAction -> {
                PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
                if (policyManager != null) {
                    try {
                        policyManager.updatePolicyAction(policyAction);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    dataStoreClient.updateDocument("gateway_" + tenantInfoProvider.getTenantId(), "policyactions", policyAction.getEntityId(), objectMapper.writeValueAsString(policyAction), false);

                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException(e);
                }

                return null;
            };
        }

        /**
         * Builds a new evaluatePolicy action from an inboundAuthTransport action. Each enabled
         * auth flag becomes an identification rule with lookup "open", and a kerberos assertion
         * becomes its own rule. Then logicalConnector AND and allowAnonymous false are appended,
         * and the password is copied. Example: httpBasicAuth [true] and jwtAuth [false] give one
         * httpBasicAuth rule. The supplier must find the source action.
         */
        private PolicyAction convertToEvaluatePolicyAction(Enforcement authPolicyAction) {
            PolicyAction auth = policyActionSupplier.apply(authPolicyAction.getEnforcementObjectId());
            PolicyAction eval = new PolicyAction();
            eval.setParameters(new ArrayList<>());
            // The new action gets a freshly generated id, separate from the transport action it
            // replaces.
            eval.setId(PGUuidStringGenerator.generate());
            eval.setTemplateKey("evaluatePolicy");
            setEvaluatePolicyAsName(eval);

            // Iterates over a copy of the source list. The kerberos parameter object itself is
            // placed into eval, shared with the source action.
            List<PolicyActionParameter> oldParameters = new ArrayList<>(auth.getParameters());
            for (PolicyActionParameter parameter : oldParameters) {
                // Template keys not listed here are not carried into the new action.
                switch (parameter.getTemplateKey()) {
                    case "httpBasicAuth":
                        // Only the first value is read. Any text other than "true", ignoring case,
                        // leaves this method off.
                        if (Boolean.valueOf(parameter.getValues().get(0))) {
                            addSimpleIdentification(eval, "httpBasicAuth");
                        }

                        break;
                    case "openIDAuthentication":
                        if (Boolean.valueOf(parameter.getValues().get(0))) {
                            addSimpleIdentification(eval, "openIdClaims");
                        }

                        break;
                    case "jwtAuth":
                        if (Boolean.valueOf(parameter.getValues().get(0))) {
                            addSimpleIdentification(eval, "jwtClaims");
                        }

                        break;
                    case "kerberosTokenAssertion":
                        setKerberosIdentification(eval, parameter);
                        break;
                }
            }

            PolicyActionParameter logicalConnector = new PolicyActionParameter();
            logicalConnector.setTemplateKey("logicalConnector");
            logicalConnector.setValues(Collections.singletonList("AND"));

            eval.getParameters().add(logicalConnector);

            PolicyActionParameter allowAnonymous = new PolicyActionParameter();
            allowAnonymous.setTemplateKey("allowAnonymous");
            allowAnonymous.setValues(Collections.singletonList("false"));
            eval.getParameters().add(allowAnonymous);

            copyPassword(auth, eval);

            return eval;
        }

        /**
         * OR wins. If either action's connector is exactly ["OR"], merged's connector becomes OR;
         * otherwise merged keeps its own value. Example: eval OR and merged AND give OR. The value
         * is written into merged's existing connector parameter, so merged must hold one when the
         * result is OR.
         */
        private void setLogicalConnector(PolicyAction eval, PolicyAction merged) {
            Optional<PolicyActionParameter> lc1 = eval.getParameters().stream().filter(p -> p.getTemplateKey().equals("logicalConnector")).findFirst();
            Optional<PolicyActionParameter> lc2 = merged.getParameters().stream().filter(p -> p.getTemplateKey().equals("logicalConnector")).findFirst();

            boolean or = false;

            if (lc1.isPresent() && lc1.get().getValues().equals(Arrays.asList("OR"))) {
                or = true;
            }

            if (lc2.isPresent() && lc2.get().getValues().equals(Arrays.asList("OR"))) {
                or = true;
            }

            if (or) {
                lc2.get().setValues(Collections.singletonList("OR"));
            }
        }

        /**
         * True wins. If either action has exactly ["true"], merged's flag becomes true. Example:
         * eval [true] and merged [false] give [true]. Merged must already hold an allowAnonymous
         * parameter for that write.
         */
        private void setAllowAnonymous(PolicyAction eval, PolicyAction merged) {
            Optional<PolicyActionParameter> evalAllowAnonymous = eval.getParameters().stream().filter(p -> p.getTemplateKey().equals("allowAnonymous")).findFirst();
            Optional<PolicyActionParameter> mergedAllowAnonymous = merged.getParameters().stream().filter(p -> p.getTemplateKey().equals("allowAnonymous")).findFirst();

            boolean allowAnonymous = false;

            if (evalAllowAnonymous.isPresent() && evalAllowAnonymous.get().getValues().equals(Arrays.asList("true"))) {
                allowAnonymous = true;
            }

            if (mergedAllowAnonymous.isPresent() && mergedAllowAnonymous.get().getValues().equals(Arrays.asList("true"))) {
                allowAnonymous = true;
            }

            if (allowAnonymous) {
                mergedAllowAnonymous.get().setValues(Collections.singletonList("true"));
            }
        }

        /**
         * Gives the merged action a fixed display name and an empty description.
         */
        private void setEvaluatePolicyAsName(PolicyAction sourceEntity) {
            sourceEntity.setNames(PolicyUtils.getAsInternationalizedString("Identify & Authorize Application"));
            sourceEntity.setDescriptions(PolicyUtils.getAsInternationalizedString(""));
        }


        @Override
        public GatewayEntity.TransformationInfo<Policy> transform(Policy sourceEntity, List<MigrationInfo> previousStageMigrationInfo) {
            GatewayEntity.TransformationInfo<Policy> resultInfo = new GatewayEntity.TransformationInfo<>();
            resultInfo.setResult(sourceEntity);

            try {
                ObjectMapper jsonConverter = new ObjectMapper();

                LOG_RES.logger().debugString("$$$$ transforming policy request: " + sourceEntity.getEntityId());
                LOG_RES.logger().debugString("$$$$ policy input: " + jsonConverter.writeValueAsString(sourceEntity));

                List<Enforcement> evaluatePolicyActions = new ArrayList<>();
                Enforcement authPolicyAction = null;

                PolicyEnforcements iam = null;

                // Only the first stage keyed IAM is examined; the break below skips any later
                // ones.
                for (PolicyEnforcements enforcement : sourceEntity.getPolicyEnforcements()) {
                    if (!enforcement.getStageKey().equals("IAM")) {
                        continue;
                    }

                    for (Enforcement e : enforcement.getEnforcements()) {
                        // Enforcements whose action cannot be loaded are ignored. If several
                        // inboundAuthTransport actions exist, the last one seen is kept.
                        PolicyAction policyAction = policyActionSupplier.apply(e.getEnforcementObjectId());
                        if (policyAction != null) {
                            LOG_RES.logger().debugString("$$$$ processing template key: " + policyAction.getTemplateKey());

                            if (policyAction.getTemplateKey().equals("evaluatePolicy")) {
                                evaluatePolicyActions.add(e);
                            } else if (policyAction.getTemplateKey().equals("inboundAuthTransport")) {
                                authPolicyAction = e;
                            }
                        }
                    }
                    iam = enforcement;
                    break;
                }

                LOG_RES.logger().debugString("$$$$ iam=" + jsonConverter.writeValueAsString(iam) + " eval=" + jsonConverter.writeValueAsString(evaluatePolicyActions) + " auth=" + jsonConverter.writeValueAsString(authPolicyAction));

                // A single evaluate action with no auth action is left alone. Example: evaluate
                // [A, B, C] with no auth makes B the base, folds A into it and leaves C as it was.
                // With an auth action, the converted action is the base, and only the first
                // evaluate action, if any, is folded in.
                if (iam != null && (evaluatePolicyActions.size() > 1 || authPolicyAction != null)) {
                    PolicyAction merged = null;

                    if (authPolicyAction != null) {
                        iam.getEnforcements().remove(authPolicyAction);
                        merged = convertToEvaluatePolicyAction(authPolicyAction);
                    } else {
                        iam.getEnforcements().remove(evaluatePolicyActions.get(1));
                        // Here an existing evaluate action becomes the base. It is edited in place
                        // and saved under its own entity id.
                        merged = policyActionSupplier.apply(evaluatePolicyActions.get(1).getEnforcementObjectId());
                    }

                    if (!evaluatePolicyActions.isEmpty()) {
                        iam.getEnforcements().remove(evaluatePolicyActions.get(0));
                        merge(merged, evaluatePolicyActions.get(0));
                    }

                    // The action is stored before the new enforcement below points at its entity
                    // id.
                    policyActionPersister.apply(merged);

                    // The new enforcement carries only the object id and is appended at the end of
                    // the IAM list.
                    Enforcement newEnforcement = new Enforcement();
                    newEnforcement.setEnforcementObjectId(merged.getEntityId());
                    iam.getEnforcements().add(newEnforcement);

                    LOG_RES.logger().debugString("$$$$ result iam=" + jsonConverter.writeValueAsString(iam));

                    // Each action is loaded again here only to log it.
                    for (Enforcement enforcement : iam.getEnforcements()) {
                        LOG_RES.logger().debugString("$$$$ result iam-policyaction: " + jsonConverter.writeValueAsString(policyActionSupplier.apply(enforcement.getEnforcementObjectId())));
                    }
                } else if (iam != null) {
                    LOG_RES.logger().debugString("$$$$ result iam=" + jsonConverter.writeValueAsString(iam));
                }
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }


            return resultInfo;
        }

        /**
         * Passwords are keyed by entity id followed by "servicePrincipalPassword". Nothing is
         * stored when the source has none. A failure becomes an IllegalStateException that
         * transform does not catch.
         */
        private void copyPassword(PolicyAction source, PolicyAction target) {
            try {
                String password = passwordManager.retrievePassword(source.getEntityId() + "servicePrincipalPassword");
                if (password != null) {
                    passwordManager.storePassword(target.getEntityId() + "servicePrincipalPassword", password);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }


        /**
         * Loads the evaluate action and copies its identification rules into merged. Simple types
         * update or add a rule with the source lookup. Kerberos rules pass on their assertion.
         * Rules of any other or missing type are appended as they are. Connector, anonymous flag
         * and password are then combined.
         */
        private void merge(PolicyAction merged, Enforcement evaluatePolicyAction) {
            PolicyAction eval = policyActionSupplier.apply(evaluatePolicyAction.getEnforcementObjectId());

            for (PolicyActionParameter parameter : getIdentificationRules(eval)) {
                Optional<PolicyActionParameter> identificationType = parameter.getParameters().stream().filter(parameter1 -> parameter1.getTemplateKey().equals("identificationType")).findFirst();
                // A rule without identificationType maps to "", which falls to the default branch.
                String value = identificationType.isPresent() ? identificationType.get().getValues().get(0) : "";

                Optional<PolicyActionParameter> applicationLookup = parameter.getParameters().stream().filter(parameter1 -> parameter1.getTemplateKey().equals("applicationLookup")).findFirst();
                // A missing applicationLookup counts as "open", which setApplicationLookup treats
                // as no preference.
                String lookup = applicationLookup.isPresent() ? applicationLookup.get().getValues().get(0) : "open";

                switch (value) {
                    case "httpBasicAuth":
                        setSimpleIdentification(merged, "httpBasicAuth", lookup);
                        break;
                    case "openIdClaims":
                        setSimpleIdentification(merged, "openIdClaims", lookup);
                        break;
                    case "jwtClaims":
                        setSimpleIdentification(merged, "jwtClaims", lookup);
                        break;
                    case "kerberosToken":
                        Optional<PolicyActionParameter> result = parameter.getParameters().stream()
                                .filter(parameter2 -> parameter2.getTemplateKey().equals("kerberosTokenAssertion"))
                                .findFirst();
                        if (result.isPresent()) {
                            // Only the rule's first kerberosTokenAssertion is carried over; the
                            // rest of that rule, including its lookup, is not.
                            parameter = result.get();
                            setKerberosIdentification(merged, parameter);
                        }

                        break;
                    default:
                        // The rule object is shared with the source evaluate action, not copied.
                        merged.getParameters().add(parameter);
                        break;

                }

            }

            // These steps only read eval's values and write into merged, after all rules are in
            // place.
            setLogicalConnector(eval, merged);
            setAllowAnonymous(eval, merged);

            copyPassword(eval, merged);
        }
    }
}
