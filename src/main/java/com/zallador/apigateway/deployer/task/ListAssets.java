/*
 * Answers an asset-browsing request with rows in the pipeline's assets array. With no asset
 * identifiers it returns the fixed list of 16 asset categories as parent rows. With identifiers it
 * asks DeployerSearchHelper for every stored object of each identifier's type and returns one leaf
 * row per object, with that type as its parentId. Rows from all identifiers are joined in input
 * order, and the namespace is checked before anything else.
 */
package com.zallador.apigateway.deployer.task;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.core.deployer.DeployerSearchHelper;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ListAssets implements DeployerTask{
	@Override
	public void process(IData input) throws ServiceException {
		IDataMap map=new IDataMap(input);
		List<IData> assetsOut = new LinkedList<>();
		String namespace=map.getAsString("productNamespace");
		if(isValidNamespace(namespace)) {
			IData[] assets=map.getAsIDataArray("assetIdentifiers");
			// A missing and an empty assetIdentifiers array both fall back to the category list.
			if(assets==null || assets.length == 0) {
				assetsOut = getParentTree();
			}
			else {
				for(IData asset: assets){
					IDataCursor cursor = asset.getCursor();
					String assetId=IDataUtil.getString(cursor,"id");
					String assetType=IDataUtil.getString(cursor,"type");
					String assetName=IDataUtil.getString(cursor,"name");					
					cursor.destroy();
					try {
						// Each pass appends the assets of its identifier to assetsOut, so the
						// result holds the assets of every identifier.
						assetsOut.addAll(getChildrenOfType(assetType,assetName,assetId));						
					} catch (Exception e) {
						// The empty id selects the 0600.0018 log message; any lookup failure
						// aborts the request and no assets are written.
						logAndThrowException(e,"");
					}					
				}
			}

		}
		// Reached only after a valid namespace, since isValidNamespace otherwise throws.
		map.put("assets", assetsOut.toArray(new IData[0]));

	}

	/**
	 * Each category row uses the type name as its id, name and type, with hasChildren "true" and a
	 * null parentId, which sets it apart from the object rows built in addObjects.
	 */
	private List<IData> getParentTree() {
		List<IData> parentTree = new LinkedList<>();
		parentTree.add(createRowForListAssets("AccessProfile", "AccessProfile", "AccessProfile", true,null));
		parentTree.add(createRowForListAssets("Alias", "Alias", "Alias", true,null));
		parentTree.add(createRowForListAssets("API", "API", "API", true,null));
		parentTree.add(createRowForListAssets("Application", "Application", "Application", true,null));
		parentTree.add(createRowForListAssets("ApprovalConfiguration", "ApprovalConfiguration", "ApprovalConfiguration", true,null));
		parentTree.add(createRowForListAssets("Group", "Group", "Group", true,null));
		parentTree.add(createRowForListAssets("JmsConnectionAlias", "JmsConnectionAlias", "JmsConnectionAlias", true,null));
		parentTree.add(createRowForListAssets("JndiProviderAlias", "JndiProviderAlias", "JndiProviderAlias", true,null));
		parentTree.add(createRowForListAssets("Keystore", "Keystore", "Keystore", true,null));
		parentTree.add(createRowForListAssets("OutboundProxy", "OutboundProxy", "OutboundProxy", true,null));
		parentTree.add(createRowForListAssets("Package", "Package", "Package", true,null));
		parentTree.add(createRowForListAssets("Plan", "Plan", "Plan", true,null));
		parentTree.add(createRowForListAssets("Policy", "Policy", "Policy", true,null));
		parentTree.add(createRowForListAssets("Truststore", "Truststore", "Truststore", true,null));
		parentTree.add(createRowForListAssets("User", "User", "User", true,null));
		parentTree.add(createRowForListAssets("WebServiceEndpointAlias", "WebServiceEndpointAlias", "WebServiceEndpointAlias", true,null));
		return parentTree;
	}

	/**
	 * Only the type is used, so every object of that type is listed whatever name and id the
	 * identifier carries.
	 */
	private List<IData> getChildrenOfType(String type, String name,String id) throws Exception{
		List<IData> children = new LinkedList<>();
		addObjects(children, type);
		return children;
	}

	private void addObjects(List<IData> children,String type) throws Exception {
		Collection<Object> objects = DeployerSearchHelper.getObjects(type);
		if(objects != null && !objects.isEmpty()) {
			for(Object api : objects) {
				String id="";
				String name="";
				// Objects that are not GatewayEntity instances keep an empty id; the name always
				// comes from DeployerSearchHelper.
				if(api instanceof GatewayEntity) {
					id=((GatewayEntity)api).getEntityId();
				}
				name = DeployerSearchHelper.getName(api, type);
				// The four-argument overload sets parentId to the type, so an API object's row
				// names "API", the id of the API category row.
				children.add(createRowForListAssets(id,name,type,false));
			}
		}
	}

	private IData createRowForListAssets(String assetId,String assetName,String assetType,boolean hasChildren){
		return createRowForListAssets(assetId, assetName, assetType, hasChildren, assetType);		
	}

	private IData createRowForListAssets(String assetId,String assetName,String assetType,boolean hasChildren,String parentId){
		// hasChildren is stored as the string "true" or "false", and compositeName and
		// compositeType both repeat the asset type.
		return IDataFactory.create(new Object[][]{
			{"type",assetType},
			{"id",assetId},
			{"name",assetName},
			{"parentId",parentId},
			{"hasChildren",Boolean.toString(hasChildren)},
			{"compositeName",assetType},
			{"compositeType",assetType}});		
	}	

	@Override
	public String getTaskName() {
		return "List assets";
	}
}
