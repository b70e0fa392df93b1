/*
 * Applies packages to deployed APIs at runtime: package policies are resolved to runtime policy
 * actions and added to, or removed from, the inbound sequence of every method or operation of each
 * API's service. Each plan subscription registers throttling and SLA policy infos with the PgMen
 * registry. deploymentMap records which packages are active on each API, and undeployPackage
 * relies on it to re-add the policies of packages that remain after one is removed. Policy
 * references are resolved through policyTranslator, and services are found by API id across the
 * inherited serviceManagers.
 */
package com.zallador.apigateway.runtime.provider.manager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicy;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.SynapseDelegator;
import com.zallador.apigateway.runtime.provider.service.odata.ODataService;
import com.zallador.apigateway.runtime.provider.service.rest.RestService;
import com.zallador.apigateway.runtime.provider.service.soap.PGService;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PgMenPolicyMediator;
import com.zallador.pg.mediators.ThrottleMediator;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Manages the all services of all the packages. Each Service consists of operations/resources, and
 * policies that get executed at different phases.
 * <p/>
 * This class intercepts all the actions related to package at runtime.
 */
public class PackageDeploymentManager extends AbstractRuntimeManager
        implements IPackageRuntimeManager {

    /**
     * Matches the part of a plan policy's name that registerPolicy keeps when renaming it, for
     * example EnforcePolicy-HardLimit-42 out of EnforcePolicy-HardLimit-42-old.
     */
    private static final Pattern policyNamePattern = Pattern.compile("EnforcePolicy-HardLimit-\\d+");
    /**
     * API id to package ids; as an ArrayListMultimap it keeps duplicates and insertion order, and
     * an API with no packages maps to an empty list.
     */
    private ListMultimap<String, String> deploymentMap = ArrayListMultimap.create();
    private EvaluatePolicyHandler evaluatePolicyHandler = new EvaluatePolicyHandler();

    private Function policyTranslator = new Function<String, List<RuntimePolicyAction>>() {
        @Override
        public List<RuntimePolicyAction> apply(final String policyRef) {
            // If the runtime policy is not yet known, getPolicy is called on the policyManager
            // bean with its result ignored and the lookup is repeated; a reference that still
            // resolves to nothing yields an empty list and so contributes no actions.
            RuntimePolicy runtimePolicy = (RuntimePolicy) getRuntimePolicyManager().getRuntimePolicy(policyRef);
            if (runtimePolicy == null) {
                IPolicyManager policyManager =
                        (IPolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
                policyManager.getPolicy(policyRef);
                runtimePolicy = (RuntimePolicy) getRuntimePolicyManager().getRuntimePolicy(policyRef);
            }
            if (runtimePolicy == null) {
                return new ArrayList<>();
            }
            return runtimePolicy.getPolicyActions();
        }
    };

    private Predicate throttlingFilter = new Predicate<RuntimePolicyAction>() {
        @Override
        public boolean apply(final RuntimePolicyAction policyAction) {
            // Null-safe; keeps only actions with template key throttle or monitorSLA, and only
            // these reach registerPolicies, whose mediator lookup casts to PgMenPolicyMediator.
            return policyAction != null
                    && ("throttle".equals(policyAction.getPolicyTemplateKey())
                    || "monitorSLA".equals(policyAction.getPolicyTemplateKey()));
        }
    };

    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(APIDeploymentManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    public boolean deployPackage(com.zallador.apigateway.packages.Package pack) {
        logger.debugString("Activating the package - " + pack.getName());
        // Deployment order: add the package policies to each API, record the package against each
        // API id, then register the policies of every existing subscription of each plan.
        addPackagePolicies(pack, pack.getApiIds());
        pack.getApiIds().stream().forEach(apiId -> deploymentMap.put(apiId, pack.getId()));
        getPackageManager().getPlans(pack.getId()).stream()
                .forEach(plan -> activateSubscriptions(pack, plan));
        logger.debugString("Succesfully activated the package - " + pack.getName());
        return true;
    }

    public void addPackagePolicies(com.zallador.apigateway.packages.Package pack, Set<String> apiIDs) {
        updatePolicies(apiIDs, getPoliciesFromPackage(pack), true);
    }

    @Override
    public void addPackagePolicies(com.zallador.apigateway.packages.Package pack, Service service) {
        updatePolicies(service, getPoliciesFromPackage(pack), true);
    }

    public void removePackagePolicies(com.zallador.apigateway.packages.Package pack,
                                      Set<String> apiIDs) {
        updatePolicies(apiIDs, getPoliciesFromPackage(pack), false);
    }

    @Override
    public void removePackagePolicies(com.zallador.apigateway.packages.Package pack, Service service) {
        updatePolicies(service, getPoliciesFromPackage(pack), false);
    }

    private List<IPolicy> getPoliciesFromPackage(com.zallador.apigateway.packages.Package pack) {
        // Each policy id may expand to several actions or none; nulls are dropped, and the same
        // policy instances are then added to every holder.
        List<IPolicy> policiesFromPackage =
                FluentIterable.from(pack.getPolicyIds()).transformAndConcat(
                        policyTranslator).filter(Predicates.notNull()).toList();
        return policiesFromPackage;
    }

    @Override
    public List<String> getPackages(String apiRef) {
        // Returns the multimap's list for the API, which is empty rather than null when no package
        // is deployed on it.
        return deploymentMap.get(apiRef);
    }

    public boolean undeployPackage(com.zallador.apigateway.packages.Package pack) {
        logger.debugString("de-activating the package - " + pack.getName());
        // Order matters: policies are removed first, this package's mapping is removed next, and
        // only then are the remaining packages' policies re-added; reversing the last two would
        // put this package's policies back.
        removePackagePolicies(pack, pack.getApiIds());
        IPolicyActionRegistry registry = PgMenFactory.getRegistry();
        registry.undeploymentProcessing(pack.getId());
        pack.getApiIds().stream().forEach(apiId -> deploymentMap.remove(apiId, pack.getId()));
        pack.getApiIds().stream().forEach(apiId -> reInforcePackagePolicies(apiId));
        logger.debugString("Succesfully de-activated the package - " + pack.getName());
        return true;
    }

    private void reInforcePackagePolicies(String apiId) {
        // Removal may drop policies that other packages still mapped to the API also contribute,
        // so each remaining package has its policies added again; the contains check in
        // updatePolicies keeps this from duplicating ones still present.
        deploymentMap.get(apiId).stream().forEach(packId -> {
            com.zallador.apigateway.packages.Package aPackage = getPackageManager().get(packId);
            addPackagePolicies(aPackage, Sets.newHashSet(apiId));
        });

    }

    public boolean activateSubscription(com.zallador.apigateway.packages.Package pack, Plan plan,
                                        Application application) {
        logger.debugString("creating new subscription for the package " + pack.getName() + " / plan - " + plan.getName());
        // Plan policies are narrowed to throttle and monitorSLA actions and registered as
        // ordinary, non-quota policies; a plan without a quota stops after this.
        List<RuntimePolicyAction> qosPolicies = new ArrayList<>(
                FluentIterable.from(plan.getPolicies()).transformAndConcat(
                        policyTranslator).filter(Predicates.notNull()).filter(throttlingFilter).toList());
        registerPolicies(pack, plan.getId(), application, qosPolicies, false);

        if (plan.getQuota() != null) {
            // The quota's single enforcement policy goes through the same translation and filter,
            // then is registered with the quota naming and scope.
            List<RuntimePolicyAction> quotaPolicies = new ArrayList<>(
                    FluentIterable.from(Collections.singleton(plan.getQuota().getEnforcementPolicy())).transformAndConcat(
                            policyTranslator).filter(Predicates.notNull()).filter(throttlingFilter).toList());
            registerPolicies(pack, plan.getId(), application, quotaPolicies, true);
        }
        return true;
    }

    private void registerPolicies(com.zallador.apigateway.packages.Package pack, String planId, Application application, List<RuntimePolicyAction> policies, boolean quotaPolicy) {

        for (RuntimePolicyAction policyAction : policies) {
            // A null list of policy infos from the mediator means the action registers nothing.
            List<ScheduledPolicyInfo> policyInfos = getPgMenPolicyMediator(policyAction).getPolicyInfos();
            if (policyInfos != null) {
                for (ScheduledPolicyInfo nextSchedInfo : policyInfos) {
                    // The package name and id are passed where registerPolicy expects a service
                    // name and key, so registered infos are tied to the package, not to an API.
                    registerPolicy(pack.getName(), pack.getId(), planId, nextSchedInfo, application.getApplicationID(),
                            quotaPolicy);
                }
            }
        }

    }

    private void registerPolicy(String inSvcName, String inSvcKey, String planId,
                                ScheduledPolicyInfo inSchedInfo, String consumer, boolean quotaPolicy) {
        // Fills in the info returned by getPolicyInfo, which must be an SlaPolicyInfo, with the
        // package identity and the subscribing application as its only consumer.
        IPolicyInfo policyInfo = inSchedInfo.getPolicyInfo();
        policyInfo.setApiName(inSvcName);
        policyInfo.setApiId(inSvcKey);
        SlaPolicyInfo instanceAsSLAPolicy = (SlaPolicyInfo) policyInfo;
        instanceAsSLAPolicy.setConsumers(Lists.newArrayList(consumer));

        if (quotaPolicy) {
            if (instanceAsSLAPolicy.getRejectionCode() != null) {
                // With package id p1, plan id pl2 and application app3, a quota with a rejection
                // code is named EnforcePolicy-HardLimit-Quota-p1-pl2-app3, and one without is
                // named MonitorPolicy-Quota-p1-pl2-app3.
                policyInfo.setName(String.join("-", "EnforcePolicy-HardLimit", "Quota", inSvcKey, planId, consumer));
            } else {
                policyInfo.setName(String.join("-", "MonitorPolicy", "Quota", inSvcKey, planId, consumer));
            }
            policyInfo.setScope(PolicyScope.Subscription_Quota);
        } else {
            Matcher matcher = policyNamePattern.matcher(policyInfo.getName());
            // Keeps only the first EnforcePolicy-HardLimit-<digits> match of the current name, so
            // EnforcePolicy-HardLimit-42-old becomes EnforcePolicy-HardLimit-42-p1-pl2-app3 in the
            // example above; the name must contain such a match for group to return it.
            matcher.find();
            policyInfo.setName(String.join("-", matcher.group(), inSvcKey, planId, consumer));
        }
        IPolicyActionRegistry registry = PgMenFactory.getRegistry();
        registry.registerPolicy(policyInfo);
        // Aggregated events additionally register a policy action against the info's schedule,
        // after the info itself is registered.
        if (inSchedInfo.isAggregatedEvent()) {
            Schedule sched = inSchedInfo.getSchedule();
            registry.registerPolicyAction(policyInfo, sched);
        }
    }

    private PgMenPolicyMediator getPgMenPolicyMediator(RuntimePolicyAction policyAction) {
        SynapseDelegator delegator = (SynapseDelegator) policyAction.getDelegate();
        // A ThrottleMediator wraps the PgMen mediator as its first child; any other mediator is
        // cast directly, and the delegate must be a SynapseDelegator.
        if (delegator.getMediator() instanceof ThrottleMediator) {
            return (PgMenPolicyMediator) ((ThrottleMediator) delegator.getMediator()).getChild(0);
        }
        return ((PgMenPolicyMediator) (delegator.getMediator()));
    }


    private void activateSubscriptions(com.zallador.apigateway.packages.Package pack, Plan plan) {
        getPackageManager().getSubscriptions(pack.getId(), plan.getId()).forEach(
                application -> activateSubscription(pack, plan, application));
    }

    private void updatePolicies(Set<String> apiIds, List<IPolicy> policiesFromPackage,
                                boolean add) {
        for (String apiId : apiIds) {
            // API ids with no matching service in any service manager are skipped.
            Service service = locate(apiId);
            if (service != null) {
                updatePolicies(service, policiesFromPackage, add);
            }
        }
    }

    private void updatePolicies(Service service, List<IPolicy> policiesFromPackage,
                                boolean add) {
        logger.debugString("Adding inherited policies to service - " + service.getApiName());
        for (IPolicy policy : policiesFromPackage) {
            // The loops run per policy and per holder, so every method or operation of the service
            // receives or loses each policy.
            for (IPolicyHolder holder : flattern(service)) {
                IPolicySequence inSeqPolicies = holder.getTargetInLineInSequence();
                if (add) {
                    // Policies already in the sequence are not added twice; evaluatePolicy actions
                    // go to the EvaluatePolicyHandler, which may amend the holder's existing one
                    // instead of adding this one.
                    if (!inSeqPolicies.getList().contains(policy)) {
                        if (EvaluatePolicyHandler.EvaluatePolicyFilter.apply(policy)) {
                            evaluatePolicyHandler.update(holder, policy);
                        } else {
                            inSeqPolicies.addPolicy(policy);
                        }
                    }
                } else {
                    inSeqPolicies.removePolicy(policy);
                }
            }
        }
        // The flag is set after adding and after removing alike.
        service.setAggregatePolicyPresent(true);
    }

    private List<IPolicyHolder> flattern(Service service) {
        Collector<IPolicyHolder, ?, List<IPolicyHolder>> list =
                Collectors.toList();
        // OData and REST services contribute every method of every resource, SOAP services their
        // operation-level executions, and other service types no holders, in which case
        // updatePolicies changes nothing but the flag.
        switch (service.getServiceType()) {
            case ODATA:
                return ((ODataService) service).getODataResources().values().stream().flatMap(r -> r.getMethods().values().stream()).collect(list);
            case REST:
                return ((RestService) service).getRestResources().values().stream().flatMap(r -> r.getMethods().values().stream()).collect(list);
            case SOAP:
                return ((PGService) service).getOperationLevelExecutions().values().stream().collect(list);
            default:
                return Collections.emptyList();
        }
    }

    private Service locate(String apiId) {
        Service targetService = null;
        // Searches the managers in their map's iteration order and returns the first service whose
        // API id equals apiId, or null when none matches.
        for (ServiceManager serviceManager : serviceManagers.values()) {
            targetService = Iterables.find(serviceManager.getServices(), new Predicate<Service>() {
                @Override
                public boolean apply(Service service) {
                    return service.getApiId().equals(apiId);
                }
            }, null);
            if (targetService != null)
                return targetService;
        }
        return targetService;
    }

    private IPackageManager getPackageManager() {
        return (IPackageManager) BeanConfigUtil.getInstance().getBean("packageManager");
    }
}
