package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.is.util.CommonUtils;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * This is the PayloadSetter class responsible to construct the pipeline documents from the JSON request payload.
 */
public class DefaultPayloadSetter implements BaseResourceHandler.PayloadSetter {

    protected String documentId;

    public DefaultPayloadSetter(String documentId) {
        this.documentId = documentId;
    }

    /*
     * Converts the JSON string to a document and puts it into the pipeline under documentId
     */
    protected void set(IData p, String value, String sequence) throws Exception {
        IData documentIData = CommonUtils.jsonStringToDocument(value);
        IDataUtil.put(p.getCursor(), documentId, documentIData);
    }

    @Override
    public void setPayload(IData p, Object value, String sequence) throws Exception {
        // A null payload leaves the pipeline unchanged.
        if (value == null) {
            return;
        }
        // Values that are neither String nor String[] are ignored. A single string goes through
        // set() so subclasses can change where the document lands. Arrays are always stored under
        // documentId here.
        if (value instanceof String) {
            set(p, (String) value, sequence);
        } else if (value instanceof String[]) {
            IData[] documentIDataArray =
                    CommonUtils.jsonStringArrayToDocumentArray((String[]) value);
            IDataUtil.put(p.getCursor(), documentId, documentIDataArray);
        }
    }

}
