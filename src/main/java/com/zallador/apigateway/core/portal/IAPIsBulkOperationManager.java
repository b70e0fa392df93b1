/*
 * Declares bulk publish and unpublish of APIs through a request object, each returning an
 * acknowledgement, plus a status lookup by event ID; implementations are registered under the bean
 * name constant.
 */
package com.zallador.apigateway.core.portal;

import com.zallador.apigateway.portalgateway.model.APIPackageResponse;
import com.zallador.apigateway.portalgateway.model.APIPortalPublishACK;
import com.zallador.apigateway.portalgateway.model.PublishAPIsRequest;

public interface IAPIsBulkOperationManager {
	public APIPortalPublishACK publishAPIs(PublishAPIsRequest publishAPIsReq) throws Exception;
	public APIPortalPublishACK unpublishAPIs(PublishAPIsRequest unPublishAPIsReq) throws Exception;
	public APIPackageResponse getStatus(String eventID) throws Exception ;
	public final static String BEAN_NAME  = "apisBulkOpertaionManager";
}
