/*
 * Emits a supporting X509 token assertion when the action's value is "true".
 */
package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Collections;
import java.util.List;

import org.apache.neethi.PolicyComponent;
import org.apache.ws.secpolicy.model.SupportingToken;
import org.apache.ws.secpolicy.model.X509Token;

public class X509TokenPolicyConvertor implements RampartPolicyConvertor {

    @Override
    public List<PolicyComponent> getRampartPolicy(PolicyActionParameter action)throws Exception {
        SupportingToken token = null;
        List<String> values = action.getValues();
        String value = ConvertorHelper.getValue(values);
        if(value != null && "true".equals(value)){
            // The X509 token uses version 2, inclusion 3 and the "WssX509V3Token10" type,
            // regardless of other action parameters.
            X509Token x509Token = new X509Token(2);
            x509Token.setInclusion(3);
            x509Token.setTokenVersionAndType("WssX509V3Token10");
            
            SupportingToken supportingToken = getSupportingToken(2, 1);
            supportingToken.addToken(x509Token);
            token = supportingToken;
        }
        return Collections.singletonList((PolicyComponent) token);       
    }
    
    /**
     * Arguments are swapped relative to the constructor, so getSupportingToken(2, 1) yields token
     * type 1 with version 2.
     */
    private SupportingToken getSupportingToken(int version, int tokenType) throws Exception {
        return new SupportingToken(tokenType, version);

    }

}
