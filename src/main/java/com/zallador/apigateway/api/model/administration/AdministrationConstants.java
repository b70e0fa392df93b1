/*
 * Gathers string constants for aliases and ports, keystores and truststores, Kerberos settings and
 * MIME content handling. Every member is a public static final String initialised from a literal,
 * so the compiler inlines the values into any class that uses them, and changing a value means
 * recompiling those classes too.
 */
package com.zallador.apigateway.api.model.administration;

public class AdministrationConstants {
    public static final String STR_ALIAS = "alias";
    public static final String STR_URL_PATH = "urlPath";
    public static final String STR_ASSOCIATION = "association";
    public static final String STR_PACKAGE = "package";
    public static final String STR_PORT_LIST = "portMapStringList";
    public static final String STR_OLD_ALIAS = "oldAlias";
    public static final String STR_OLD_PATH = "oldTargetPath";
    /**
     * Same text as the name of the id field in KerberosSettings.
     */
    public static final String STR_ID = "id";

    public static final String STR_KEYSTORE = "keyStore";
    public static final String STR_KEYSTORES = "keyStores";
    public static final String STR_KEYSTORE_NAME = "keyStoreName";
    public static final String STR_KEYSTORE_DESC = "keyStoreDescription";
    public static final String STR_KEYSTORE_TYPE = "keyStoreType";
    public static final String STR_KEYSTORE_PROVIDER = "keyStoreProvider";
    public static final String STR_KEYSTORE_PASS = "keyStorePassword";
    public static final String STR_KEYSTORE_LOCATION = "keyStoreLocation";

    /**
     * Several values in this group are generic words such as "message", "mode", "type" and
     * "handle", so they can clash with keys of the same name elsewhere in a shared map.
     */
    public static final String STR_KEYSTORE_ALIAS_LIST = "pkAliasesList";
    public static final String STR_KEYSTORE_PASS_LIST = "pkPasswordsList";
    public static final String STR_KEYSTORE_NULL_PASS = "nullPKpasswds";
    public static final String STR_KEYSTORE_BIT_ARRAY = "bitarray";
    public static final String STR_KEYSTORE_IS_WARNING = "isWarning";
    public static final String STR_KEYSTORE_WARNING_MSG = "message";
    public static final String STR_KEYSTORE_MODE = "mode";
    public static final String STR_TYPE = "type";
    public static final String STR_KEYSTORE_PASSWORD_CHANGED = "keyStorePasswordChanged";
    public static final String STR_KEYSTORE_PWD_HANDLE = "handle";
    public static final String STR_KEYSTORE_CERTIFICATE_ALIASES = "certficateAliases";
    public static final String STR_KEYSTORE_IS_LOADED = "isLoaded";
    public static final String STR_KEYSTORE_FILE_CONTENT = "fileContent";
    public static final String STR_KEYSTORE_UPLOAD_FILE_NAME = "uploadFileName";
    public static final String STR_KEYSTORE_CONFIGURED_KEY_ALIASES = "configuredKeyAliases";
    public static final String STR_KEYSTORE_KEY_ALIAS = "keyAlias";
    public static final String STR_KEYSTORE_NULL_PWD = "nullPassword";

    /**
     * Short lowercase words; any comparison against them with equals is case-sensitive.
     */
    public static final String STR_KEYSTORE_MODE_ADD = "add";
    public static final String STR_KEYSTORE_MODE_EDIT = "edit";
    public static final String STR_TYPE_TRUSTSTORE = "trust";
    public static final String STR_TYPE_KEYSTORE = "key";
    public static final String IS_SERVICE_NS_KEYSTORE = "wm.server.security.keystore";
    /**
     * Each full name repeats IS_SERVICE_NS_KEYSTORE followed by a colon and the operation, so
     * renaming the namespace means editing three literals; IS_SERVICE_GET_KEYSTORE carries no
     * namespace at all.
     */
    public static final String IS_SERVICE_CREATE_KEYSTORE = "wm.server.security.keystore:createStore";
    public static final String IS_SERVICE_DELETE_KEYSTORE = "wm.server.security.keystore:deleteStore";
    public static final String IS_SERVICE_GET_KEYSTORE = "getKeyStore";

    /**
     * This holds only a dotted namespace, while the read and write constants below are bare names
     * with no namespace or colon.
     */
    public static final String WM_SERVER_KERBEROSSETTINGS = "wm.server.kerberossettings";
    public static final String READ_KERBEROS_SETTINGS = "readKerberosSettings";
    public static final String WRITE_KERBEROS_SETTINGS = "writeKerberosSettings";
    /**
     * These values and KERBEROS_KDC and KERBEROS_REALM match KerberosSettings field names exactly,
     * so renaming either side breaks the match; KERBEROS_CONFIG matches no field there.
     */
    public static final String KERBEROS_CONFIG_CONTENTS = "kerberosConfigContents";
    public static final String KERBEROS_CONFIG_FILE_NAME = "kerberosConfigFileName";
    public static final String USE_SUBJECT_CREDS = "useSubjectCreds";
    public static final String KERBEROS_KDC = "kerberosKDC";
    public static final String KERBEROS_REALM = "kerberosRealm";
    public static final String KERBEROS_CONFIG = "kerberosConfig";
    public static final String STR_CONTENT_STREAM = "contentStream";
    public static final String STR_INPUT = "input";
    public static final String APIGATEWAY_INTERNAL_ESB_SERVICES = "apigateway.internalEsbServices";
    public static final String CREATE_MIME_DATA = "createMimeData";
    public static final String MIME_DATA = "mimeData";
    public static final String NUM_PARTS = "numParts";
    public static final String INDEX = "index";
    public static final String EXTRACT_CONTENT = "extractContent";
    public static final String KEY_NAME = "keyName";
    public static final String VALUE = "value";
    public static final String HEADERS = "headers";
    public static final String CONTENT = "content";
    /**
     * A charset name accepted by Charset.forName and String.getBytes(String).
     */
    public static final String UTF_8 = "UTF-8";
    public static final String NAME = "name";
    public static final String FILE_NAME = "fileName";
    public static final String EMPTY_STRING = "";
    public static final String STR_COMMA = ",";
}
