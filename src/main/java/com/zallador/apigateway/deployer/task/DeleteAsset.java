/*
 * Deletes gateway assets listed in the pipeline. process checks the product namespace, reads each
 * type/id pair from assetIdentifiers and hands it to deleteAssetForType. That method picks a
 * lookup and a delete action for the type and passes both to deleteObject, which looks the asset
 * up first and deletes it only if it exists, so every type shares one not-found rule. Deletions
 * run one at a time in input order; the first failure stops the loop, and assets already deleted
 * stay deleted. On success the pipeline gets successful=true and a one-entry messages array.
 */
package com.zallador.apigateway.deployer.task;

import com.zallador.apigateway.core.acdl.AssetImportHelper;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class DeleteAsset implements DeployerTask{

	@Override
	public void process(IData input) throws ServiceException {
		// Nothing assigns to message afterwards, so it stays empty: errors are logged with the
		// no-id message 0600.0018, and the success text uses 0600.0019.
		String message = "";		
		IDataCursor pipelineCursor = input.getCursor();
		// A missing productNamespace becomes an empty string here, which isValidNamespace rejects
		// with a ServiceException; surrounding spaces are trimmed first, so " APIGateway " is
		// accepted.
		String namespace=Objects.toString(IDataUtil.getString(pipelineCursor, "productNamespace"), "").trim();
		// isValidNamespace either returns true or throws, so the success data below is written
		// only after a valid namespace.
		if(isValidNamespace(namespace)) {
			try {
				IData[] assetIdentifiers = IDataUtil.getIDataArray(pipelineCursor, "assetIdentifiers");
				// A missing assetIdentifiers array deletes nothing but still reports success.
				if(assetIdentifiers != null) {
					for(int i=0;i<assetIdentifiers.length;i++){
						IDataCursor assetIdentifiersCursor=assetIdentifiers[i].getCursor();
						String type=IDataUtil.getString(assetIdentifiersCursor,"type");
						String id=IDataUtil.getString(assetIdentifiersCursor,"id");
						// process always asks for a hard delete, so an identifier whose asset is
						// not found makes deleteObject throw and ends the whole request; a null or
						// unrecognised type is skipped without error.
						deleteAssetForType(type, id,false);
						assetIdentifiersCursor.destroy();
					}

				}

			}catch(Exception e) {
				// Any failure, including the ServiceException from deleteObject, is logged and
				// rethrown wrapped in a new ServiceException, so successful and messages are not
				// set.
				logAndThrowException(e,message);
			}
		}	

		IData[] messageArray = createSuccessdata(input,message);
		IDataUtil.put(pipelineCursor, "successful", true);
		IDataUtil.put(pipelineCursor, "messages", messageArray);
	}

	/**
	 * Maps an asset type, matched case-sensitively, to a lookup and a delete action; an unmatched
	 * type does nothing. Each delete action gets the id rather than the looked-up object, so
	 * managers are called by id, except the API hard delete, which reads the API again.
	 * isSoftDelete changes the delete call only for API, Policy and Package; for the other types
	 * it only decides how deleteObject treats a missing asset.
	 */
	public void deleteAssetForType(String type, String id,boolean isSoftDelete) throws Exception{
		logger.debug("Deleting asset.Asset type:"+type+".Asset id:"+id);
		if(type == null)
			return;
		switch(type){
		case "API":
			deleteObject(x-> getAPIFromRepo(x), x->{
				if(isSoftDelete) {
					AssetImportHelper.getApiManager().deleteEntities(Collections.singletonList(x));
				}
				else {
					// The engine deletes the API object read again by id, then the access-control
					// list for the same id is removed; if deleteAPI throws, the list is left in
					// place.
					DefaultAPIGatewayEngine.getInstance().deleteAPI(getAPIFromRepo(x));
					TeamUtils.deleteAccessControlListForAssetId(id);
				}
			}, id,isSoftDelete,type);
			break;
		case "Policy":
			deleteObject(x-> AssetImportHelper.getPolicyManager().getPolicy(x), x->{ 
				if(isSoftDelete) {
					AssetImportHelper.getPolicyManager().deleteEntities(Collections.singletonList(x));				
				}
				else {
					AssetImportHelper.getPolicyManager().deletePolicy(x);
				}
			}, id,isSoftDelete,type);
			break;
		case "Alias":
			deleteObject(x-> AssetImportHelper.getAliasManager().getAliasById(x), x-> AssetImportHelper.getAliasManager().deleteAlias(x), id,isSoftDelete,type);
			break;
		case "Application":
			deleteObject(x-> AssetImportHelper.getApplicationManager().getApplication(x), x-> AssetImportHelper.getApplicationManager().removeApplication(x), id,isSoftDelete,type);
			break;
		case "ApprovalConfiguration":
			deleteObject(x-> AssetImportHelper.getApprovalManager().getApprovalConfiguration(x), x-> AssetImportHelper.getApprovalManager().deleteApprovalConfiguration(x), id,isSoftDelete,type);
			break;
		case "OutboundProxy":
			deleteObject(x-> AssetImportHelper.getOutboundProxySettingsManager().getOutboundProxy(x), x->{AssetImportHelper.getOutboundProxySettingsManager().deleteOutboundProxySettings(x);},id,isSoftDelete,type);
			break;
		case "Package":
			deleteObject(x -> AssetImportHelper.getPackageManager().get(x), x -> {
				if(isSoftDelete) {
					AssetImportHelper.getPackageManager().softDelete(x);
				}
				else {
					AssetImportHelper.getPackageManager().delete(x);
				}
			}, id, isSoftDelete, type);
			break;
		case "Plan":
			deleteObject(x -> AssetImportHelper.getPlanManager().get(x), x -> {
				AssetImportHelper.getPlanManager().delete(x);
			}, id, isSoftDelete, type);
			break;
		case "Subscription":
			deleteObject(x -> AssetImportHelper.getSubscriptionManager().getSubscriptions(x), x -> {
				AssetImportHelper.getSubscriptionManager().delete(x);
			}, id, isSoftDelete, type);
			break;
		case "AccessProfile":
			deleteObject(x-> AssetImportHelper.getAccessProfileManager().get(x),x->{AssetImportHelper.getAccessProfileManager().delete(x,true);},id,isSoftDelete,type);
			break;	
		case "Group" :
			deleteObject(x-> AssetImportHelper.getGroupManager().get(x),x->{AssetImportHelper.getGroupManager().delete(x,true);},id,isSoftDelete,type);
			break;
		case "JmsConnectionAlias":
			deleteObject(x-> AssetImportHelper.getJMSManager().get(x),x->{AssetImportHelper.getJMSManager().delete(x);},id,isSoftDelete,type);
			break;
		case "JndiProviderAlias":
			deleteObject(x-> AssetImportHelper.getJNDIManager().get(x),x->{AssetImportHelper.getJNDIManager().delete(x);},id,isSoftDelete,type);
			break;
		case "Keystore":
			deleteObject(x-> AssetImportHelper.getKeystoreManager().get(x),x->{AssetImportHelper.getKeystoreManager().delete(x);},id,isSoftDelete,type);
			break;
		case "KerberosSettings":
			deleteObject(x-> AssetImportHelper.getKerberosSettingsManager().get(x),x->{AssetImportHelper.getKerberosSettingsManager().deleteEntities(new ArrayList<>());},id,isSoftDelete,type);
			break;	
		case "Truststore":
			deleteObject(x-> AssetImportHelper.getTruststoreManager().get(x),x->{AssetImportHelper.getTruststoreManager().delete(x);},id,isSoftDelete,type);
			break;	
		case "User":
			deleteObject(x-> AssetImportHelper.getUserManager().get(x),x->{AssetImportHelper.getUserManager().delete(x,true);},id,isSoftDelete,type);
			break;
		case "UrlAlias":
			deleteObject(x->AssetImportHelper.getUrlAliasesManager().get(x),x->{ AssetImportHelper.getUrlAliasesManager().delete(x);},id,isSoftDelete,type);
			break;
		case "WebServiceEndpointAlias":
			deleteObject(x->AssetImportHelper.getWSEndpointManager().get(x),x->{AssetImportHelper.getWSEndpointManager().delete(x); },id,isSoftDelete,type);
			break;	
		}		
	}	

	/**
	 * Reads an API from the engine by id; it serves both as the existence check and to get the
	 * object for a hard delete.
	 */
	private static BaseGatewayAPI getAPIFromRepo(String id) {
		return DefaultAPIGatewayEngine.getInstance().getAPI(id);
	}

	// A missing asset is an error only for a hard delete; otherwise it is skipped.
	private static <T> void deleteObject(IObjectProvider<T> provider,IObjectKiller killer,String id,boolean isSoftDelete,String type) throws Exception {
		// For example, a hard delete of Policy id p1 with no such policy throws message 0600.0017
		// filled with "Policy" and "p1", while a soft delete of the same id returns without
		// calling the killer.
		T object = provider.provide(id);
		if(object == null && !isSoftDelete) {
			java.lang.String message = logRes.newMessage("0600.0017", new Object[]{type, id}).getMessage();
			logger.error("0600.0015",new Object[]{"Delete Asset","",message});
			throw new ServiceException(message);
		}
		else if(object != null) {
			// The killer receives the id, not the object found above.
			killer.kill(id);
		}
	}

	@Override
	public String getTaskName() {
		return "Delete Asset";
	}
}
