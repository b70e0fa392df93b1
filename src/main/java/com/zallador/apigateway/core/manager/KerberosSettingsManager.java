/*
 * Keeps the gateway's single Kerberos settings record in step across persistence, the runtime
 * settings manager and other cluster nodes. A local save applies the settings to the injected
 * runtime manager, stores them, then sends an update notification carrying the caller.
 * notifyUpdate is the receiving path: it reloads the entity by id, writes any embedded Kerberos
 * configuration text out to its file and reapplies the settings. Reads always use a fixed id, so
 * the id passed to get is ignored.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.KerberosSettings;
import com.zallador.apigateway.core.administration.ISKerberosSettingsManager;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.administration.kerberos.IKerberosSettingsManager;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.springframework.util.StringUtils;

public class KerberosSettingsManager extends BaseManager<KerberosSettings> implements IKerberosSettingsManager {

    /**
     * Fixed entity id used by every read; saves use the entity's own id, so the two match only
     * when the stored settings carry this id.
     */
    private static final String KERBEROS_ID = "kerberosSettings";

    /**
     * Runtime manager that applies the settings. It is set through the setter and must be in place
     * before any save or update notification, as both call it directly.
     */
    ISKerberosSettingsManager isKerberosSettingsManger;

    public KerberosSettingsManager() {
        super(NotifierType.KERBEROSSETTINGS_MANAGER, GatewayEntityType.KERBEROS_SETTINGS);
    }

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(KerberosSettingsManager.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    public void saveKerberosSettings(KerberosSettings kbs) throws Exception {
        logger.traceString("Updating Kerberos Settings");
        // Applied before persisting, so if the runtime manager throws, nothing is stored and no
        // notification is sent.
        isKerberosSettingsManger.update(kbs);
        getPersistenceHandler().saveEntity(kbs.getEntityId(), kbs);
        NotifyData notifyData = new NotifyData(NotifierType.KERBEROSSETTINGS_MANAGER, kbs.getEntityId());
        notifyData.setProperty("caller", kbs.getCaller());
        sendUpdateNotification(notifyData);

    }

    public KerberosSettings getKerberosSettings() throws Exception {
        return getPersistenceHandler().getEntity(KERBEROS_ID);
    }

    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        // Ignores the ids and resets instead: saving a fresh KerberosSettings overwrites the
        // stored record and notifies peers as a normal update.
        saveKerberosSettings(new KerberosSettings());
    }

    public KerberosSettings get(String id) throws Exception {
        return getKerberosSettings();
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        super.notifyUpdate(notifyData);
        String id = notifyData.getId(); //id here is the entityId
        if (LOG_RES.logger().isDebugEnabled()) {
            logger.debug("KerberosSettingMangager notifyUpdate: cache for id: " + id);
        }
        try {
            KerberosSettings kbs = getPersistenceHandler().getEntity(id);
            if (kbs == null) {
                if (logger.isTraceEnabled()) {
                    logger.traceString("could not able to locate the kerberos settings - " + id);
                }
            }
            if (kbs != null) {
                kbs.setCaller((String) notifyData.getProperty("caller"));
                // The file is rewritten only when both a file name and non-empty contents exist;
                // otherwise any file already on disk is left as is and only the settings are
                // reapplied.
                if (!StringUtils.isEmpty(kbs.getKerberosConfigFileName()) && kbs.getKerberosConfigContents() != null
                        && !kbs.getKerberosConfigContents().isEmpty()) {
                    Path fileLoc = Paths.get(kbs.getKerberosConfigFileFullLoc());
                    // Encodes with the gateway-wide charset and replaces any existing file at the
                    // full location.
                    Files.copy(new ByteArrayInputStream(kbs.getKerberosConfigContents().getBytes( Utils.getAPIGatewayCharsetEncoding())), fileLoc,
                            StandardCopyOption.REPLACE_EXISTING);
                }
                isKerberosSettingsManger.update(kbs);
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown, so an error on this node does not propagate back
            // into the notification flow.
            logger.errorStackTrace("Error while cluster replication the update of kerberossettings", e);
        }

    }

    public void setIsKerberosSettingsManger(ISKerberosSettingsManager isKerberosSettingsManger) {
        this.isKerberosSettingsManger = isKerberosSettingsManger;
    }

    public ISKerberosSettingsManager getIsKerberosSettingsManger() {
        return isKerberosSettingsManger;
    }

    public PersistenceHandler.GatewayPersistenceHandler<String, KerberosSettings> getKerberosPersistanceHandler() {
        return getPersistenceHandler();
    }

}
