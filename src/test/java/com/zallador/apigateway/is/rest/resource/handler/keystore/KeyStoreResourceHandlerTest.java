/*
 * Tests keystore and truststore uploads, sent as hand-built multipart bodies with boundary b0 to
 * the administration resources, and their listing through the business-service resources. start
 * points both install-root properties at a JUnit temp directory, so stores land in its
 * common/conf. restore afterwards puts the old values back or clears them. store builds a PKCS12
 * file in memory, post wraps it with the form fields, and named looks a name up in a returned
 * list. The tests cover create, list, delete, selection in the facade's list, duplicate names,
 * wrong passwords, missing names, updates under another name, and a location outside the store
 * folder.
 */
package com.zallador.apigateway.is.rest.resource.handler.keystore;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.data.IData;
import com.zallador.apigateway.core.utils.SystemInfo;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.NotFoundException;

/** Keystores and truststores uploaded as multipart forms: saved under the install's common/conf and given to the host. */
class KeyStoreResourceHandlerTest {

    /**
     * The two install-root properties that start sets to the temp directory. BEFORE keeps each old
     * value at the same index, or null when the property was unset.
     */
    private static final String[] ROOTS = {SystemInfo.SAG_INSTALL_ROOT, "watt.server.install.root"};

    private static final String[] BEFORE = new String[2];

    @TempDir
    static Path install;

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
        for (int i = 0; i < ROOTS.length; i++) {
            // setProperty returns the previous value or null, and restore uses that to choose
            // between setting the property back and clearing it.
            BEFORE[i] = System.setProperty(ROOTS[i], install.toString());
        }
    }

    @AfterAll
    static void restore() {
        for (int i = 0; i < ROOTS.length; i++) {
            if (BEFORE[i] == null) {
                System.clearProperty(ROOTS[i]);
            } else {
                System.setProperty(ROOTS[i], BEFORE[i]);
            }
        }
    }

    /** A PKCS12 store with a secret key "k1" (password "key-pw") or, for a truststore, a CA certificate "ca". */
    private static byte[] store(boolean trust) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store instead of reading one.
        store.load(null, null);
        if (trust) {
            // The truststore's certificate is the one under the first alias of the JDK's cacerts,
            // opened with password changeit.
            KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"),
                    "changeit".toCharArray());
            store.setCertificateEntry("ca", cacerts.getCertificate(cacerts.aliases().nextElement()));
        } else {
            // A PKCS12 store can hold a secret key entry, and such an entry takes no certificate
            // chain, hence null.
            store.setKeyEntry("k1", new SecretKeySpec(new byte[16], "AES"), "key-pw".toCharArray(), null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // store-pw is what the tests pass as keyStorePassword.
        // wrongPasswordsAndMissingNamesAreRefused shows that not-the-pw gives 400.
        store.store(out, "store-pw".toCharArray());
        return out.toByteArray();
    }

    /** Posts the form: name, type PKCS12, password, the file and (for a keystore) its key alias and password. */
    private static HandlerCall post(ResourceType type, String name, String password, boolean trust) throws Exception {
        // The fields come as name-value pairs. A truststore sends only the first four pairs (8
        // entries) and leaves out the key alias and key password.
        String[] fields = {"keyStoreName", name, "keyStoreType", "PKCS12", "keyStorePassword", password, "uploadFileName",
            name + ".p12", "pkAliasesList", "k1", "pkPasswordsList", "key-pw"};
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < (trust ? 8 : fields.length); i += 2) {
            body.append("--b0\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n")
                    .append(fields[i + 1]).append("\r\n");
        }
        // The binary store becomes a String through ISO-8859-1, which maps each byte to one char,
        // and the body goes back to bytes with the same charset, so every byte of the file
        // survives the StringBuilder.
        body.append("--b0\r\nContent-Disposition: form-data; name=\"fileContent\"; filename=\"s.p12\"\r\n\r\n")
                .append(new String(store(trust), StandardCharsets.ISO_8859_1)).append("\r\n--b0--\r\n");
        return call(type, "POST", "contentStream", new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * True when any document's value under key equals name. A null value never matches, because
     * name is the receiver of equals.
     */
    private static boolean named(IData[] documents, String key, String name) {
        return Arrays.stream(documents).anyMatch(d -> name.equals(HandlerCall.value(d, key)));
    }

    @Test
    void keystoreIsUploadedListedAndDeleted() throws Exception {
        String name = "ks" + UUID.randomUUID().toString().replace("-", "");
        HandlerCall created = post(ResourceType.ADMINISTRATION_KEYSTORE, name, "store-pw", false);
        // A successful upload sets no status, so it is null rather than 201.
        assertEquals(null, created.status);
        assertEquals("k1", created.get("pkAliasesList"));
        // The file lands at common/conf/<name>/<name>.p12 under the temp install root set in
        // start.
        assertTrue(install.resolve("common/conf/" + name + "/" + name + ".p12").toFile().isFile());
        assertTrue(named((IData[]) call(ResourceType.ADMINISTRATION_KEYSTORE, "GET").get("keystores"),
                "keyStoreName", name));
        assertTrue(named((IData[]) call(ResourceType.BUSINESS_SERVICE_KEYSTORES, "GET").get("keyStoreNames"),
                "name", name));
        // A second upload under the same name gives 400.
        assertEquals(400, post(ResourceType.ADMINISTRATION_KEYSTORE, name, "store-pw", false).status);
        assertEquals(204, call(ResourceType.ADMINISTRATION_KEYSTORE, "DELETE", "$resourceID", name).status);
        // A GET for a deleted keystore throws NotFoundException rather than returning 404.
        assertThrows(NotFoundException.class,
                () -> call(ResourceType.ADMINISTRATION_KEYSTORE, "GET", "$resourceID", name));
    }

    /** The facade's keystore list keeps the keystore the request selected, not the first one. */
    @Test
    void keystoreListKeepsTheSelectedKeystore() throws Exception {
        // Two fresh stores give the list at least two entries.
        String[] names = {"ks" + UUID.randomUUID().toString().replace("-", ""), "ks" + UUID.randomUUID().toString().replace("-", "")};
        for (String name : names) {
            post(ResourceType.ADMINISTRATION_KEYSTORE, name, "store-pw", false);
        }
        IData[] listed = (IData[]) call(ResourceType.BUSINESS_SERVICE_KEYSTORES, "GET").get("keyStoreNames");
        // Asks for the last listed name as selectedKeyStoreHandle and expects that same name
        // echoed back.
        String last = (String) HandlerCall.value(listed[listed.length - 1], "name");
        assertEquals(last, call(ResourceType.BUSINESS_SERVICE_KEYSTORES, "GET", "selectedKeyStoreHandle", last)
                .get("selectedKeyStoreHandle"));
        for (String name : names) {
            call(ResourceType.ADMINISTRATION_KEYSTORE, "DELETE", "$resourceID", name);
        }
    }

    @Test
    void truststoreIsUploadedListedAndDeleted() throws Exception {
        String name = "ts" + UUID.randomUUID().toString().replace("-", "");
        // The truststore form carries no key alias, and the success status is again null.
        assertEquals(null, post(ResourceType.ADMINISTRATION_TRUSTSTORE, name, "store-pw", true).status);
        // A GET with an id still returns a truststores array, whose first element must be the
        // requested store.
        IData[] stores = (IData[]) call(ResourceType.ADMINISTRATION_TRUSTSTORE, "GET", "$resourceID", name)
                .get("truststores");
        assertEquals(name, HandlerCall.value(stores[0], "keyStoreName"));
        assertTrue(named((IData[]) call(ResourceType.BUSINESS_SERVICE_TRUSTSTORES, "GET").get("trustStoreNames"),
                "name", name));
        assertEquals(204, call(ResourceType.ADMINISTRATION_TRUSTSTORE, "DELETE", "$resourceID", name).status);
        // After the DELETE, the name is absent from the full truststore list.
        assertTrue(!named((IData[]) call(ResourceType.ADMINISTRATION_TRUSTSTORE, "GET").get("truststores"),
                "keyStoreName", name));
    }

    /** A truststore's location part names a file in the install's common/conf only; a file elsewhere is not read. */
    @Test
    void truststoreLocationOutsideTheStoreFolderIsNotRead(@TempDir Path elsewhere) throws Exception {
        // The notes file lives in a second temp directory, outside the install's common/conf.
        Path file = Files.write(elsewhere.resolve("notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
        String name = "ts" + UUID.randomUUID().toString().replace("-", "");
        // The form holds only a name and a keyStoreLocation pointing at that file, with no
        // uploaded content.
        String body = "--b0\r\nContent-Disposition: form-data; name=\"keyStoreName\"\r\n\r\n" + name
                + "\r\n--b0\r\nContent-Disposition: form-data; name=\"keyStoreLocation\"\r\n\r\n" + file + "\r\n--b0--\r\n";
        // The refusal comes out of call as a thrown IOException.
        assertThrows(IOException.class, () -> call(ResourceType.ADMINISTRATION_TRUSTSTORE, "POST",
                "contentStream", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));
        // Deletes under the name whatever may have been kept, without checking the result.
        call(ResourceType.ADMINISTRATION_TRUSTSTORE, "DELETE", "$resourceID", name);
    }

    /** A second truststore under a name already taken is bad input: 400. */
    @Test
    void truststoreUnderATakenNameIsRefused() throws Exception {
        String name = "ts" + UUID.randomUUID().toString().replace("-", "");
        post(ResourceType.ADMINISTRATION_TRUSTSTORE, name, "store-pw", true);
        try {
            assertEquals(400, post(ResourceType.ADMINISTRATION_TRUSTSTORE, name, "store-pw", true).status);
        } finally {
            call(ResourceType.ADMINISTRATION_TRUSTSTORE, "DELETE", "$resourceID", name);
        }
    }

    /** An update posted to a store's own path under a form name that no store has updates nothing and creates nothing: 400. */
    @Test
    void updateUnderAnotherNameIsRefused() throws Exception {
        // The same check runs for truststore and keystore, and type.name() labels any failing
        // assertion.
        for (ResourceType type : new ResourceType[] {ResourceType.ADMINISTRATION_TRUSTSTORE, ResourceType.ADMINISTRATION_KEYSTORE}) {
            boolean trust = type == ResourceType.ADMINISTRATION_TRUSTSTORE;
            String name = "ts" + UUID.randomUUID().toString().replace("-", "");
            String other = "ts" + UUID.randomUUID().toString().replace("-", "");
            post(type, name, "store-pw", trust);
            try {
                // The body holds only a keyStoreName naming another store, posted under the
                // existing store's $resourceID.
                String body = "--b0\r\nContent-Disposition: form-data; name=\"keyStoreName\"\r\n\r\n" + other + "\r\n--b0--\r\n";
                assertEquals(400, call(type, "POST", "$resourceID", name, "contentStream",
                        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).status, type.name());
                // No store named other appears in the list afterwards.
                assertTrue(!named((IData[]) call(type, "GET").get(trust ? "truststores" : "keystores"), "keyStoreName", other), type.name());
            } finally {
                // Both names are deleted, other included, without checking the results.
                call(type, "DELETE", "$resourceID", other);
                call(type, "DELETE", "$resourceID", name);
            }
        }
    }

    @Test
    void wrongPasswordsAndMissingNamesAreRefused() throws Exception {
        String name = "ks" + UUID.randomUUID().toString().replace("-", "");
        // A wrong store password gives 400, and the next assertion shows no keystore is left
        // behind.
        assertEquals(400, post(ResourceType.ADMINISTRATION_KEYSTORE, name, "not-the-pw", false).status);
        assertThrows(NotFoundException.class,
                () -> call(ResourceType.ADMINISTRATION_KEYSTORE, "GET", "$resourceID", name));
        // A DELETE without $resourceID gives 400 for both kinds of store.
        assertEquals(400, call(ResourceType.ADMINISTRATION_KEYSTORE, "DELETE").status);
        assertEquals(400, call(ResourceType.ADMINISTRATION_TRUSTSTORE, "DELETE").status);
    }
}
