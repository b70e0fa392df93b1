package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * This is the PlanPackagePayloadSetter class extended from DefaultPayloadSetter. It clears the pipeline through the
 * ServiceManager and copies the converted document content into it.
 */
public class PlanPackagePayloadSetter extends DefaultPayloadSetter {
    public PlanPackagePayloadSetter(String documentId) {
        super(documentId);
    }

    @Override
    protected void set(IData p, String value, String sequence) throws Exception {
        IData documentIData = CommonUtils.jsonStringToDocument(value);
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        serviceManager.doInvoke("pub.flow", "clearPipeline", p);
        IDataUtil.copy(documentIData, p);
    }

}
