/*
 * Builds the cache-service-result element from a policy action's parameters. Criteria under the
 * cacheCriteria parameter become SRCCacheCriteria beans in a fixed order: XPATH entries first,
 * then httpHeader, then queryParam. The whole list is nested in an all group inside an any group.
 * Optional ttl and max-payload-size values follow as simple child elements. Only the policy-action
 * entry point is supported.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.SRCCacheCriteria;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.SRCCacheCriteriaAll;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.SRCCacheCriteriaAny;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

/**
 * Converts policy parameters to an OM object for the service result cache mediator
 */
public class ServiceResultCacheConvertor extends AbstractListOMElementConvertor {

  /**
   * Parameter ids looked up in the action's parameter tree; XPATH, httpHeader and queryParam are
   * searched only among the children of cacheCriteria, not at the top level.
   */
  private static final String IDENTIFIER = "cache-service-result";
  private static final String SRC_CACHE_CRITERIA = "cacheCriteria";
  private static final String SRC_XPATH = "XPATH";
  private static final String SRC_HTTP_HEADER = "httpHeader";
  private static final String SRC_QUERY_PARAM = "queryParam";

  /**
   * Element names for the two optional children, which carry plain text values.
   */
  private static final QName TTL_Q = new QName("http://ws.apache.org/ns/synapse", "ttl");
  private static final QName MAX_PAYLOAD_SIZE = new QName("http://ws.apache.org/ns/synapse",
      "max-payload-size");

  @Override
  public String getIdentifier() {
    return IDENTIFIER;
  }

  @Override
  public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
    // Input given as a single parameter is rejected; only a whole action can be converted.
    throw new UnsupportedOperationException();
  }

  @Override
  public XMLStreamReader getXMLStreamReader(PolicyAction input) {

    QName serviceResultCacheQName =
        new QName("http://ws.apache.org/ns/synapse", "cache-service-result");

    ArrayList<Object> propertyList = new ArrayList<Object>();
    List<PolicyActionParameter> parameters = input.getParameters();
    List<SRCCacheCriteria> cacheCriteriaList = new ArrayList<SRCCacheCriteria>();
    // Only the first cacheCriteria parameter is read; when there is none, the criteria list stays
    // empty.
    PolicyActionParameter cacheCriteria = ConvertorHelper.getPolicyParameterByID(SRC_CACHE_CRITERIA, parameters);
    if (null != cacheCriteria) {
      List<PolicyActionParameter> xpathList =
          ConvertorHelper.getAllPolicyParametersByID(SRC_XPATH, cacheCriteria.getParameters());
      for (PolicyActionParameter xpath : xpathList) {
        // This kind passes the lowercase type xpath, while the other two kinds pass their
        // parameter id as the type.
        SRCCacheCriteria cacheCriteriaObj = new SRCCacheCriteria(xpath.getParameters(), "xpath");
        cacheCriteriaList.add(cacheCriteriaObj);
      }
      List<PolicyActionParameter> httpheaderList =
          ConvertorHelper.getAllPolicyParametersByID(SRC_HTTP_HEADER, cacheCriteria.getParameters());
      for (PolicyActionParameter httpHeader : httpheaderList) {
        SRCCacheCriteria cacheCriteriaObj =
            new SRCCacheCriteria(httpHeader.getParameters(), SRC_HTTP_HEADER);
        cacheCriteriaList.add(cacheCriteriaObj);
      }
      List<PolicyActionParameter> queryParamList =
          ConvertorHelper.getAllPolicyParametersByID(SRC_QUERY_PARAM, cacheCriteria.getParameters());
      for (PolicyActionParameter queryParam : queryParamList) {
        SRCCacheCriteria cacheCriteriaObj =
            new SRCCacheCriteria(queryParam.getParameters(), SRC_QUERY_PARAM);
        cacheCriteriaList.add(cacheCriteriaObj);
      }

    }
    // Built even when no criteria were found, so the any element is always written, holding an
    // empty list in that case.
    SRCCacheCriteriaAll cacheCriteriaAll = new SRCCacheCriteriaAll(cacheCriteriaList);
    SRCCacheCriteriaAny cacheCriteriaAny = new SRCCacheCriteriaAny(cacheCriteriaAll);
    propertyList.add(cacheCriteriaAny.getQName());
    propertyList.add(cacheCriteriaAny);

    // When the lookup returns null, no ttl element is added; otherwise only the first value is
    // used.
    List<String> ttl = ConvertorHelper.getPolicyParameterValue("ttl", parameters);
    if (ttl != null) {
      String ttlive = ttl.get(0);
      // a bare number is taken as minutes
      if (ttlive.matches("^[0-9]+$")) {
        // For example, 30 becomes 30m, while 2h or 1.5 fail the digits-only match and are passed
        // through unchanged.
        ttlive = ttlive + "m";
      }
      propertyList.add(TTL_Q);
      propertyList.add(ttlive);
    }

    // The first value is copied as given, with no unit added, unlike ttl.
    List<String> maxPayloadSize = ConvertorHelper.getPolicyParameterValue("max-payload-size", parameters);
    if (maxPayloadSize != null) {
      propertyList.add(MAX_PAYLOAD_SIZE);
      propertyList.add(maxPayloadSize.get(0));
    }

    // The property array holds QName and value pairs in insertion order, so the children appear as
    // the any group, then ttl, then max-payload-size.
    return new ADBXMLStreamReaderImpl(serviceResultCacheQName, propertyList.toArray(), null);
  }

}
