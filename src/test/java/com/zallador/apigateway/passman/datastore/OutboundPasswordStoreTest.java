package com.zallador.apigateway.passman.datastore;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.core.manager.PassmanManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.ISPassMan;

/** The host's outbound password store keeps its passwords in the package's data store plug-in, which hands them to the gateway. */
class OutboundPasswordStoreTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void aPasswordSavedThroughRestIsInTheGatewaysDataStore() throws Exception {
        String handle = "apigw.jndi.jndiSettingsi25cjndiu";
        PassmanManager passmanManager = BeanConfigUtil.getInstance().getBean(PassmanManager.BEAN_NAME);
        assertEquals(201, call(ResourceType.JNDI_SETTINGS, "POST", "json", "{\"jndiAliasName\":\"i25cjndi\",\"initialContextFactory\":"
                + "\"org.example.InitialContextFactory\",\"providerURL\":\"tcp://127.0.0.1:1\",\"securityPrincipal\":\"u\","
                + "\"securityCredentials\":\"s3cret\"}").status);
        try {
            // Kept encrypted, as the host's password manager wrote it.
            String stored = passmanManager.get(handle).getPw();
            assertEquals(CustomDataStore.getDefaultDataStoreInstance().retrieve(handle).getPassword(), stored);
            assertNotEquals("s3cret", stored);
            assertEquals("s3cret", ISPassMan.getInstance().retrievePassword(handle));
        } finally {
            assertEquals(204, call(ResourceType.JNDI_SETTINGS, "DELETE", "$resourceID", "i25cjndi").status);
        }
        assertNull(passmanManager.get(handle));
    }
}
