/*
 * Handles a PUT that marks one package and folder pair of a publish record as deleted for one
 * integration server, reading the publish record id, server id, package name and folder name from
 * the pipeline. The publish record is loaded through the publishInfoManager bean and its
 * per-server entries are scanned. The record is saved back only when at least one pair was marked.
 * GET, POST and DELETE do nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.integrationServer;

import com.zallador.apigateway.api.model.publishApi.PublishInfo;
import com.zallador.apigateway.api.model.publishApi.integrationServer.IntegrationServerPublishInfo;
import com.zallador.apigateway.api.model.publishApi.integrationServer.PackageFolderPair;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.publish.IPublishInfoManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Iterator;
import java.util.List;

public class IntegrationServerUnpublishResourceHandler implements IResourceHandler {

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
    }

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String publishInfoId = IDataUtil.getString(pipelineCursor, "publishInfoId");
        String integrationServerId = IDataUtil.getString(pipelineCursor, "integrationServerId");
        String packageName = IDataUtil.getString(pipelineCursor, "packageName");
        String folderName = IDataUtil.getString(pipelineCursor, "folderName");
        IPublishInfoManager publishInfoManager = (IPublishInfoManager) BeanConfigUtil.getInstance().getBean("publishInfoManager");
        // An unknown publishInfoId yields null, and the request then ends without an error and
        // without an update.
        PublishInfo publishInfo = publishInfoManager.getPublishInfo(publishInfoId);
        if(publishInfo != null) {
        	boolean isPublishInfoModified = false;
        	List<IntegrationServerPublishInfo> integrationServerPublishInfos = publishInfo.getIntegrationServerPublishInfos();
        	Iterator<IntegrationServerPublishInfo> integrationServerPublishInfoIterator = integrationServerPublishInfos.iterator();
        	// Every entry whose server id matches is scanned, not just the first one; a null
        	// integrationServerId from the pipeline never matches.
        	while(integrationServerPublishInfoIterator.hasNext()) {
        		IntegrationServerPublishInfo isPublishInfo = integrationServerPublishInfoIterator.next();
        		if(isPublishInfo.getIntegrationServerId().equals(integrationServerId)) {
        			List<PackageFolderPair> packageAndFolders = isPublishInfo.getPackageAndFolders();
                    Iterator<PackageFolderPair> packageFolderPairIterator = packageAndFolders.iterator();
                    while(packageFolderPairIterator.hasNext()) {
        			    PackageFolderPair packageFolderPair = packageFolderPairIterator.next();
        			    // Mark only the pair whose package and folder names both match
        			    if(packageFolderPair.getPackageName().equals(packageName) && packageFolderPair.getFolderName().equals(folderName)) {
        				    // The pair is flagged, not removed from the list, so the list keeps
        				    // its size.
        				    packageFolderPair.setMarkedAsDeleted(true);
        				    isPublishInfoModified = true;
        			    }
        		    }
        		}
        	}
        	// Saving is skipped when no pair matched; the same object is passed as both arguments
        	// to updatePublishInfo.
        	if(isPublishInfoModified) {
        	    publishInfoManager.updatePublishInfo(publishInfo, publishInfo);
        	}
        }
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // Returns 0 without reading the pipeline.
        return 0;
    }
}
