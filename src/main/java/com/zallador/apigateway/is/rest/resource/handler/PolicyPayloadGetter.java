/*
 * For every enforcement in every "policyEnforcements" entry of the pipeline, asks the policy
 * manager for the PolicyAction of its "enforcementObjectId". Each action is turned into a Jackson
 * tree, and the whole list is passed to AssetTransformationUtils.getPolicyOtherValues, whose
 * result is returned.
 */
package com.zallador.apigateway.is.rest.resource.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.migration.transformation.AssetTransformationUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class PolicyPayloadGetter extends DefaultPayloadGetter {

    /**
     * Looked up once in the constructor and reused for every call.
     */
    private IPolicyManager policyManager;

    public PolicyPayloadGetter(String documentId) {
        super(documentId);
        policyManager = (IPolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
    }


    @Override
    protected Map<String, Object> getOtherValues(IData p, String sequence) {
        List<JsonNode> otherValues = new ArrayList<>();
        IData[] policyEnforcements = IDataUtil.getIDataArray(p.getCursor(), "policyEnforcements");
        // Missing or empty arrays at either level are skipped, so the list handed on at the end
        // may be empty.
        if(CollectionUtils.neitherNullNorEmpty(policyEnforcements)){
            Stream.of(policyEnforcements).forEach(pEnforcement -> {
                IData[] enforcements = IDataUtil.getIDataArray(pEnforcement.getCursor(), "enforcements");
                if(CollectionUtils.neitherNullNorEmpty(enforcements)){
                    Stream.of(enforcements).forEach(enforcement -> {
                        String enforcementId = IDataUtil.getString(enforcement.getCursor(), "enforcementObjectId");
                        // A missing "enforcementObjectId" key gives a null id, which is passed to
                        // getPolicyAction as is.
                        PolicyAction policyAction = policyManager.getPolicyAction(enforcementId);
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            // Serializing to a string and parsing it back yields a JsonNode tree
                            // of the action.
                            otherValues.add(mapper.readTree(mapper.writeValueAsString(policyAction)));
                        } catch (IOException e) {
                            // A failed conversion is printed and that enforcement is left out; the
                            // loop continues with the rest.
                            e.printStackTrace();
                        }
                    });
                }
            });
        }
        return AssetTransformationUtils.getPolicyOtherValues(otherValues);
    }
}
