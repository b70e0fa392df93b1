/*
 * Declares read access to template data: the stage for a policy action template, with or without a
 * sequence name; lookups of templates and parameter templates by key; the enforcement stages; and
 * two migration-template maps, one per key and one listing several per key. The migration maps and
 * the store location declare checked exceptions.
 */
package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.template.PolicyActionParameterTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;
import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The policy action templates, enforcement stages and migration templates.
 */
public interface IPolicyTemplatesStore {

    String getStage(String policyActionTemplateID);

    String getStage(String policyActionTemplateID, String sequence);

    PolicyActionTemplate getPolicyActionTemplateWithKey(String key);

    List<PolicyEnforcementStage> getEnforcementStages();

    Map<String, PolicyActionParameterTemplate> getParametersMap(String actionKey);

    Map<String, PolicyMigrationTemplate> getPolicyTemplateMapper(boolean reload) throws Exception;

    Map<String, List<PolicyMigrationTemplate>> getTemplateKeyPolicyTemplateMap() throws Exception;

    File getPolicyTemplatesStoreLocation() throws Exception;
}
