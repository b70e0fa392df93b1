/*
 * Manages portal gateway configurations: it validates them, keeps their two passwords in the
 * password store, saves them through the PORTALGATEWAY persistence handler, publishes or
 * unpublishes them on the external API portal, and tells other cluster nodes about each change.
 * Create and update both run through createPortalGateway, which validates, stores secrets, probes
 * the endpoint for a redirect, saves, publishes and then notifies. Incoming cluster events arrive
 * at notifyCreate, notifyUpdate and notifyDelete, which load or unload the entity in the
 * persistence handler. The secret aliases are the entity id plus "GATEWAY" or "APIPORTAL", and
 * deletion removes both.
 */
package com.zallador.apigateway.managers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.ICluster;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.cluster.notifier.ClusterNotifier;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.model.PortalCommunities;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.apigateway.portalinteractions.operations.HeadRestRequest;
import com.zallador.apigateway.portalinteractions.publish.PortalGatewayPublisher;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.pgmen.events.apiportal.IPortalGatewayManager;
import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.LocalizedMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriBuilder;

public class PortalGatewayManager extends AbstractNotificationSender implements IPortalGatewayManager {

    public static final String BEAN_NAME = "portalGatewayManager";

    /**
     * Stays null until registerClusterNotifier sets it or getClusterNotifier fills it lazily on
     * first use.
     */
    private ICluster clusterNotifier = null;
    /**
     * Static, so every instance shares one writer and one masked reader for the password store.
     */
    private static PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
    private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();

    private static final PGLoggingResources LOG_RES = 
                        new PGLoggingResources(PortalGatewayManager.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
    private static final PGLogger logger = LOG_RES.logger();

    public PortalGatewayManager() {
        super(NotifierType.PORTALGATEWAY);
    }

    public PersistenceHandler.GatewayPersistenceHandler<String, PortalGateway> getPersistenceHandler() {
        return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.PORTALGATEWAY);
    }

    /**
     * Also serves updates: a non-empty id means update and selects the update notification, while
     * a null or empty id gets a fresh UUID and the create notification.
     */
    public PortalGateway createPortalGateway(PortalGateway portalGateway) throws Exception {
        logger.debugString("Creating the Portal configuration : " + portalGateway.getGatewayName());

        // The regex overload lets null through because isMandatory is false, but rejects an empty
        // value or any character other than letters, digits, underscore and space. For example
        // "Dev Portal_1" passes and "Dev-Portal" fails on the hyphen.
        validate("'Description'", portalGateway.getGatewayDescription(), "[^a-zA-Z0-9_ ]", false);
        validate("'Name'", portalGateway.getGatewayName(), "[^a-zA-Z0-9_ ]", false);
        // This overload rejects both null and empty values, so URLs, usernames and passwords are
        // mandatory.
        validate("'Gateway Base URL'", portalGateway.getGatewayURL());
        validate("'Gateway Username'", portalGateway.getGatewayUsername());
        validate("'Gateway Password'", portalGateway.getGatewayPassword());
        validate("'Endpoint Base URL'", portalGateway.getExternalPortal().getEndpointURL());
        validate("'Endpoint Username'", portalGateway.getExternalPortal().getEndpointUsername());
        validate("'Endpoint Password'", portalGateway.getExternalPortal().getEndpointPassword());
        validate("'Stage Name'", portalGateway.getStageName(), "[^a-zA-Z0-9_ ]", false);

        boolean isUpdate = true;
        String id = portalGateway.getId();
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            portalGateway.setId(id);
            isUpdate = false;
        }
        logger.traceString("createPortalGateway start id: " + id);

        try {
            // The id must be settled before this point because both secret aliases are built from
            // it. After storing, the plaintext passwords on the object are replaced by the masked
            // values read back, so the saved entity does not hold them as entered.
            passmanStoreWriter.storeSecret(portalGateway.getGatewayPassword(), id + "GATEWAY");
            passmanStoreWriter.storeSecret(portalGateway.getExternalPortal().getEndpointPassword(), id + "APIPORTAL");
            portalGateway.setGatewayPassword(maskedPwdReader.readSecret(id + "GATEWAY"));
            portalGateway.getExternalPortal().setEndpointPassword(maskedPwdReader.readSecret(id + "APIPORTAL"));
        } catch (Exception e) {
        	LocalizedMessage msg =
            LOG_RES.newMessage("0007.0001", new Object[]{"API PORTAL"});
            logger.error("0007.0001", new Object[]{e.getLocalizedMessage()}, e);
        	throw new Exception(msg.getMessage(), e);
        }

        // Runs before the save so that any redirect target found replaces the endpoint URL in the
        // stored entity.
        updateEndpointIfRequired(portalGateway);

        // Saved before publishing, so the entity persists unpublished if the publish call then
        // fails.
        this.getPersistenceHandler().saveEntity(portalGateway.getEntityId(), portalGateway);

        try {
            portalGateway = publishGatewayToPortal(portalGateway);
        } catch (ApiGatewayPublishException e) {
        	LocalizedMessage msg = LOG_RES.newMessage("0007.0002", new Object[]{e.getMessage()});
            logger.error("0007.0002", new Object[]{e.getLocalizedMessage()}, e);
            throw new ApiGatewayPublishException(msg.getMessage(), e);
        } finally {
            // The finally block runs whether or not publishing succeeded. The entity is always
            // re-read from the store and the cluster is notified, and on success the re-read copy
            // is what the method returns.
            portalGateway = getPortalGateway(portalGateway.getId());
            if(!isUpdate) {
                notifyCreatePortalGateway(portalGateway.getId());
            } else {
                notifyUpdatePortalGateway(portalGateway.getId());
            }
        }
        return portalGateway;

    }

    /**
     * Returns null without saving anything when no entity exists for the id. Otherwise the
     * published flag is reset and createPortalGateway takes the update path, since the id is
     * non-empty.
     */
    public PortalGateway updatePortalGateway(PortalGateway portalGateway) throws Exception {
        logger.debugString("Updating the Portal configuration : " + portalGateway.getId());

        PortalGateway oldPortalGateway = this.getPersistenceHandler().getEntity(portalGateway.getId());
        if (oldPortalGateway == null) {
        	logger.error("0007.0025", portalGateway.getId());
            return null;
        }
        
        // Force the configuration to be re-published
        portalGateway.setPublished(false);
        return createPortalGateway(portalGateway);

    }

    public PortalGateway getPortalGateway(String portalGatewayId) throws Exception {
        logger.debugString("Retrieve the Portal configuration : " + portalGatewayId);
        PortalGateway portalGateway = this.getPersistenceHandler().getEntity(portalGatewayId);
        logger.debugString("Retrieved the Portal configuration : " + portalGateway);
        return portalGateway;
    }


    /**
     * Does nothing when the id is unknown. For a known entity the order is: unpublish if needed,
     * delete the entity, remove both stored passwords, then notify. Any exception is logged and
     * rethrown, so no delete notification is sent if an earlier step fails.
     */
    public void deletePortalGateway(String portalGatewayId) throws Exception {
        logger.debugString("Delete the Portal configuration : " + portalGatewayId);

        try {
            PortalGateway portalGateway = this.getPersistenceHandler().getEntity(portalGatewayId);
            if (portalGateway != null) {
                if (portalGateway.isPublished()) {
                    // Unpublish failures are only logged inside unPublishGatewayToPortal, so
                    // deletion goes ahead even when the portal call fails.
                    unPublishGatewayToPortal(portalGateway);
                }
                this.getPersistenceHandler().deleteEntity(portalGatewayId);
                try {
                    // The password manager is looked up from the bean registry by name on each
                    // delete, and it removes the same two aliases that createPortalGateway stored.
                    IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
                    passman.removePassword(portalGatewayId+"GATEWAY");
                    passman.removePassword(portalGatewayId+"APIPORTAL");
                } catch (Exception e) {
                	LocalizedMessage msg = 
                		LOG_RES.newMessage("0007.0003", new Object[]{"PORTAL CONFIGURATION", e.getMessage()});
                	 logger.error("0007.0003", new Object[]{"PORTAL CONFIGURATION", e.getLocalizedMessage()}, e);
                	 throw new Exception(msg.getMessage(), e);
                }
                notifyDeletePortalGateway(portalGatewayId);
                logger.debugString("Deleted the Portal configuration : " + portalGatewayId);
            }
        }catch (Exception ex){
	    	logger.errorStackTrace("Exception in deleting the portal configration", ex);
	    	throw ex;
	    }
    }

    @Override
    public Collection<PortalGateway> getAllPortalGateways() throws Exception {
        logger.debugString("Retrieve all the portal configurations available ");
        Collection<PortalGateway> portalGateways =
                this.getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
        logger.debugString("Retrieved all the portal configurations available ");
        return portalGateways;
    }

    /**
     * Deletes the ids one at a time in list order. The first failure stops the loop, so later ids
     * stay in place.
     */
    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        for (String id : ids) {
            this.deletePortalGateway(id);
        }
    }

    /**
     * The reference id returned by the portal is kept on the entity together with the published
     * flag, and both are saved immediately, so the store records that the publish succeeded.
     */
    public PortalGateway publishGatewayToPortal(PortalGateway gateway) throws ApiGatewayPublishException {
        logger.debugString("Publish the configuration to API Portal :" + gateway.getId());
        PortalGatewayPublisher publisher = new PortalGatewayPublisher(gateway);
        String refId = publisher.publishGatewayToPortal();
        logger.debugString("RefId received for the APIPortal Configuration: " + refId);
        gateway.setRefId(refId);
        gateway.setPublished(true);
        this.getPersistenceHandler().saveEntity(gateway.getEntityId(), gateway);
        logger.debugString("Successfully published the configuration to API Portal");
        return gateway;
    }

    /**
     * Sends a HEAD request to the configured endpoint. If it answers 200 with a non-empty redirect
     * URI, that URI becomes the endpoint with its query and fragment removed, so a redirect ending
     * in "?x=1#top" keeps only the part before "?". Any exception leaves the URL unchanged.
     */
    private void updateEndpointIfRequired(PortalGateway gateway) {
        try {
            HeadRestRequest restRequest = new HeadRestRequest(gateway.getExternalPortal().getEndpointURL());
            ApiGatewayRestResponse response = restRequest.execute();
            if (response.getCode() == 200
                    && response.getResponse().getRedirectURI() != null
                    && !response.getResponse().getRedirectURI().isEmpty()) {
                gateway.getExternalPortal().setEndpointURL(UriBuilder.fromUri(response.getResponse().getRedirectURI()).fragment(null).replaceQuery(null).build().toString());
            }
        } catch (Exception e) {
            // The configured endpoint is kept when the redirect check fails
        }
    }

    /**
     * Clears the reference id and published flag only when deleteFromPortal returns a non-null
     * result. A publish exception is logged, not thrown, and the gateway comes back unchanged. The
     * changed flags are not saved here.
     */
    public PortalGateway unPublishGatewayToPortal(PortalGateway gateway) {
        logger.debugString("Unpublish the configuration to API Portal "+ gateway.getId());

        PortalGatewayPublisher publisher = new PortalGatewayPublisher(gateway);
        try {
            if (publisher.deleteFromPortal() != null) {
                gateway.setRefId(null);
                gateway.setPublished(false);
                logger.debugString("Successfully unpublished the configuration to API Portal");

            }
        } catch (ApiGatewayPublishException e) {
        	logger.error("0007.0004", new Object[]{gateway.getId(), e.getLocalizedMessage()}, e);
        }
        return gateway;
    }

    @Override
    public List<PortalCommunities> readCommunities(PortalGateway portalGateway) {
        try {
            logger.debugString("read communities from API Portal :" + portalGateway.getId());
            PortalGatewayPublisher publisher = new PortalGatewayPublisher(portalGateway);
            String response = publisher.readCommunitiesFromPortal();
            return Arrays.asList(new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(response, PortalCommunities[].class));
        } catch (ApiGatewayPublishException | IOException e) {
            logger.debugString("Exception on reading communities");
        }
        return null;
    }

    @Override
    public void registerClusterNotifier(ICluster notifier) {
        clusterNotifier = notifier;
    }

    protected ICluster getClusterNotifier() {
        logger.debugString("PortalGatewayManager getClusterNotifier() start: " + clusterNotifier);
        // On first use the shared cluster notifier is fetched and this manager subscribes under
        // its notifier type name. That subscription is how this instance receives events through
        // notifyCreate, notifyUpdate and notifyDelete.
        if(clusterNotifier == null) {
            this.clusterNotifier = ClusterNotifier.getNotifier();
            clusterNotifier.subscribe(getType().toString(), this);
        }
        logger.debugString("PortalGatewayManager getClusterNotifier() end: " + clusterNotifier);
        return this.clusterNotifier;
    }

    private void notifyCreatePortalGateway(String portalGatewayId) {
        // All three notify helpers send only the notifier type and the id. Receivers load the
        // entity themselves instead of getting its content.
        NotifyData notifyData = new NotifyData(getType(), portalGatewayId);
        getClusterNotifier().notifyCreate(notifyData);

    }

    private void notifyUpdatePortalGateway(String portalGatewayId) {
        NotifyData notifyData = new NotifyData(getType(), portalGatewayId);
        getClusterNotifier().notifyUpdate(notifyData);

    }

    private void notifyDeletePortalGateway(String portalGatewayId) {
        NotifyData notifyData = new NotifyData(getType(), portalGatewayId);
        getClusterNotifier().notifyDelete(notifyData);

    }

    /**
     * Handles a create event from the cluster by loading the id into the persistence handler and
     * reading it back. A read failure is printed and ignored.
     */
    public void notifyCreate(NotifyData notifyData) {

        if (LOG_RES.logger().isDebugEnabled()) {
            LOG_RES.logger().debugString(String.format("PortalGatewayManager notifyCreate: %s", notifyData));
        }
        this.getPersistenceHandler().load(notifyData.getId());
        try {
            this.getPortalGateway(notifyData.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyUpdate(NotifyData notifyData) {

        logger.debugString("PortalGatewayManager notifyUpdate: " + notifyData);
        // Unloads the entry through notifyDelete before loading it again, so the reload is not
        // served from the previously loaded version.
        notifyDelete(notifyData);

        this.getPersistenceHandler().load(notifyData.getId());
        try {
            this.getPortalGateway(notifyData.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyDelete(NotifyData notifyData) {
        logger.debugString("PortalGatewayManager notifyDelete: " + notifyData + ", portalGatewayPersistanceHandler: " + this.getPersistenceHandler());
        // The null check lets delete events pass harmlessly when no persistence handler is
        // available for this entity type.
        if (this.getPersistenceHandler() != null) {
            this.getPersistenceHandler().unload(notifyData.getId());
        }
    }

    private void validate(String key, String stringToValidate, String regex, boolean isMandatory) throws BadRequestException {

        if (stringToValidate != null) {
            if (stringToValidate.isEmpty()) {
            	LocalizedMessage msg = LOG_RES.newMessage("0007.0005", new Object[]{key});
                 logger.errorString(msg);
                  throw new BadRequestException(msg.getMessage());
            }

            // find() succeeds on any single matching character anywhere in the value. With a
            // negated class, this means one disallowed character rejects the whole string.
            Pattern p = Pattern.compile(regex);
            boolean hasSpecialChar = p.matcher(stringToValidate).find();
            if (hasSpecialChar) {
            	LocalizedMessage msg = LOG_RES.newMessage("0007.0006", new Object[]{key});
                logger.errorString(msg);
                throw new BadRequestException(msg.getMessage());
            }

        } else if (isMandatory) {
        	LocalizedMessage msg = LOG_RES.newMessage("0007.0007", new Object[]{key});
            logger.errorString(msg);
                throw new BadRequestException(msg.getMessage());
        }
    }

    private void validate(String key, String stringToValidate) throws BadRequestException {

        if (Strings.isNullOrEmpty(stringToValidate)) {
        	LocalizedMessage msg = LOG_RES.newMessage("0007.0007", new Object[]{key});
            logger.errorString(msg);
                throw new BadRequestException(msg.getMessage());
        }
    }

}
