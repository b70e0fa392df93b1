package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * This is the PayloadSetter class responsible to construct the pipeline content from the JSON payload.
 */

public class SubscriptionsPayloadSetter extends DefaultPayloadSetter {

    ISServiceManager serviceManager;

    public SubscriptionsPayloadSetter(String documentId) {
        super(documentId);
        // The service manager is looked up once, at construction.
        serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
    }

    /*
     * Copies the document into the pipeline, clearing the pipeline first for the response sequence
     */
    @Override
    protected void set(IData p, String value, String sequence) throws Exception {
        IData documentIData = CommonUtils.jsonStringToDocument(value);
        // Only the "response" sequence starts from an empty pipeline. Other sequences add the
        // document's fields to the existing pipeline. A null sequence never clears.
        if("response".equals(sequence)){
            clearPipeline(p);
        }
        IDataUtil.copy(documentIData, p);
    }

    private void clearPipeline(IData p) throws Exception {
        serviceManager.doInvoke("pub.flow", "clearPipeline", p);
    }


}
