/*
 * Turns one XSLT policy parameter into an `xslt` element for Axis2 ADB serialization. Child
 * elements are emitted as alternating QName/value pairs in a fixed order: an optional `document`
 * from the parameter's "document" child, then a second `document` holding the parameter's own
 * values when isAlias is set, then one nested Feature bean per "feature" child. The attributes
 * carry a newly generated random key and the isAlias flag.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;

class XSLT extends GatewayADBBean {
  PolicyActionParameter param;
  /**
   * Set by XSLTList after construction and before serialization, and read by both property
   * methods; it defaults to false.
   */
  boolean isAlias = false;

  XSLT(PolicyActionParameter parameter) {
       this.param = parameter;
  }

  @Override
  public QName getQName() {
    return new QName("http://ws.apache.org/ns/synapse", "xslt");
  }

  @Override
  public Object[] getElementPropertyList() {

    ArrayList<Object> propertyList = new ArrayList<>();

    // A null list means the parameter has no "document" child, so no `document` element is
    // written.
    List<String> documentList = ConvertorHelper.getPolicyParameterValue("document", param.getParameters());
    if(documentList != null){
      String encodedFileContent = ConvertorHelper.getValue(documentList);
      propertyList.add(new QName("http://ws.apache.org/ns/synapse", "document"));
      propertyList.add(encodedFileContent);
    }

	if(isAlias) {
		propertyList.add(new QName("http://ws.apache.org/ns/synapse", "document"));
		propertyList.add(ConvertorHelper.getValue(param.getValues()));
	}

	// Each Feature bean is preceded by its own QName and appended in parameter order.
	List<PolicyActionParameter> features = ConvertorHelper.getAllPolicyParametersByID("feature", param.getParameters());
    for(PolicyActionParameter feature : features) {
		Feature featureBean = new Feature(feature);
		propertyList.add(featureBean.getQName());
		propertyList.add(featureBean);
	}
    return propertyList.toArray();
  }

  @Override
  public Object[] getElementAttributePropertyList() {
    // A new UUID is made on each call, so the key attribute differs every time the attributes are
    // read.
    String id = UUID.randomUUID().toString();
    ArrayList<Object> attributePropertyList = new ArrayList<>();
    // omattribute key
    attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
    attributePropertyList.add(createOMAttribute("key", id));
    attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
    attributePropertyList.add(createOMAttribute("isAlias", Boolean.toString(isAlias)));
    return attributePropertyList.toArray();
  }
}
