package com.zallador.apigateway.archiveimport.acdl;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.policy.IPolicyManager;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hot-deploys APIs affected by overwritten policies once an import is done.
 */
public class HotAPIUpdater {

    /* Hot deploys the APIs associated with overwritten policies, except the APIs which are themselves
     * overwritten from the archive.
     */
    public static void doUpdate(List<AcdlAsset> acdlAssetList, ImportOptions importOptions) {
        // A set, so an API linked to several overwritten policies is hot-deployed once, by
        // GatewayAPI equality.
        Set<GatewayAPI> hotDeployApiSet = new HashSet<>();

        for (AcdlAsset asset : acdlAssetList) {
             hotDeployApiSet.addAll(getHotDeployApiList(asset, importOptions.isOverWritePolicies()));
        }
        //Need to remove those APIs which is already present in the api archives, as it anyway will hot deploy
        for (AcdlAsset asset : acdlAssetList) {
            // Runs only after the collection loop is complete. Removing earlier would let a later
            // policy add the same API back.
            removeHotDeployedApisFromSet(asset, hotDeployApiSet, importOptions.isOverWriteApis());
        }
        hotDeployApis(hotDeployApiSet);

    }

    private static void hotDeployApis(Set<GatewayAPI> hotDeployApiList) {
        IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider().getBean(IAssetDeployer.BEAN_NAME);
        for (GatewayAPI gatewayAPI : hotDeployApiList) {
            importer.hotDeploy(gatewayAPI);
        }

    }


    private static void removeHotDeployedApisFromSet(AcdlAsset asset, Set<GatewayAPI> hotDeployApiList, boolean isOverWriteApis) {
        final String assetType = asset.getImplementation().getType();
        if( assetType.equals("API") && isOverWriteApis) {
            // Same id rule as elsewhere: "API.abc" gives "abc".
            String assetId = asset.getName().substring(asset.getName().indexOf('.') + 1);
            GatewayAPI foundAPI = null;
            // The loop keeps the last match, and only that one entry is removed.
            for (GatewayAPI gatewayAPI : hotDeployApiList) {
                if(gatewayAPI.getId().equals(assetId)) {
                    foundAPI = gatewayAPI;
                }
            }
            if( foundAPI != null) {
                hotDeployApiList.remove(foundAPI);
            }
        }
    }


    /**
     *
     * @param asset AcdlAsset
     * @param isOverWritePolicies boolean
     * @return List<GatewayAPI>
     */
    private static List<GatewayAPI> getHotDeployApiList(AcdlAsset asset, boolean isOverWritePolicies) {
        final String assetType = asset.getImplementation().getType();
        // Policies contribute APIs only when policy overwrite is on, either directly or through
        // overwrite-all.
        if (assetType.equals("Policy") && isOverWritePolicies) {
            IPolicyManager policyManager = getPolicyManager();
            String assetId = asset.getName().substring(asset.getName().indexOf('.') + 1);
            return policyManager.getAssociatedAPIsForPolicy(assetId);
        }
        return Collections.emptyList();
    }


    private static IPolicyManager getPolicyManager() {
        return (IPolicyManager)ConfigProvider.getInstance().getBeanProvider().getBean("policyManager");
    }
}
