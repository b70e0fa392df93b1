package com.zallador.apigateway.is.rest.resource.handler.strategy;

import com.zallador.apigateway.is.rest.resource.handler.DefaultPayloadSetter;
import com.zallador.apigateway.is.util.CommonUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class StrategyPayloadSetter extends DefaultPayloadSetter {

    public StrategyPayloadSetter(String documentId) {
        super(documentId);
    }

    @Override
    protected void set(IData pipeline, String jsonPayload, String sequence) throws Exception {
        IData documentIData = CommonUtils.jsonStringToDocument(jsonPayload);
        IDataCursor cursor = pipeline.getCursor();
        // Other sequences parse the payload and leave the pipeline untouched. A document that
        // already has a root "strategy" has that element put into the pipeline as is.
        if ("response".equals(sequence)) {
            // Wrap the document under a 'strategy' element unless it already has one
            Object rootStrategyElement = IDataUtil.get(documentIData.getCursor(), "strategy");
            if (rootStrategyElement == null) {
                IDataUtil.put(cursor, "strategy", documentIData);
            } else {
                IDataUtil.put(cursor, "strategy", rootStrategyElement);
            }
        }
    }

}
