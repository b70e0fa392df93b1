/*
 * Checks whether one archive asset would overwrite something already installed while overwriting
 * that kind of asset is turned off. handleImport reads the asset's implementation type. For API,
 * Policy, PolicyAction, Application, Plan and Package it first checks the matching overwrite flag
 * in ImportOptions. When overwriting is not allowed, it looks the asset up by id through the
 * manager that AssetImportHelper provides. A match yields a localized error string, and null lets
 * the import go on.
 */
package com.zallador.apigateway.core.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.archiveimport.acdl.IAssetImportHandler;
import com.zallador.apigateway.archiveimport.acdl.ImportOptions;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Plan;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.List;

public class AssetImportValidateOverwriteHandler implements IAssetImportHandler {

    /**
     * Logger and localized-message source for the archive export/import facility; here it is used
     * both for tracing and for building the error text.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AssetImportValidateOverwriteHandler.class,
            ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

    @Override
    public String handleImport(AcdlAsset acdlAsset, ImportOptions importProperties, List<JsonNode> allObjects) {
        LOG_RES.logger().traceString("AssetImportValidateOverwriteHandler.handleImport()" + acdlAsset.getName());

        // The type string chooses the check; a type outside these six cases reaches the final
        // return, so it always passes with null.
        switch (acdlAsset.getImplementation().getType()) {
        case "API":
            // When overwriting is allowed, no lookup is done and no manager is consulted for this
            // asset.
            if (importProperties.isOverWriteApis()) {
                return null;
            }
            return verifyAPIIsOverwriteable(acdlAsset);
        case "Policy":
            if (importProperties.isOverWritePolicies()) {
                return null;
            }
            return verifyPolicyIsOverwriteable(acdlAsset);
        case "PolicyAction":
            if (importProperties.isOverWritePolicyActions()) {
                return null;
            }
            return verifyPolicyActionIsOverwriteable(acdlAsset);
        case "Application":
            if (importProperties.isOverWriteApplications()) {
                return null;
            }
            return verifyApplicationIsOverwriteable(acdlAsset);
        case "Plan":
            if (importProperties.isOverWritePlans()) {
                return null;
            }
            return verifyPlanIsOverwriteable(acdlAsset);
        case "Package":
            if (importProperties.isOverWritePackages()) {
                return null;
            }
            return verifyPackageIsOverwriteable(acdlAsset);

        default:
            break;

        }
        return null;
    }

    /**
     * Each verify method follows one rule: an installed asset under the derived id produces the
     * error message, and no match returns null.
     */
    private String verifyPolicyActionIsOverwriteable(AcdlAsset acdlAsset) {
        PolicyAction policy = getInstalledPolicyAction(acdlAsset);
        if (policy != null) {
            return assetAlreadyExistsMessage(acdlAsset);
        }
        return null;
    }

    private String verifyPolicyIsOverwriteable(AcdlAsset acdlAsset) {
        Policy policy = getInstalledPolicy(acdlAsset);
        if (policy != null) {
            return assetAlreadyExistsMessage(acdlAsset);
        }
        return null;
    }

    private String verifyPlanIsOverwriteable(AcdlAsset acdlAsset) {
        Plan plan = getInstalledPlan(acdlAsset);
        if (plan != null) {
            return assetAlreadyExistsMessage(acdlAsset);
        }
        return null;
    }

    private String verifyPackageIsOverwriteable(AcdlAsset acdlAsset) {
        Package pa = getInstalledPackage(acdlAsset);
        if (pa != null) {
            return assetAlreadyExistsMessage(acdlAsset);
        }
        return null;
    }

    private String verifyApplicationIsOverwriteable(AcdlAsset acdlAsset) {
        Application application = getInstalledApplication(acdlAsset);
        if (application != null) {
            return assetAlreadyExistsMessage(acdlAsset);
        }
        return null;
    }

    private String verifyAPIIsOverwriteable(AcdlAsset acdlAsset) {
        GatewayAPI existingApi = getInstalledAPI(acdlAsset);
        if (existingApi != null) {
            return assetAlreadyExistsMessage(acdlAsset);
        }
        return null;
    }

    /**
     * Prefers the display name over the internal asset name; e.g. name "a1" with display name
     * "Orders" gives the localized text followed by " - Orders". The message key takes no
     * arguments, so the name is appended instead of inserted.
     */
    private String assetAlreadyExistsMessage(AcdlAsset acdlAsset) {
        String assetName = acdlAsset.getName();
        if (acdlAsset.getDisplayName() != null)
            assetName = acdlAsset.getDisplayName();
        return LOG_RES.getLocalizedMessage("0601.0015", new Object[] {}) + " - " + assetName;
    }

    /**
     * The lookup id is derived from the ACDL asset name, not from the display name; the null check
     * only passes the manager's result through unchanged.
     */
    private GatewayAPI getInstalledAPI(AcdlAsset acdlAsset) {
        GatewayAPI api;
        String apiId = AssetImportHelper.getAssetId(acdlAsset.getName());
        api = AssetImportHelper.getApiManager().getApi(apiId);
        if (api == null) {
            return null;
        }
        return api;
    }

    private Policy getInstalledPolicy(AcdlAsset acdlAsset) {
        Policy policy;
        String assetId = AssetImportHelper.getAssetId(acdlAsset.getName());
        policy = AssetImportHelper.getPolicyManager().getPolicy(assetId);
        if (policy == null) {
            return null;
        }
        return policy;
    }

    private PolicyAction getInstalledPolicyAction(AcdlAsset acdlAsset) {
        PolicyAction policyAction;
        String assetId = AssetImportHelper.getAssetId(acdlAsset.getName());
        policyAction = AssetImportHelper.getPolicyManager().getPolicyAction(assetId);
        if (policyAction == null) {
            return null;
        }
        return policyAction;
    }

    private Application getInstalledApplication(AcdlAsset acdlAsset) {
        Application application;
        String assetId = AssetImportHelper.getAssetId(acdlAsset.getName());
        application = AssetImportHelper.getApplicationManager().getApplication(assetId);
        if (application == null) {
            return null;
        }
        return application;
    }

    private Plan getInstalledPlan(AcdlAsset acdlAsset) {
        Plan plan;
        String assetId = AssetImportHelper.getAssetId(acdlAsset.getName());
        // Plans and packages are read through the manager's generic get method rather than a
        // type-specific getter.
        plan = AssetImportHelper.getPlanManager().get(assetId);
        if (plan == null) {
            return null;
        }
        return plan;
    }

    private Package getInstalledPackage(AcdlAsset acdlAsset) {
        Package pa;
        String assetId = AssetImportHelper.getAssetId(acdlAsset.getName());
        pa = AssetImportHelper.getPackageManager().get(assetId);
        if (pa == null) {
            return null;
        }
        return pa;
    }
}
