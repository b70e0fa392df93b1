package com.zallador.apigateway.is.rest.resource.handler;

import com.wm.data.IData;

/**
 * This is the PayloadGetter class responsible to provide a default JSON(IData) payload, to be set to pipeline depending on the
 * condition.
 */

public class SubscriptionsPayloadGetter extends DefaultPayloadGetter {

    public SubscriptionsPayloadGetter(String documentId) {
        super(documentId);
    }

    @Override
    public Object getPayload(IData p, String sequence) throws Exception {
        // The parent's payload wins, and build() runs only when it is null.
        Object payload = super.getPayload(p,sequence);
        if(payload != null){
            return payload;
        }
        return build(p, sequence);
    }
}
