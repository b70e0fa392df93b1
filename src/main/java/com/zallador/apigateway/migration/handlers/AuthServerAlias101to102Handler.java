/*
 * Copies OAuth2 authorization server settings from IS configuration files into the third-party
 * OAuth2 aliases stored in Elasticsearch. execute first calls init, then loads every
 * ThirdPartyOAuth2Alias keyed by name, then lists the files in the instance's oauth config folder.
 * Each file is parsed, matched to an alias by its "name" value, given a new AuthorizationServer
 * built from the file and the password manager, Base64-encoded, and saved. The steps share the
 * status tracker and the fileLevelStatus flag: each step returns at once when the flag is false.
 * Each failure clears both flags and prepends its message to the earlier cause.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.alias.ThirdPartyOAuth2Alias;
import com.zallador.apigateway.api.model.oauth2.AuthInfo;
import com.zallador.apigateway.api.model.oauth2.AuthorizationServer;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthServerAlias101to102Handler extends Handler {

    static Logger logger = LogManager.getLogger(AuthServerAlias101to102Handler.class);

    private boolean handlerEnabled;

    @Override
    public boolean isHandlerEnabled() {
        return handlerEnabled;
    }

    @Override
    public void setHandlerEnabled(boolean handlerEnabled) {
        this.handlerEnabled = handlerEnabled;
    }

    /**
     * Per-run state set by init and read by every step, so the steps must not be called before
     * init.
     */
    StatusTracker status;
    MigrationContext context;
    ElasticsearchClient esClient;
    String gatewayESIndex;
    String isSourceBkp;
    /**
     * Keyed by alias name; when two aliases share a name, the later one in the search result
     * replaces the earlier one.
     */
    Map<String, ThirdPartyOAuth2Alias> authServersFromES;
    /**
     * Gates the per-file steps; execute resets it to true for each file, so one failing file skips
     * only its own remaining steps, while status stays failed.
     */
    boolean fileLevelStatus;
    String currentFilePath;

    @Override
    public void execute(StatusTracker status, MigrationContext context) throws Exception {

        init (status, context);

        getAllAuthServersFromES();
        // Ends the run when loading failed or no third-party OAuth2 alias exists; in the latter
        // case status remains successful as set by init.
        if (status.isSuccess() == false || authServersFromES == null || authServersFromES.isEmpty()) {
            return;
        }

        File[] authServerConfigFiles = getAuthServerConfigFiles();
        // listFiles returns null when the folder is missing or is not a directory, which also ends
        // the run without marking failure.
        if (status.isSuccess() == false || authServerConfigFiles == null || authServerConfigFiles.length == 0) {
            return;
        }

        for (File authServerConfigFile : authServerConfigFiles) {

            currentFilePath = authServerConfigFile.getAbsolutePath();
            // currentFilePath is set here so error messages from the later steps name the file
            // being processed.
            fileLevelStatus = true;

            Map<String, String> authServerIS = getDataFromIS (authServerConfigFile);
            // After a parse failure getDataFromIS returns null and clears the flag, so this call
            // returns null without reading the map and the file is skipped.
            ThirdPartyOAuth2Alias authServerGateway = getDataFromES (authServerIS);
            if (authServerGateway == null) {
                continue;
            }

            // If this fails it returns null and clears the flag, so saveAuthServer returns before
            // touching the null argument.
            authServerGateway = updateWithDataFromIS(authServerGateway, authServerIS);
            saveAuthServer (authServerGateway);
        }
    }

    /**
     * Sets status to success on every call, replacing whatever an earlier run left in it.
     */
    public void init (StatusTracker status, MigrationContext context) throws Exception {

        this.status = status;
        this.context = context;

        esClient = context.getEsClient();
        gatewayESIndex = "gateway_" + context.getDestESIndex();
        isSourceBkp = context.getIsSourceBkp();

        loggerPlusConsoleLog("starting migration of Auth Server Aliases");

        this.status.setSuccess(true);
        fileLevelStatus = true;

        initPassmanStore(context.getPasswordManager());
    }

    private void initPassmanStore(IPasswordManager passwordManager) {
        PassmanSecret.PassmanSecretDeserializer.secretsStore =
                ThreadLocal.withInitial(() -> new PassmanStore(new PassmanStore.PassmanStoreReader(passwordManager),
                        new PassmanStore.PassmanStoreWriter(passwordManager),
                        new PassmanStore.PassmanStoreCleaner(passwordManager)));
    }

    /**
     * Starts from a new map on each call and keeps only aliases that are ThirdPartyOAuth2Alias
     * instances. Any failure is recorded, leaving the map empty or partly filled, and execute then
     * checks the status.
     */
    public void getAllAuthServersFromES () {

        try {
            loggerPlusConsoleLog("loading authServers from ElasticSearch");

            authServersFromES = new HashMap<>();

            GatewayQuery.RootQuery.RootQueryBuilder<Alias> rootQueryBuilder = new GatewayQuery
                    .RootQuery.RootQueryBuilder<>();
            GatewayQuery.RootQuery<Alias> rootQuery = rootQueryBuilder
                    .withQuery(new GatewayQuery.MatchAllQuery())
                    .build();

            List<Alias> aliases = MigrationHandlersUtil.searchESDocuments(context, "aliases", rootQuery, Alias.class);

            if (CollectionUtils.eitherNullOrEmpty(aliases)) {
                return;
            }

            for (Alias alias : aliases) {
                if (alias instanceof ThirdPartyOAuth2Alias) {

                    ThirdPartyOAuth2Alias authServer = (ThirdPartyOAuth2Alias) alias;
                    loggerPlusConsoleLog("\t" + authServer.getName());

                    authServersFromES.put(authServer.getName(), authServer);
                }
            }

            loggerPlusConsoleLog("\tNumber of authServers found in ES : " + authServersFromES.size());

        } catch (Exception e) {
            status.setSuccess(false);
            fileLevelStatus = false;
            status.setCauseOfFailure(String.format("Exception while getting all authServers from ElasticSearch. "
                    + "Config file : %s . Exception : %s \n%s", currentFilePath, e.getMessage(), status.getCauseOfFailure()));
            loggerPlusConsoleLog(String.format("Exception while getting all authServers from ElasticSearch. "
                    + "Config file : %s . Exception : %s", currentFilePath, e.getMessage()));
            logger.error(e.getStackTrace());
        }
    }

    public File[] getAuthServerConfigFiles () {

        // The folder is resolved as <isDestLoc>/instances/<srcInstanceName>/config/security/oauth
        // using the platform separator.
        String authServerConfigLocation = context.getIsDestLoc() + File.separator + "instances"
                + File.separator + context.getSrcInstanceName() + File.separator + "config" + File.separator + "security"
                + File.separator + "oauth";

        try {
            loggerPlusConsoleLog("Getting files from IS AuthServer config location");
            loggerPlusConsoleLog(String.format("\tauthServerConfigLocation : %s", authServerConfigLocation));

            File authServerConfigFolder = new File(authServerConfigLocation);
            // Entries are not filtered, so every listed entry, including any subdirectory, goes
            // through the per-file steps.
            File[] authServerConfigFiles = authServerConfigFolder.listFiles();
            if (authServerConfigFiles != null) {
                loggerPlusConsoleLog(String.format("\tauthServerFiles count : %d", authServerConfigFiles.length));
            }
            else {
                loggerPlusConsoleLog("\tno files found ");
            }
            return authServerConfigFiles;

        } catch (Exception e) {
            status.setSuccess(false);
            fileLevelStatus = false;
            status.setCauseOfFailure(String.format("Except ion while getting list of files from IS Config Location : %s . "
                    + "Exception : %s \n%s", authServerConfigLocation, e.getMessage(), status.getCauseOfFailure()));
            loggerPlusConsoleLog(String.format("Exception while getting list of files from IS Config Location : %s . "
                    + "Exception : %s ", authServerConfigLocation, e.getMessage()));
            logger.error(e.getStackTrace());
            return null;
        }
    }

    public Map<String, String> getDataFromIS (File authServerConfigFile) {
        if( fileLevelStatus == false) {
            return null;
        }

        try {
            loggerPlusConsoleLog("loading IS AuthServer config file into a Map");
            loggerPlusConsoleLog("\tfilepath : " + currentFilePath);

            ObjectMapper jsonMapper = new ObjectMapper();
            byte[] fileData = Files.readAllBytes(authServerConfigFile.toPath());
            // Parses the whole file as a JSON object into a plain HashMap; a file that is not a
            // JSON object fails here and is recorded as a failure.
            Map<String, String> dataFromIS = jsonMapper.readValue(fileData, HashMap.class);
            printDataFromIS(dataFromIS);
            return dataFromIS;

        } catch (Exception e) {
            status.setSuccess(false);
            fileLevelStatus = false;
            status.setCauseOfFailure(String.format("Exception while loading file into Map. "
                    + "Config file : %s . Exception : %s \n%s", currentFilePath, e.getMessage(), status.getCauseOfFailure()));
            loggerPlusConsoleLog(String.format("Exception while loading file into Map. "
                    + "Config file : %s . Exception : %s", currentFilePath, e.getMessage()));
            logger.error(e.getStackTrace());
            return null;
        }
    }

    public void printDataFromIS(Map<String, String> dataFromIS) throws Exception {

        loggerPlusConsoleLog(String.format("\tauthServerName : %s", dataFromIS.get("name")));
    }

    /**
     * A file with no "name", or whose name matches no loaded alias, only clears the flag: the file
     * is skipped without marking the run failed or adding a cause.
     */
    public ThirdPartyOAuth2Alias getDataFromES (Map<String, String> dataFromIS) {
        if( fileLevelStatus == false) {
            return null;
        }

        try {
            ThirdPartyOAuth2Alias authServer = null;

            String authServerName = dataFromIS.get("name");
            if (authServerName != null) {
                authServer = authServersFromES.get(authServerName);
            }

            if (authServer == null) {
               loggerPlusConsoleLog(String.format("\tfor authServer : %s : no data found in ElasticSearch", authServerName));
               loggerPlusConsoleLog("\t...skipping this file");
               fileLevelStatus = false;
            }
            else {
                //assigning authInfo which is of type MaskHandle to the actual client registration secret in ES
                String passmanHandleForClientRegnSecret = "thirdpartyOAuth2_" + authServer.getId();
                IPasswordManager passMan = context.getPasswordManager();
                String clientRegnSecret = passMan.retrievePassword(passmanHandleForClientRegnSecret);
                if (clientRegnSecret == null) {
                    passmanHandleForClientRegnSecret = "thirdPartyOAuth2Alias_" + authServer.getId();
                    clientRegnSecret = passMan.retrievePassword(passmanHandleForClientRegnSecret);
                }

                if (authServer.getAuthInfo() != null) {
                    // The handle variable is reassigned above, so a final copy is needed for the
                    // lambda to capture.
                    final String maskHandle = passmanHandleForClientRegnSecret;
                    authServer.getAuthInfo().setMaskable(()-> new MaskableEntity.Maskable.MaskHandle(maskHandle));
                }
            }

            return authServer;

        } catch (Exception e) {
            status.setSuccess(false);
            fileLevelStatus = false;
            status.setCauseOfFailure(String.format("Exception while getting data from ElasticSearch. "
                    + "Config file : %s . Exception : %s \n%s", currentFilePath, e.getMessage(), status.getCauseOfFailure()));
            loggerPlusConsoleLog(String.format("Exception while getting data from ElasticSearch. "
                    + "Config file : %s . Exception : %s", currentFilePath, e.getMessage()));
            logger.error(e.getStackTrace());
            return null;
        }
    }

    /**
     * Builds a fresh AuthorizationServer from the file keys name, introspection_endpoint,
     * client_id, keystoreAlias, keyAlias, truststoreAlias and user, and replaces the alias's
     * existing one.
     */
    public ThirdPartyOAuth2Alias updateWithDataFromIS(ThirdPartyOAuth2Alias authServer, Map<String, String> dataFromIS) {
        if (fileLevelStatus == false) {
            return null;
        }

        try {
            AuthorizationServer authServerIS = new AuthorizationServer();

            authServerIS.setName(dataFromIS.get("name"));
            authServerIS.setIntrospectionEndpoint(dataFromIS.get("introspection_endpoint"));
            authServerIS.setClientId(dataFromIS.get("client_id"));

            //get client secret from PassMan and add it to client secret field
            String passmanHandleForClientSecret = "wm.is.admin.ExternalAuthorizationServer." +
                    dataFromIS.get("name") + ".ClientSecret";
            IPasswordManager isPassMan = context.getPasswordManager();
            String clientSecret = isPassMan.retrievePassword(passmanHandleForClientSecret);
            authServerIS.setClientSecret(clientSecret);

            authServerIS.setKeyStoreAlias(dataFromIS.get("keystoreAlias"));
            authServerIS.setKeyAlias(dataFromIS.get("keyAlias"));
            authServerIS.setTrustStoreAlias(dataFromIS.get("truststoreAlias"));
            authServerIS.setUser(dataFromIS.get("user"));

            authServer.setAuthServer(authServerIS);

            return authServer;
        } catch (Exception e) {
            status.setSuccess(false);
            fileLevelStatus = false;
            status.setCauseOfFailure(String.format("Exception while updating the new authServer model. "
                    + "Config file : %s . Exception : %s \n%s", currentFilePath, e.getMessage(), status.getCauseOfFailure()));
            loggerPlusConsoleLog(String.format("Exception while updating the new authServer model. "
                    + "Config file : %s . Exception : %s", currentFilePath, e.getMessage()));
            logger.error(e.getStackTrace());
            return null;
        }
    }

    /**
     * Only BasicAuth and TokenAuth are rebuilt; other auth info types are left as they are. The
     * plain secret, or the empty string when it is null, is Base64-encoded from its UTF-8 bytes,
     * so "abc" becomes "YWJj". It is wrapped in a PassmanSecret with a null handle, keeping the
     * username or token type.
     */
    private void convertToBase64EncodedSecret(ThirdPartyOAuth2Alias oAuth2Alias) throws UnsupportedEncodingException {
        AuthInfo authInfo = oAuth2Alias.getAuthInfo();
        if (authInfo instanceof AuthInfo.BasicAuth) {
            AuthInfo.BasicAuth basicAuth = (AuthInfo.BasicAuth) authInfo;
            String plainClientRegnSecret = basicAuth.getPassword().getSecret();
            if (plainClientRegnSecret == null) {
                //if Client reg secret not there, then use empty string
                plainClientRegnSecret = "";
            }
            String base64ClientRegnSecret =  Base64.getEncoder().encodeToString(plainClientRegnSecret.getBytes("UTF-8"));
            AuthInfo.BasicAuth newAuth = new AuthInfo.BasicAuth.Builder().
                    withPassword(new PassmanSecret(null, base64ClientRegnSecret)).withUsername(basicAuth.getUsername()).build();

            oAuth2Alias.setAuthInfo(newAuth);
        } else if (authInfo instanceof AuthInfo.TokenAuth) {
            AuthInfo.TokenAuth tokenAuth = (AuthInfo.TokenAuth) authInfo;
            String plainClientRegnSecret = tokenAuth.getToken().getSecret();
            if (plainClientRegnSecret == null) {
                plainClientRegnSecret = "";
            }
            String base64ClientRegnSecret =  Base64.getEncoder().encodeToString(plainClientRegnSecret.getBytes("UTF-8"));
            AuthInfo.TokenAuth newAuth = new AuthInfo.TokenAuth.Builder().
                    withToken(new PassmanSecret(null, base64ClientRegnSecret)).withTokenType(tokenAuth.getTokenType()).build();

            oAuth2Alias.setAuthInfo(newAuth);
        }
    }

    /**
     * Order matters: both secrets are encoded first, so saveSecrets and the serialized document
     * both read the encoded values. The alias document is then updated with refresh on.
     */
    public void saveAuthServer (ThirdPartyOAuth2Alias authServerAlias) {
        if(fileLevelStatus == false) {
            return;
        }

        try {
            //base64 encode the client secret from AuthServer
            if (authServerAlias.getAuthServer() != null) {
                String plainClientSecret = authServerAlias.getAuthServer().getClientSecret();
                if (plainClientSecret == null) {
                    plainClientSecret = "";
                }
                String base64clientSecret =  Base64.getEncoder().encodeToString(plainClientSecret.getBytes("UTF-8"));
                authServerAlias.getAuthServer().setClientSecret(base64clientSecret);
            }

            //base64 encode the client registration secret
            if (authServerAlias.getAuthInfo() != null) {
                convertToBase64EncodedSecret(authServerAlias);
            }

            //save the secrets in passman
            SecretsStore.Writer writer = new PassmanStore.PassmanStoreWriter(context.getPasswordManager());
            authServerAlias.saveSecrets(writer);

            updateDocument (gatewayESIndex, "aliases", authServerAlias.getId(),
                    new ObjectMapper().writeValueAsString(authServerAlias), true);
            
            // Logged after updateDocument returns; updateDocument handles its own exceptions,
            // recording them in status rather than rethrowing.
            loggerPlusConsoleLog(String.format("\tFor authServer : %s : IS data was successfully ported into elasticSearch", authServerAlias.getName()));
        }
        catch (Exception e) {
            status.setSuccess(false);
            fileLevelStatus = false;
            status.setCauseOfFailure(String.format("Exception while updating the new authServer model. "
                    + "Config file : %s . Exception : %s \n%s", currentFilePath, e.getMessage(), status.getCauseOfFailure()));
            loggerPlusConsoleLog(String.format("Exception while updating the new authServer model. "
                    + "Config file : %s . Exception : %s", currentFilePath, e.getMessage()));
            logger.error(e.getStackTrace());
        }

    }

    /**
     * Writes only while the file flag is set. A failure is logged to the console, then recorded in
     * status and the flag, and is not rethrown.
     */
    public void createDocument (String indexName, String typeName, String docId, String docPayload, boolean refresh) throws Exception {

        if (fileLevelStatus == false) {
            return;
        }

        try {
            esClient.createDocument(indexName, typeName, docId, docPayload, refresh);
        } catch (Exception e) {
            loggerPlusConsoleLog(String.format("Exception occurred while creating %s[%s] in ElasticSearch", typeName, docId));
            loggerPlusConsoleLog(e.getMessage());
            logger.error(e.getStackTrace());
            status.setSuccess(false);
            fileLevelStatus = false;
            status.setCauseOfFailure(String.format("Exception occurred while creating %s[%s] in ElasticSearch \n%s",
                    typeName, docId, status.getCauseOfFailure()));
        }
    }

    /**
     * Same gating and failure recording as createDocument, but messages go only to the logger, not
     * to the console log.
     */
    private void updateDocument (String indexName, String typeName, String docId, String docPayload, boolean refresh) throws Exception {

        if (fileLevelStatus == false) {
            return;
        }

        try {
            esClient.updateDocument(indexName, typeName, docId, docPayload, refresh);
        } catch (Exception e) {
            logger.error(String.format("Exception occurred while updating %s[%s] in ElasticSearch", typeName, docId));
            logger.error(e.getMessage());
            logger.error(e.getStackTrace());
            status.setSuccess(false);
            fileLevelStatus = false;
            status.setCauseOfFailure(String.format("Exception occurred while updating %s[%s] in ElasticSearch \n%s",
                    typeName, docId, status.getCauseOfFailure()));
        }
    }

    /**
     * Every message goes both to log4j at info level and to the status tracker's console log, so
     * status must be set, as init does, before any call.
     */
    public void loggerPlusConsoleLog (String logMessage) {
        logger.info(logMessage);
        status.addConsoleLog(logMessage);
    }

    @Override
    public List<String> getDependentFiles() {
        // No dependent files; returns an empty list rather than null.
        return new ArrayList<>();
    }

    @Override
    public void setDependentFiles(List<String> dependentFiles) {

    }
}
