/*
 * Builds a DataMaskingMediator from one policy action by walking its top-level parameters and
 * copying each recognised one onto the mediator by template key. Masking parameters become
 * PayloadMasker objects keyed by identifier type, each carrying masking criteria parsed from
 * nested parameters. XPath maskers also get a map from namespace prefix to URI. Parameters with
 * any other key are ignored.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.MaskingCriteria;
import com.zallador.apigateway.api.model.MaskingType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.synapse.Mediator;

public class DataMaskingMediatorFactory extends PolicyActionMediatorFactory {
  public Mediator createMediator(PolicyAction action) {
    DataMaskingMediator mediator = new DataMaskingMediator();
    List<PolicyActionParameter> params = action.getParameters();
    mediator.setTemplateKey(action.getTemplateKey());
    for (PolicyActionParameter param : params) {
      if ("consumerIdsOptional".equals(param.getTemplateKey())) {
        mediator.setConsumers(param.getValues());
      }
      if ("xpathMasking".equals(param.getTemplateKey())) {
        PayloadMasker masker = new PayloadMasker(PayloadIdentifierTypes.XPATH.toString(), extractMaskingCriteria(param));
        masker.setNsMap(extractNameSpaces(param));
        // The map is keyed by type, so a second parameter of the same type replaces the masker
        // from the first.
        mediator.getPayloadMaskerMap().put(PayloadIdentifierTypes.XPATH.toString(), masker);
      }
      if ("jpathMasking".equals(param.getTemplateKey())) {
        PayloadMasker masker = new PayloadMasker(PayloadIdentifierTypes.JSONPATH.toString(), extractMaskingCriteria(param));
        mediator.getPayloadMaskerMap().put(PayloadIdentifierTypes.JSONPATH.toString(), masker);
      }
      if ("regexMasking".equals(param.getTemplateKey())) {
        PayloadMasker masker = new PayloadMasker(PayloadIdentifierTypes.REGEX.toString(), extractMaskingCriteria(param));
        mediator.getPayloadMaskerMap().put(PayloadIdentifierTypes.REGEX.toString(), masker);
      }
      if ("sameForTransactionalLogging".equals(param.getTemplateKey())) {
        // Only the first value counts, and any text other than true, in any letter case, gives
        // false.
        mediator.setApplyForTransactionalLog("true".equalsIgnoreCase(param.getValues().get(0)));
      }
      if ("applyForPayload".equals(param.getTemplateKey())) {
        // Unlike the transactional flag, this one stays at its default of true when the parameter
        // is absent.
        mediator.setApplyForPayload("true".equalsIgnoreCase(param.getValues().get(0)));
      }
    }
    return mediator;
  }

  private List<MaskingCriteria> extractMaskingCriteria(PolicyActionParameter parameter) {

    List<MaskingCriteria> maskingCriteriaList = new ArrayList<MaskingCriteria>();
    // Each nested maskingCriteria parameter must have action and maskingType children, plus
    // maskValue unless the type is filter; only the first value of each is read.
    for (PolicyActionParameter param : parameter.getParameters()) {
      if ("maskingCriteria".equals(param.getTemplateKey())) {
        MaskingCriteria criteria = new MaskingCriteria();
        criteria.setAction(ConvertorHelper.getPolicyParameterByID("action", param.getParameters()).getValues().get(0));
        // valueOf needs the text to match a MaskingType constant name exactly and throws
        // IllegalArgumentException otherwise.
        MaskingType maskingType = MaskingType.valueOf(ConvertorHelper.getPolicyParameterByID("maskingType", param.getParameters()).getValues().get(0));
        criteria.setMaskingType(maskingType);
        if (maskingType != MaskingType.filter) //value will be null in this case
          criteria.setMaskValue(ConvertorHelper.getPolicyParameterByID("maskValue", param.getParameters()).getValues().get(0));
        maskingCriteriaList.add(criteria);
      }
    }
    return maskingCriteriaList;
  }

  private Map extractNameSpaces(PolicyActionParameter parameter) {
    Map<String, String> nsMap = new HashMap<String, String>();
    for (PolicyActionParameter param : parameter.getParameters()) {
      if ("namespace".equals(param.getTemplateKey())) {
        String prefix = ConvertorHelper.getPolicyParameterByID("prefix", param.getParameters()).getValues().get(0);
        String uri = ConvertorHelper.getPolicyParameterByID("uri", param.getParameters()).getValues().get(0);
        // When a prefix is repeated, the last URI given for it is kept.
        nsMap.put(prefix, uri);
      }
    }
    return nsMap;
  }
}
