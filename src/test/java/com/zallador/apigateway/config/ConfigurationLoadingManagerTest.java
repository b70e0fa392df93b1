/*
 * Tests the configuration import paths on a gateway started once for the whole class. Extended
 * settings written through the administration settings resource are read back and then restored.
 * Each updater is run against a configuration that has no "apigw" document. A keystore upload
 * whose content does not load must fail and leave the existing keystore file unchanged.
 */
package com.zallador.apigateway.config;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.apigateway.config.updaters.KeyStoreUpdater;
import com.zallador.apigateway.config.updaters.LogConfigUpdater;
import com.zallador.apigateway.config.updaters.PortsUpdater;
import com.zallador.apigateway.config.updaters.SettingsUpdater;
import com.zallador.apigateway.config.updaters.TrustStoreUpdater;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;

class ConfigurationLoadingManagerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    /**
     * The extended setting used for the round trip.
     */
    private static final String KEY = "tagsTypeAheadSearchResultSize";

    /**
     * Builds the settings, extendedKeys, KEY=value nesting that the PUT takes under "apigw".
     */
    private static IData settings(String value) {
        return IDataFactory.create(new Object[][] {{"settings", IDataFactory.create(new Object[][] {
            {"extendedKeys", IDataFactory.create(new Object[][] {{KEY, value}})}})}});
    }

    /** Extended settings imported through the administration resource are exported again. */
    @Test
    void importedSettingsAreExported() throws Exception {
        // The current value is read first so that the finally block can put it back.
        String before = (String) call(ResourceType.ADMINISTRATION_SETTINGS, "GET", "$resourceID", "settings")
                .get("apigw", "settings", "extendedKeys", KEY);
        try {
            assertEquals("17", call(ResourceType.ADMINISTRATION_SETTINGS, "PUT", "apigw", settings("17"))
                    .get("apigw", "settings", "extendedKeys", KEY));
            assertEquals("17", call(ResourceType.ADMINISTRATION_SETTINGS, "GET", "$resourceID", "settings")
                    .get("apigw", "settings", "extendedKeys", KEY));
        } finally {
            // Restores the earlier value even if an assertion failed, so the shared gateway keeps
            // its setting for other tests.
            call(ResourceType.ADMINISTRATION_SETTINGS, "PUT", "apigw", settings(before));
        }
    }

    /** A configuration without an "apigw" document has nothing for these updaters. */
    @Test
    void updatersSkipAConfigurationWithoutApigwDocument() throws Exception {
        // The context's document is empty, so there is no "apigw" document; the test passes as
        // long as no updater throws.
        ConfigurationContext context = new ConfigurationContext(null, IDataFactory.create());
        for (IConfigurationUpdater updater : new IConfigurationUpdater[] {new KeyStoreUpdater(), new TrustStoreUpdater(),
                new PortsUpdater(), new SettingsUpdater(), new LogConfigUpdater()}) {
            updater.update(context);
        }
    }

    /** A keystore whose content does not load is refused and leaves the file it would replace as it was. */
    @Test
    void keystoreThatDoesNotLoadKeepsTheFile(@TempDir Path install) throws Exception {
        // setProperty returns the previous value, which is kept for the restore; the install root
        // now points to the temporary folder.
        String before = System.setProperty(SystemInfo.SAG_INSTALL_ROOT, install.toString());
        try {
            // The file under common/conf that an upload named ks.p12 would replace, seeded with
            // known text.
            Path file = Files.createDirectories(install.resolve("common/conf")).resolve("ks.p12");
            Files.writeString(file, "kept");
            // fileContent is Base64 text that does not load as a keystore.
            IData keystore = IDataFactory.create(new Object[][] {{"keyStoreName", "ks"}, {"uploadFileName", "ks.p12"},
                {"fileContent", "bm03OWMeq4H4g0IteeJ="}, {"keyStorePassword", "pw"}});
            assertThrows(Exception.class, () -> call(ResourceType.ADMINISTRATION_SETTINGS, "PUT", "apigw",
                    IDataFactory.create(new Object[][] {{"keystores", new IData[] {keystore}}})));
            // The refused upload must leave the seeded text in place.
            assertEquals("kept", Files.readString(file));
        } finally {
            // With no earlier value the property is cleared rather than set to null, which
            // setProperty would refuse.
            if (before == null) {
                System.clearProperty(SystemInfo.SAG_INSTALL_ROOT);
            } else {
                System.setProperty(SystemInfo.SAG_INSTALL_ROOT, before);
            }
        }
    }
}
