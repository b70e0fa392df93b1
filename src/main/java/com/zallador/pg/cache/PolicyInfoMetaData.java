/*
 * Carries the policy action id, scope, action, schedule, scope key, service and name used when a
 * policy info was registered. Getters are the only way to read it. Only the nested builder sets
 * the fields. The builder fills one instance and build() hands out that same instance, so any
 * with-call made after build() changes an object already in use.
 */
package com.zallador.pg.cache;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import java.io.Serializable;

/**
 * What was used to register a policy info for a policy action on an API, so that it can be
 * registered again for other consumers.
 */
public class PolicyInfoMetaData implements Serializable {
    /**
     * Fixes the serial version, so stored or shipped instances stay readable as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String policyActionId;
    private PolicyScope scope;
    private PolicyAction policyAction;
    private ScheduledPolicyInfo scheduleInfo;
    private String scopeKey;
    private String serviceId;
    private String serviceName;
    private String name;

    public String getPolicyActionId() {
        return policyActionId;
    }

    public PolicyScope getScope() {
        return scope;
    }

    public PolicyAction getPolicyAction() {
        return policyAction;
    }

    public ScheduledPolicyInfo getScheduleInfo() {
        return scheduleInfo;
    }

    public String getScopeKey() {
        return scopeKey;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getName() {
        return name;
    }

    /**
     * Each with-method writes straight into the single instance held by the builder and returns
     * the builder for chaining; fields never set stay null.
     */
    public static final class PolicyInfoMetaDataBuilder {
        /**
         * Created once per builder; nothing copies it, so every build() call returns this same
         * object.
         */
        private final PolicyInfoMetaData metaData = new PolicyInfoMetaData();

        private PolicyInfoMetaDataBuilder() {
        }

        /**
         * Starts a fresh builder, and with it a fresh instance, so take one per metadata object
         * rather than reusing it.
         */
        public static PolicyInfoMetaDataBuilder aPolicyInfoMetaData() {
            return new PolicyInfoMetaDataBuilder();
        }

        public PolicyInfoMetaDataBuilder withPolicyActionId(String policyActionId) {
            metaData.policyActionId = policyActionId;
            return this;
        }

        public PolicyInfoMetaDataBuilder withScope(PolicyScope scope) {
            metaData.scope = scope;
            return this;
        }

        public PolicyInfoMetaDataBuilder withPolicyAction(PolicyAction policyAction) {
            metaData.policyAction = policyAction;
            return this;
        }

        public PolicyInfoMetaDataBuilder withScheduleInfo(ScheduledPolicyInfo scheduleInfo) {
            metaData.scheduleInfo = scheduleInfo;
            return this;
        }

        public PolicyInfoMetaDataBuilder withScopeKey(String scopeKey) {
            metaData.scopeKey = scopeKey;
            return this;
        }

        public PolicyInfoMetaDataBuilder withServiceId(String serviceId) {
            metaData.serviceId = serviceId;
            return this;
        }

        public PolicyInfoMetaDataBuilder withServiceName(String serviceName) {
            metaData.serviceName = serviceName;
            return this;
        }

        public PolicyInfoMetaDataBuilder withName(String name) {
            metaData.name = name;
            return this;
        }

        /**
         * Performs no checks; a result missing its policy action id can still be built and later
         * registered under a null key.
         */
        public PolicyInfoMetaData build() {
            return metaData;
        }
    }
}
