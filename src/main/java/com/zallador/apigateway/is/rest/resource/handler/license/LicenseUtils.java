package com.zallador.apigateway.is.rest.resource.handler.license;

import com.wm.app.b2b.server.lic.ComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public final class LicenseUtils {


    public static final String LICENSE_INFO_COMPONENT = "LicenseInfo";
    public static final String API_GATEWAY_COMPONENT = "APIGateway";
    public static final String SALES_INFO_COMPONENT = "SalesInfo";
    public static final String PRODUCT_INFO_COMPONENT = "ProductInfo";
    private static final String APP_MESH = "AppMesh";

    /**
     * Fetch the license components.
     *
     * @return the non-null license components present, or an empty list if there are none
     */
    public static List<ComponentInfo> getLicenseComponents() {
        List<ComponentInfo> components = new ArrayList<ComponentInfo>();
        // Null entries are dropped, and a null or empty result yields an empty list, so callers
        // can iterate without null checks.
        List<ComponentInfo> componentsPresent = KeyInfo.getComponentInfo();
        if (componentsPresent != null && !componentsPresent.isEmpty()) {
            for (int i = 0; i < componentsPresent.size(); i++) {
                if (componentsPresent.get(i) != null) {
                    components.add(componentsPresent.get(i));
                }
            }
        }
        return components;
    }

    /**
     * Check if the APP Mesh is enabled in the current
     * gateway server.
     *
     * @return true if the APP Mesh is enabled or false otherwise.
     */
    public static boolean isAppmeshEnabled() {

        List<ComponentInfo> componentsPresent = getLicenseComponents();
        for (int i = 0; i < componentsPresent.size(); i++) {
            String componentName = componentsPresent.get(i).getComponentName();
            // Every APIGateway component is checked. The first one with AppMesh yes returns true,
            // and if none has it the result is false.
            if (LicenseUtils.API_GATEWAY_COMPONENT.equals(componentName)) {
                // comp is valid means user has gateway license VO to call gateway
                // services

                IData licenseData = LicUtil.getComponentInfo(componentName);
                if (licenseData != null) {
                    // The cast assumes the AppMesh value is a String. A null value, or anything
                    // other than yes in any case, leaves the feature off.
                    String appmesh = (String) IDataUtil.get(licenseData.getCursor(), LicenseUtils.APP_MESH);
                    if ("yes".equalsIgnoreCase(appmesh)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
}
