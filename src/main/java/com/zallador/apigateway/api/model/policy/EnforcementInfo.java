/*
 * Builds a priority-ordered list of enforcement categories, each holding its policies, and each
 * policy its parameters. locateCategoryInfo finds a category by name or creates and appends one,
 * and getEnforcements sorts the list by priority before returning it. The setters replace null
 * lists with empty ones so that the add methods and the lookup loop can always use them.
 */
package com.zallador.apigateway.api.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnforcementInfo implements Serializable {
    private static final long serialVersionUID = 6954613289749621194L;

    private List<EnforcementCategoryInfo> enforcements = new ArrayList<EnforcementCategoryInfo>();

    public List<EnforcementCategoryInfo> getEnforcements() {
        // Sorts the categories by ascending priority value.

        Comparator<EnforcementCategoryInfo> compareCategory = new Comparator<EnforcementCategoryInfo>() {

            @Override
            public int compare(EnforcementCategoryInfo category1,
                    EnforcementCategoryInfo category2) {
                // Lower priority values come first, e.g. categories with priorities 3, 1 and 2 are
                // returned in the order 1, 2, 3.
                return category1.getPriority() - category2.getPriority();
            }
        };
        // Sorts the stored list in place, so the order persists and the caller receives the live
        // list; the sort is stable, so equal priorities keep insertion order.
        Collections.sort(enforcements, compareCategory);
        return enforcements;
    }

    public void setEnforcements(List<EnforcementCategoryInfo> enforcements) {
        // A null argument becomes an empty list so later adds and lookups do not fail.
        this.enforcements = enforcements != null ? enforcements : new ArrayList<EnforcementCategoryInfo>();
    }

    public void addEnforcement(EnforcementCategoryInfo enforcement) {
        enforcements.add(enforcement);
    }

    public EnforcementCategoryInfo locateCategoryInfo(String categoryName, int priority) {
        for ( EnforcementCategoryInfo enforcement : enforcements ) {
            // Names match exactly and case-sensitively; the priority argument is used only for a
            // new category, so an existing one keeps its own priority.
            if ( categoryName.equals(enforcement.getCategory()) ) {
                return enforcement;
            }
        }
        EnforcementCategoryInfo enforcement = new EnforcementCategoryInfo();
        enforcement.setCategory(categoryName);
        enforcement.setPriority(priority);
        // The new category is appended unsorted; order is restored on the next getEnforcements
        // call.
        addEnforcement(enforcement);
        return enforcement;
    }

    /**
     * One category: its name, an optional stage key, the priority used for sorting, and its
     * policies in insertion order.
     */
    public static class EnforcementCategoryInfo implements Serializable {
        private static final long serialVersionUID = 6954613289749621195L;

        /**
         * Excluded from JSON reading and writing, so it serves only to order categories within
         * this object.
         */
        @JsonIgnore
        private int priority;

        private String category;
        private String stageKey;
        private List<EnforcementCategoryPolicyInfo> policies = new ArrayList<EnforcementCategoryPolicyInfo>();

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getStageKey() {
            return stageKey;
        }

        public void setStageKey(String stageKey) {
            this.stageKey = stageKey;
        }

        public List<EnforcementCategoryPolicyInfo> getPolicies() {
            return policies;
        }

        public void setPolicies(List<EnforcementCategoryPolicyInfo> policies) {
            // Null becomes an empty list so addPolicy can append.
            this.policies = policies != null ? policies : new ArrayList<EnforcementCategoryPolicyInfo>();
        }

        public void addPolicy(EnforcementCategoryPolicyInfo policy) {
            policies.add(policy);
        }
    }

    /**
     * One policy within a category, with an optional template key, a global flag and its
     * parameters.
     */
    public static class EnforcementCategoryPolicyInfo implements Serializable {
        private String policy;
        private String templateKey;
        /**
         * Policies are non-global unless set otherwise.
         */
        private boolean global = false;
        private List<EnforcementCategoryPolicyParameter> parameters = new ArrayList<EnforcementCategoryPolicyParameter>();

        public String getPolicy() {
            return policy;
        }

        public void setPolicy(String policy) {
            this.policy = policy;
        }

        public String getTemplateKey() {
            return templateKey;
        }

        public void setTemplateKey(String templateKey) {
            this.templateKey = templateKey;
        }

        public boolean isGlobal() {
            return global;
        }

        public void setGlobal(boolean global) {
            this.global = global;
        }

        public List<EnforcementCategoryPolicyParameter> getParameters() {
            return parameters;
        }

        public void setParameters(List<EnforcementCategoryPolicyParameter> parameters) {
            // Null becomes an empty list so addParameter can append.
            this.parameters = parameters != null ? parameters : new ArrayList<EnforcementCategoryPolicyParameter>();
        }

        public void addParameter(String templateKey, String parameter, String valueName, String value) {
            // Wraps the four values in a new parameter and appends it; duplicates are not checked.
            parameters.add(new EnforcementCategoryPolicyParameter(templateKey, parameter, valueName, value));
        }
    }

    public static class EnforcementCategoryPolicyParameter implements Serializable {
        private String templateKey;
        private String parameter;
        private String valueName;
        private String value;

        /**
         * All four values are given at construction; the setters can change them afterwards.
         */
        public EnforcementCategoryPolicyParameter(String templateKey, String parameter, String valueName, String value) {
            this.templateKey = templateKey;
            this.parameter = parameter;
            this.valueName = valueName;
            this.value = value;
        }

        public String getTemplateKey() {
            return templateKey;
        }

        public void setTemplateKey(String templateKey) {
            this.templateKey = templateKey;
        }

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        public String getValueName() {
            return valueName;
        }

        public void setValueName(String valueName) {
            this.valueName = valueName;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
