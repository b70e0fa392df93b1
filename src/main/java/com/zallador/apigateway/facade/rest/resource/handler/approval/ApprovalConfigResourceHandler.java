/*
 * Answers GET requests for approval configurations. A non-empty $resourceID returns that single
 * configuration; otherwise every configuration is returned as an array. The pipeline is cleared
 * before output is written, and any failure while loading or converting configurations is rethrown
 * as a BadRequestException. On success, every access profile is converted and added under
 * "accessProfiles", whichever form the configuration output took.
 */
package com.zallador.apigateway.facade.rest.resource.handler.approval;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.approval.manager.ApprovalManagerImpl;
import com.zallador.apigateway.approval.model.ApprovalConfiguration;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.umc.AccessProfileResourceHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ApprovalConfigResourceHandler extends com.zallador.apigateway.is.rest.resource.handler.approval.ApprovalConfigResourceHandler {

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        ApprovalManager approvalManager = new ApprovalManagerImpl();
        IDataCursor cursor = pipeline.getCursor();
        // The id is read first, while the request fields are still in the pipeline, because
        // clearPipeline runs next.
        String approvalConfigurationsId = IDataUtil.getString(cursor, "$resourceID");
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        // getConverter comes from the inherited approval handler.
        Converter converter = getConverter();
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        try {
            // A null or empty id falls through to listing all configurations.
            if (approvalConfigurationsId != null && !approvalConfigurationsId.isEmpty()) {
                ApprovalConfiguration approvalConfiguration = approvalManager.getApprovalConfiguration(approvalConfigurationsId);
                converter.convertToIData(approvalConfiguration, cursor);
            } else {
                List<ApprovalConfiguration> approvalConfigurations = approvalManager.getApprovalConfigurations();
                converter.convertToIDataArray(approvalConfigurations.toArray(), cursor);
            }
        } catch (Exception exception) {
            // Wrapping the error aborts the request before access profiles are added.
            throw new BadRequestException(exception);
        }
        AccessProfileManager accessProfileManager = (AccessProfileManager) BeanConfigUtil.getInstance()
                .getBean("accessProfileManager");
        // Copying into an ArrayList gives a known size for the array below.
        Collection<AccessProfile> accessProfiles = new ArrayList<>();
        accessProfiles.addAll(accessProfileManager.getAll());
        IData[] accessProfileDataArr = new IData[accessProfiles.size()];
        int i = 0;
        Converter accessProfileConverter = AccessProfileResourceHandler.getAccessProfileConverter();
        // Each profile gets its own IData. i advances after each fill, so the array ends up in
        // iteration order with no gaps.
        for (AccessProfile accessProfile : accessProfiles) {
            accessProfileDataArr[i] = IDataFactory.create();
            IDataCursor accessProfileDataCur = accessProfileDataArr[i++].getCursor();
            accessProfileConverter.convertToIData(accessProfile, accessProfileDataCur);
        }
        // Access profiles are appended in both the single and the list case.
        IDataUtil.put(cursor, "accessProfiles", accessProfileDataArr);
        cursor.destroy();
    }
}
