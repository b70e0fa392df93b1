/*
 * Converts an XML threat protection action into gateway rule fields and supplies the values that
 * clear them. getAsIData copies the enable switch and adds xmlThreatProtection = on when it reads
 * 'true' in any case. It writes one entry per XMLThreatLimit constant and passes the applicable
 * content types as a String array. Saving runs only on update events, through the inherited
 * saveEGRuleFilter.
 */
package com.zallador.apigateway.is.converter.eg;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.enterprisegateway.Event;
import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EGXMLThreatProtectionFilterConverter extends AbstractEGPolicyActionConverter {

    private static final String XML_THREAT_PROTECTION = "xmlThreatProtection";
    private static final String APPLICABLE_CONTENT_TYPES = "applicableContentTypes";

    @Override
    public void saveAsEGPolicyAction(PolicyAction policyAction, Event event) throws BadRequestException {
        // Non-update events send nothing from this converter.
        if (Event.UPDATE == event) {
            saveEGRuleFilter(policyAction);
        }
    }

    @Override
    public IData getAsIData(PolicyAction policyAction, IData iData) {

        IDataCursor cursor = iData.getCursor();
        List<PolicyActionParameter> parameters = policyAction.getParameters();

        PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");

        Map<String, Object> parametersMap = policyManager.getParametersAsMap(parameters, policyAction.getTemplateKey());

        String isEnabled = getValueAsString(parametersMap, "isXMLThreatProtectionEnabled");
        IDataUtil.put(cursor, "isXMLThreatProtectionEnabled", isEnabled);
        if("true".equalsIgnoreCase(isEnabled)){
            IDataUtil.put(cursor,XML_THREAT_PROTECTION,"on");
        }

        // The enum defines the limit keys, so adding a constant adds a key both here and in
        // clearFilter.
        for( EnterpriseGatewayConstants.XMLThreatLimit limit : EnterpriseGatewayConstants.XMLThreatLimit.values()){
        	IDataUtil.put(cursor,limit.getLimitName(), getValueAsString(parametersMap, limit.getLimitName()));
        }

        // A missing content-type parameter becomes an empty array, so the
        // applicableContentTypesForXml key is always written.
        List<String> applicableContentTypes= (List<String>) parametersMap.get(APPLICABLE_CONTENT_TYPES);
        if(applicableContentTypes == null) {
            applicableContentTypes = Collections.emptyList();
        }
        IDataUtil.put(cursor,"applicableContentTypesForXml", applicableContentTypes.toArray(new String[applicableContentTypes.size()]));


        return iData;
    }

    @Override
    protected void clearFilter(PolicyAction policyAction, IData idata) {
        IDataCursor cursor = idata.getCursor();
        // Clearing writes typed values, Boolean.FALSE and the integer -1 for each limit, whereas
        // getAsIData writes strings.
        IDataUtil.put(cursor,"isXMLThreatProtectionEnabled", Boolean.FALSE);

        for( EnterpriseGatewayConstants.XMLThreatLimit limit : EnterpriseGatewayConstants.XMLThreatLimit.values()){
            IDataUtil.put(cursor,limit.getLimitName(), -1);
        }

        IDataUtil.put(cursor,"applicableContentTypesForXml",new String[0]);
    }



}
