/*
 * Builds a Synapse "authorization" element from a policy action's parameters. The element gets an
 * optional users child and an optional groups child, each holding the matching values joined by
 * commas. Only the PolicyAction overload is supported; the PolicyActionParameter overload throws
 * UnsupportedOperationException.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;
import org.apache.commons.lang.StringUtils;

/**
 * This class converts an instance of the Authorize User Policy Action
 * to an AXIOM model that can be deployed to the API Gateway runtime.
 *
 */
public class AuthorizeUserPolicyActionConvertor extends AbstractOMElementConvertor {
    private static final String IDENTIFIER = "authorizeUser";

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        List<PolicyActionParameter> childParameters = input.getParameters();
        return getReader(childParameters);

    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        throw new UnsupportedOperationException();
    }

    /**
     * Children appear in insertion order, so users comes before groups when both are set. If
     * neither is set, the authorization element is emitted with no children at all.
     */
    private XMLStreamReader getReader(List<PolicyActionParameter> parameters) {
        final QName AUTH_Q = new QName("http://ws.apache.org/ns/synapse", "authorization");
        // ADB property lists alternate a child QName and its value, so each branch below adds
        // exactly two entries.
        ArrayList propertyList = new ArrayList();

        List<String> users = ConvertorHelper.getPolicyParameterValue("users", parameters);
        if (CollectionUtils.neitherNullNorEmpty(users)) {
            // For values ["admin", "ops"] the child text becomes "admin,ops". A null or empty list
            // skips the child entirely.
            String commaSeperatedList = StringUtils.join(users, ",");
            propertyList.add(new QName("http://ws.apache.org/ns/synapse", "users"));
            propertyList.add(commaSeperatedList);
        }
        List<String> groups = ConvertorHelper.getPolicyParameterValue("groups", parameters);
        if (CollectionUtils.neitherNullNorEmpty(groups)) {
            String commaSeperatedList = StringUtils.join(groups, ",");
            propertyList.add(new QName("http://ws.apache.org/ns/synapse", "groups"));
            propertyList.add(commaSeperatedList);
        }
        // The null third argument means the element carries no attributes.
        return new ADBXMLStreamReaderImpl(AUTH_Q, propertyList.toArray(), null);

    }

}
