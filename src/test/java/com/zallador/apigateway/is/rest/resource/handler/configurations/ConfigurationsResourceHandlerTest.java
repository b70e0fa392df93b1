/*
 * Tests the configuration resource handler on a gateway started once for the class. An extended
 * setting is written, then read back both through the handler and straight from the CONFIGURATIONS
 * persistence handler. Keystore settings are checked against stores registered with the server and
 * then applied to the gateway's "keystore" bean. Three privileged settings are refused to the
 * Developer user, and unknown ids or properties are refused. Each test that changes server state
 * writes the old value back, or clears it, in a finally block.
 */
package com.zallador.apigateway.is.rest.resource.handler.configurations;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.AuthorizationException;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.persistence.PersistenceHandlerUtil;

class ConfigurationsResourceHandlerTest {

    /**
     * Runs once before any test here; the handler calls and the bean lookups below rely on the
     * gateway this start brings up.
     */
    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void settingIsSavedToTheDataStoreAndReadBack() throws Exception {
        // Keeps the current value for the finally block. Settings come back as strings: the PUT
        // below sends the integer 61234, and each read is compared with "61234".
        String before = (String) call(ResourceType.CONFIGURATION, "GET", "configId", "extended").get("esScrollTimeOut");
        try {
            // The PUT answers with the saved configuration, so its own response already carries
            // the new value.
            assertEquals("61234", call(ResourceType.CONFIGURATION, "PUT", "configId", "extended",
                    "esScrollTimeOut", 61234).get("esScrollTimeOut"));
            assertEquals("61234", call(ResourceType.CONFIGURATION, "GET", "configId", "extended").get("esScrollTimeOut"));
            // Loads the "extended" entity straight from the data store, without the handler, to
            // show the value was persisted and not only returned.
            PersistenceHandler.GatewayPersistenceHandler<String, Configuration> store =
                    PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.CONFIGURATIONS);
            assertEquals("61234", store.load("extended").getProperties().get("esScrollTimeOut"));
        } finally {
            // Writes the earlier value back, so the server's setting is the same after the test as
            // before it.
            call(ResourceType.CONFIGURATION, "PUT", "configId", "extended", "esScrollTimeOut", before);
        }
    }

    /**
     * A keystore setting is accepted only when the store name is registered with the server and
     * the alias is in that store. Once it is accepted, the gateway's keystore bean points at that
     * store's file.
     */
    @Test
    void defaultKeystoreMustBeAServerKeystoreWithTheSigningKey() throws Exception {
        // The server keeps the store registered, so its file goes when the server (JVM) ends.
        File file = File.createTempFile("default", ".p12");
        file.deleteOnExit();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading from a null stream makes an empty PKCS12 store, to which the entry is then
            // added.
            store.load(null, null);
            // Adds a 32-byte HmacSHA256 secret-key entry under the alias "signing". The entry and
            // the store share one password, and that is the only password passed at registration
            // below.
            store.setEntry("signing", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[32], "HmacSHA256")),
                    new KeyStore.PasswordProtection("secret2".toCharArray()));
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "secret2".toCharArray());
            }
            // Registers the file under the name defaultStore; the keystore configuration names
            // stores by this registered name, not by path.
            ISKeyStoreManager.getInstance().registerKeyStore("defaultStore", file.getPath(), "PKCS12",
                    "secret2".toCharArray());
            // An unregistered store name is refused with BadRequestException.
            assertThrows(BadRequestException.class, () -> call(ResourceType.CONFIGURATION, "PUT", "configId", "keystore",
                    "keystoreName", "noSuchStore", "signingAlias", "signing"));
            // A registered store without the named alias is refused as well.
            assertThrows(BadRequestException.class, () -> call(ResourceType.CONFIGURATION, "PUT", "configId", "keystore",
                    "keystoreName", "defaultStore", "signingAlias", "noSuchKey"));
            call(ResourceType.CONFIGURATION, "PUT", "configId", "keystore", "keystoreName", "defaultStore",
                    "signingAlias", "signing");
            // The gateway now signs with that store.
            IKeystoreManager gatewayStores = BeanConfigUtil.getInstance().getBean("keystore");
            assertEquals(file.getPath(), gatewayStores.getKeyStoreFile().getPath());
        } finally {
            // An empty name and alias clear the keystore setting, so the gateway stops pointing at
            // the temporary store.
            call(ResourceType.CONFIGURATION, "PUT", "configId", "keystore", "keystoreName", "", "signingAlias", "");
        }
    }

    /** A null keystore name, as a JSON null sends it, clears the default keystore as an empty one does. */
    @Test
    void nullKeystoreNameClearsTheDefaultKeystore() throws Exception {
        File file = File.createTempFile("cleared", ".p12");
        file.deleteOnExit();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setEntry("signing", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[32], "HmacSHA256")),
                    new KeyStore.PasswordProtection("secret3".toCharArray()));
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "secret3".toCharArray());
            }
            ISKeyStoreManager.getInstance().registerKeyStore("clearedStore", file.getPath(), "PKCS12",
                    "secret3".toCharArray());
            call(ResourceType.CONFIGURATION, "PUT", "configId", "keystore", "keystoreName", "clearedStore",
                    "signingAlias", "signing");
            IKeystoreManager gatewayStores = BeanConfigUtil.getInstance().getBean("keystore");
            assertEquals(file.getPath(), gatewayStores.getKeyStoreFile().getPath());

            // The raw JSON body is what lets both fields arrive as nulls; the parameter form used
            // elsewhere in this class passes strings.
            call(ResourceType.CONFIGURATION, "PUT", "configId", "keystore", "json",
                    "{\"keystoreName\":null,\"signingAlias\":null}");
            // This is the same bean reference fetched before the clear, and it now reports no
            // file, so clearing changes the live bean.
            assertNull(gatewayStores.getKeyStoreFile());
        } finally {
            call(ResourceType.CONFIGURATION, "PUT", "configId", "keystore", "keystoreName", "", "signingAlias", "");
        }
    }

    /** LDAP, account lock and log settings are saved only by a user with the privilege for them. */
    @Test
    void securityAndLogSettingsNeedThePrivilege() throws Exception {
        // Calls the handler directly with a document holding only configId. With no settings in
        // the request, the refusal has to come from the check on the caller.
        IResourceHandler handler = ((RestResourceHandlerFactory) BeanConfigUtil.getInstance()
                .getBean("restResourceHandlerFactory")).getResourceHandler(ResourceType.CONFIGURATION);
        // Runs as the Developer user, whom the test expects to lack the privilege for all three
        // settings.
        InvokeState.setCurrentUser(UserManager.getUser("Developer"));
        try {
            for (String configId : new String[] {"ldapConfig", "accountLockSettings", "logConfig"}) {
                assertThrows(AuthorizationException.class,
                        () -> handler.handlePutRequest(IDataFactory.create(new Object[][] {{"configId", configId}})));
            }
        } finally {
            // Clears the invoke state, so later calls on this thread no longer run as Developer.
            InvokeState.setCurrentState(null);
        }
    }

    @Test
    void unknownConfigurationsAndPropertiesAreRefused() {
        // A GET without configId, a GET of an unknown configId, and a PUT of a property that
        // extended lacks are each refused with BadRequestException.
        assertThrows(BadRequestException.class, () -> call(ResourceType.CONFIGURATION, "GET"));
        assertThrows(BadRequestException.class, () -> call(ResourceType.CONFIGURATION, "GET", "configId", "noSuch"));
        assertThrows(BadRequestException.class,
                () -> call(ResourceType.CONFIGURATION, "PUT", "configId", "extended", "noSuchProperty", "1"));
    }
}
