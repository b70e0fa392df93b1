package com.zallador.apigateway.config;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;

class ConfigurationLoadingManagerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    private static final String KEY = "tagsTypeAheadSearchResultSize";

    private static IData settings(String value) {
        return IDataFactory.create(new Object[][] {{"settings", IDataFactory.create(new Object[][] {
            {"extendedKeys", IDataFactory.create(new Object[][] {{KEY, value}})}})}});
    }

    /** Extended settings imported through the administration resource are exported again. */
    @Test
    void importedSettingsAreExported() throws Exception {
        String before = (String) call(ResourceType.ADMINISTRATION_SETTINGS, "GET", "$resourceID", "settings")
                .get("apigw", "settings", "extendedKeys", KEY);
        try {
            assertEquals("17", call(ResourceType.ADMINISTRATION_SETTINGS, "PUT", "apigw", settings("17"))
                    .get("apigw", "settings", "extendedKeys", KEY));
            assertEquals("17", call(ResourceType.ADMINISTRATION_SETTINGS, "GET", "$resourceID", "settings")
                    .get("apigw", "settings", "extendedKeys", KEY));
        } finally {
            call(ResourceType.ADMINISTRATION_SETTINGS, "PUT", "apigw", settings(before));
        }
    }
}
