/*
 * Searches portal gateway records and fills each result with credentials read from a masked
 * password store. Records are found through GatewayQueryHelper with this repository as the source.
 * For each record, two secrets are read: one keyed by the entity id, one by that id plus a suffix.
 * Each is encoded as Base64 using the gateway's configured charset and set on the record. The one
 * static reader is shared by every call.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.datastore.RegexQueryFilter;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.exceptions.DataStoreException;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.util.Base64;
import java.util.List;
import java.util.Set;

public class PortalGatewayRepository extends GatewayElasticsearchRepository<PortalGateway> {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortalGatewayRepository.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
    private static final PGLogger logger = LOG_RES.logger();
    public static final PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();

    public List<PortalGateway> findBasedOnRegex(String[] fields, RegexQueryFilter regexs, Set<String> ids, int from, int size, String sortField, GatewayQuery.GatewaySortOrder sortOrder) {

        List<PortalGateway> portalGatewayList = GatewayQueryHelper.findBasedOnRegex(this, fields, regexs, ids, from, size, sortField, sortOrder);

        // A null or empty result skips the credential step and is returned as is.
        if(CollectionUtils.neitherNullNorEmpty(portalGatewayList)) {
            for (PortalGateway portalGateway : portalGatewayList) {
                try {

                    String portalGatewayId = portalGateway.getEntityId();
                    String password = maskedPwdReader.readSecret(portalGatewayId);
                    String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
                    // Only a non-empty secret overwrites the password; with no secret, the field
                    // keeps whatever the query returned.
                    if(CollectionUtils.neitherNullNorEmpty(password)) {
                        portalGateway.setGatewayPassword(Base64.getEncoder()
                                .encodeToString(password.getBytes(apiGatewayCharsetEncoding)));
                    }

                    // The portal endpoint secret is stored under the id with the APIPORTAL suffix;
                    // for example, id abc reads abcAPIPORTAL.
                    String apiPortalHandle = portalGatewayId + "APIPORTAL";
                    password = maskedPwdReader.readSecret(apiPortalHandle);
                    if(CollectionUtils.neitherNullNorEmpty(password)) {
                        portalGateway.getExternalPortal().setEndpointPassword(Base64.getEncoder()
                                .encodeToString(password.getBytes(apiGatewayCharsetEncoding)));
                    }
                }
                catch (Exception ex) {
                    String message = String.format ("Exception occurred while retrieving %s credentials in passman",
                            portalGateway.getGatewayName());
                    logger.error ("0007.9999", new Object[] {message}, ex);
                    // One failing record stops the whole search: the error is logged and rethrown
                    // as DataStoreException, so no partial list is returned.
                    throw new DataStoreException (message, ex);
                }
            }
        }
        return portalGatewayList;
    }
}
