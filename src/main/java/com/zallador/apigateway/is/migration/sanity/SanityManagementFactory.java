/*
 * Picks the sanity implementation: the file-system one outside the cloud, the S3 one when the
 * cloud platform property equals the AWS value, and the Azure one for any other value, including a
 * missing property.
 */
package com.zallador.apigateway.is.migration.sanity;

import com.zallador.apigateway.is.util.CommonUtils;

public class SanityManagementFactory {

    private static final SanityManagementFactory FACTORY = new SanityManagementFactory();

    public static SanityManagementFactory getInstance() {
        return FACTORY;
    }

    public ISanityManagement getSanityManagement() {
        String cloudPlatform = SanityManagementConstants.CLOUD_PLATFORM;
        if (CommonUtils.isCloudInstance()) {

            if (SanityManagementConstants.PROP_VAL_K8S_ON_AWS.equals(cloudPlatform)) {
                return new AWSSanityManagement();
            } else {
                return new AzureSanityManagement();
            }
        } else {
            return new FSSanityManagement();
        }
    }
}
