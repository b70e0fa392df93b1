/*
 * Emits a supporting username-token assertion when the action's value is "true".
 */
package com.zallador.apigateway.runtime.provider.policy.rampart;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Collections;
import java.util.List;

import org.apache.neethi.PolicyComponent;
import org.apache.ws.secpolicy.model.SupportingToken;
import org.apache.ws.secpolicy.model.UsernameToken;

public class WSSUserNameTokenPolicyConvertor implements RampartPolicyConvertor {

    /**
     * When the value is anything other than exactly "true", the result is a one-element list
     * holding null rather than an empty list, and callers receive that null entry.
     */
    @Override
    public List<PolicyComponent> getRampartPolicy(PolicyActionParameter action)throws Exception {
        SupportingToken token = null;
        List<String> values = action.getValues();
        String value = ConvertorHelper.getValue(values);
        if(value != null && "true".equals(value)){
            SupportingToken supportingToken = getSupportingToken(2, 1);
            // Uses version 2 and inclusion 3 directly, independent of any WS-Trust setting on the
            // action.
            UsernameToken userNameToken = new UsernameToken(2);        
            userNameToken.setInclusion(3);        
            supportingToken.addToken(userNameToken);
            token = supportingToken;
        }
       return Collections.singletonList((PolicyComponent) token);    
    }
    
    /**
     * The parameters are in the reverse order of the SupportingToken constructor, so the call
     * above creates token type 1 with version 2.
     */
    private SupportingToken getSupportingToken(int version, int tokenType) throws Exception {
        return new SupportingToken(tokenType, version);
    }

}
