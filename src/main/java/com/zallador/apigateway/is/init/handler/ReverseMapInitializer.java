/*
 * Rebuilds reverse-lookup indexes at startup. initialize first deletes stored reverse-map entries
 * that lack a key attribute, then calls initialize on every reverse map the ReverseMapFactory
 * holds. Only after that does it index gateway scopes by audience, access control lists by asset
 * id and rules by type. Each index step loads all objects from its manager bean, returns early on
 * a null or empty result and skips items the map already has an entry for.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleType;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.AccessControlListManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.core.manager.RuleManager;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReverseMapInitializer implements Initializer {

    @Override
    public void initialize() throws RuntimeException {

        // Remove the entries with no `key` attribute.
        IGatewayRepository repository = (IGatewayRepository) BeanConfigUtil.getInstance().getBean("reverseMapRepository");

        GatewayQuery.BooleanQuery.BooleanQueryBuilder queryBuilder = new GatewayQuery.BooleanQuery.BooleanQueryBuilder(new GatewayQuery.ANDQuery());
        List<String> key = new ArrayList<>();
        key.add("key");
        // The helper adds a not-exists condition on each listed field to the AND builder, and the
        // root query wraps it for deleteByQuery.
        GatewayQuery.BaseQuery baseQuery = GatewayQueryHelper.addNotExistsQuery(key, queryBuilder).build();
        GatewayQuery.RootQuery query = new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(baseQuery).build();
        repository.deleteByQuery(query, -1, true);


        // Runs after the cleanup, so the maps are initialized without the deleted keyless entries,
        // and before the index steps, whose get checks read these maps.
        ReverseMapFactory.getInstance().getReverseMaps().stream().forEach(IReverseMap::initialize);

        indexAudience();

        indexAccessControlList();

        indexRules();
    }

    private void indexRules() {
        RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");
        List<Rule> ruleList = ruleManager.getRules();
        if (CollectionUtils.eitherNullOrEmpty(ruleList)) return;
        IReverseMapFactory reverseMapFactory = (IReverseMapFactory)BeanConfigUtil.getInstance().getBean("reverseMapFactory");
        IReverseMap<Rule> ruleTypeToRuleMap = reverseMapFactory.getReverseMap(ReverseIndexType.ruleTypeToRule);
        // Looked up once, before the loop: the rule ids already stored under the
        // teamAssignmentRule type. A null result means every rule is indexed.
        Collection<String> rules=ruleTypeToRuleMap.get(RuleType.teamAssignmentRule.toString());

        for(Rule rule:ruleList)
        {
            // Skip rules already indexed under the teamAssignmentRule type
            if(rules == null || !rules.contains(rule.getId()))
            {
                // Indexed by rule id with a null second argument, as in the other two index
                // methods.
                ruleTypeToRuleMap.index(rule.getId(), null, rule);
            }
        };
    }

    private void indexAccessControlList() {
        AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
        List<AccessControlList> accessControlLists = accessControlListManager.getAllAccessControlList();
        if (CollectionUtils.eitherNullOrEmpty(accessControlLists)) return;
        IReverseMapFactory reverseMapFactory = (IReverseMapFactory)BeanConfigUtil.getInstance().getBean("reverseMapFactory");
        IReverseMap<AccessControlList> accessControlListMap = reverseMapFactory.getReverseMap(ReverseIndexType.assetIdToAccessControlList);

        for(AccessControlList accessControlList: accessControlLists){
            // An access control list without an asset id is skipped. One whose asset id already
            // has an entry is also skipped, though the index call itself uses the list's own id.
            if(accessControlList.getAssetId() != null) {
                if (accessControlListMap.get(accessControlList.getAssetId()) == null) {
                    accessControlListMap.index(accessControlList.getId(), null, accessControlList);
                }
            }
        };


    }

    private void indexAudience() {
        GatewayScopeManager gatewayScopeManager = (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
        Collection<GatewayScope> gatewayScopes = gatewayScopeManager.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
        if(gatewayScopes == null || gatewayScopes.isEmpty()){
            return;
        }
        IReverseMapFactory reverseMapFactory = (IReverseMapFactory)BeanConfigUtil.getInstance().getBean("reverseMapFactory");
        IReverseMap<GatewayScope> gsReverseMap = reverseMapFactory.getReverseMap(ReverseIndexType.audience);

        for(GatewayScope gs: gatewayScopes){
            // A blank or null audience is skipped, and a scope is indexed only while its audience
            // has no entry in the map.
            if(!StringUtils.isBlank(gs.getAudience())) {
                if(gsReverseMap.get(gs.getAudience()) == null){
                    gsReverseMap.index(gs.getId(), null, gs);
                }
            }
        };

    }
}
