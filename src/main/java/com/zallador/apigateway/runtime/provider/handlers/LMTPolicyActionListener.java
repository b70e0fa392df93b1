package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.PgMenFactory;

/**
 * A container applicable IPolicyActionListener to setup the Local message
 * transformer policy.
 */
public class LMTPolicyActionListener extends BaseLMTPolicyActionListener {

    /**
     * Gives the base listener the policy action registry obtained from PgMenFactory.
     */
    @Override
    protected IPolicyActionRegistry getPolicyActionRegistry() {
        return PgMenFactory.getRegistry();
    }



}
