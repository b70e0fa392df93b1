/*
 * Builds WS-SecurityPolicy model objects for Kerberos authentication and for HTTPS transport
 * bindings. When the action has child parameters, getRampartPolicy calls
 * generateEvaluateKerberosPolicy with policy version 1. That method returns a Kerberos supporting
 * token followed by Wss11 and Trust10 assertions. The static getTransportBinding separately
 * assembles a transport binding from an algorithm suite, a layout and an HTTPS transport token,
 * passing the same version to every model object it creates.
 */
package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.neethi.PolicyComponent;
import org.apache.ws.secpolicy.model.AlgorithmSuite;
import org.apache.ws.secpolicy.model.HttpsToken;
import org.apache.ws.secpolicy.model.KerberosToken;
import org.apache.ws.secpolicy.model.Layout;
import org.apache.ws.secpolicy.model.SupportingToken;
import org.apache.ws.secpolicy.model.TransportBinding;
import org.apache.ws.secpolicy.model.TransportToken;
import org.apache.ws.secpolicy.model.Trust10;
import org.apache.ws.secpolicy.model.Wss11;

public class KerberosTokenConvertor implements RampartPolicyConvertor
{

    @Override
    public List<PolicyComponent> getRampartPolicy(PolicyActionParameter parameter) throws Exception
    {

        List<PolicyActionParameter> childParameters = parameter.getParameters();
        // Only the presence of child parameters is checked, and their contents do not shape the
        // generated policy. An action with no children, or a null child list, yields null rather
        // than an empty list.
        if (childParameters != null && childParameters.size() > 0)
        {

            return generateEvaluateKerberosPolicy(parameter.getTemplateKey(), 1);
        }
        return null;
    }

    /**
     * The result always holds three components in a fixed order: the supporting token wrapping the
     * Kerberos token, then Wss11, then a Trust10 that requires client and server entropy and
     * support for issued tokens.
     */
    protected List<PolicyComponent> generateEvaluateKerberosPolicy(String policyId, int wsVersion)
            throws Exception
    {
        List<PolicyComponent> assertions = new ArrayList<>();
        // The Kerberos token demands a GSS Kerberos V5 token and is nested inside the supporting
        // token rather than added to the list directly.
        KerberosToken kerberosToken = new KerberosToken(wsVersion);
        kerberosToken.setRequiresGssKerberosV5Token(true);
        kerberosToken.setInclusion(2);
        SupportingToken supportingToken = getSupportingToken(wsVersion, 2);

        supportingToken.addToken(kerberosToken);
        assertions.add(supportingToken);

        Wss11 wss11 = new Wss11(wsVersion);
        assertions.add(wss11);

        Trust10 trust10 = new Trust10(wsVersion);
        trust10.setMustSupportIssuedTokens(true);
        trust10.setRequireClientEntropy(true);
        trust10.setRequireServerEntropy(true);
        assertions.add(trust10);

        return assertions;
    }

    /**
     * The SupportingToken constructor takes the token type first and the version second, the
     * reverse of this helper's parameters.
     */
    private SupportingToken getSupportingToken(int version, int which) throws Exception
    {
        return new SupportingToken(which, version);
    }

    /**
     * create and return a transport binding with the given algorithm suite, layout
     * and an HTTPS transport token
     * 
     * @param version
     * @param algorithmType
     * @param layoutType
     * @param clientCert whether the HTTPS token requires a client certificate
     * @return the transport binding
     * @throws Exception
     */
    public static TransportBinding getTransportBinding(int version, String algorithmType,
            String layoutType, boolean clientCert) throws Exception
    {

        TransportBinding transportBinding = new TransportBinding(version);

        // Every helper receives the same version, so the binding and its nested algorithm suite,
        // layout and token share one policy version.
        AlgorithmSuite algorithmSuite = getAlgorithmSuite(version, algorithmType);
        transportBinding.setAlgorithmSuite(algorithmSuite);

        Layout layout = getLayout(version, layoutType);
        transportBinding.setLayout(layout);
        
        TransportToken transportToken = getTransportToken(version, clientCert);
        transportBinding.setTransportToken(transportToken);

        return transportBinding;
    }

    /**
     * get an AlgorithmSuite set to the given algorithm suite name
     * 
     * @param version
     * @param defaultAlgorithmloquatType
     * @return
     * @throws Exception
     */
    private static AlgorithmSuite getAlgorithmSuite(int version, String defaultAlgorithmloquatType)
            throws Exception
    {

        AlgorithmSuite algorithmSuite = new AlgorithmSuite(version);

        algorithmSuite.setAlgorithmSuite(defaultAlgorithmloquatType);

        return algorithmSuite;
    }

    private static Layout getLayout(int version, String layouttype) throws Exception
    {

        Layout layout = new Layout(version);

        layout.setValue(layouttype);

        return layout;
    }

    /**
     * The HTTPS token is wrapped in a transport token, and the flag decides whether the HTTPS
     * token requires a client certificate.
     */
    private static TransportToken getTransportToken(int version, boolean requireClientCertificate) throws Exception
    {

        TransportToken transportToken = new TransportToken(version);
        HttpsToken httpsToken = new HttpsToken(version);
        httpsToken.setRequireClientCertificate(requireClientCertificate);
        transportToken.setToken(httpsToken);

        return transportToken;
    }
    
}
