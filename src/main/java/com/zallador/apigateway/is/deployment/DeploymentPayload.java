/*
 * Abstract base for deployment payloads that hold one list per kind of deployment request:
 * services, consumer applications, registered consumer names, API keys, aliases, alias-service
 * associations and OAuth2 clients, each split into deploy and undeploy sides. Subclasses fill the
 * protected lists, and callers read them through getters that hand out a fresh copy and write a
 * trace line with the count when the list is not empty. Static helpers give subclasses what they
 * need while building those lists: XML calendar parsing through a lazily created DatatypeFactory,
 * Base64 decoding, and null-or-empty checks. The status key constants are built from the shared
 * "med:" prefix.
 */
package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.deployment.ConsumerApplicationRemoveInput;
import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateInput;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesRemoveInput;
import com.zallador.apigateway.api.model.deployment.RegisteredConsumerNamesUpdateInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceDeployInput;
import com.zallador.apigateway.api.model.deployment.VirtualServiceUndeployInput;
import com.zallador.apigateway.api.model.deployment.alias.AliasRemoveRequest;
import com.zallador.apigateway.api.model.deployment.alias.AliasServiceAssociationUpdateInput;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateRequest;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysDeployInput;
import com.zallador.apigateway.api.model.deployment.apikeys.ApiKeysUndeployInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This is the superclass for all MED specific deployment types that can present an InputPayload with relevant deployable artifacts.
 *
 */
public abstract class DeploymentPayload {
    
    /**
     * Logging resources shared by this class and every subclass; both trace helpers below write
     * through this logger.
     */
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources( DeploymentPayload.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);
    /**
     * Used only by decodeToBytes to turn the Base64 text into bytes before decoding.
     */
    private final static Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$
    protected static final String KEY_PREFIX = "med:"; //$NON-NLS-1$
    /**
     * KEY_PREFIX is a compile-time constant, so this evaluates to "med:statusCode" no matter where
     * it sits relative to the prefix declaration.
     */
    public static final String STATUS_CODE_KEY = getKeyPrefix() + "statusCode"; //$NON-NLS-1$
    public static final String STATUS_MSG_KEY = getKeyPrefix() + "statusMessage"; //$NON-NLS-1$
    
    /**
     * Shared by all instances and subclasses; stays null until the first call to
     * getDatatypeFactory creates it.
     */
    private static DatatypeFactory DT_FACTORY = null;

    /**
     * Each request list starts empty, so the getters can call isEmpty without a null check as long
     * as a subclass does not assign null to a field.
     */
    protected List<VirtualServiceDeployInput> serviceDeployRequests = new ArrayList<>();
    protected List<VirtualServiceUndeployInput> serviceUndeployRequests = new ArrayList<>();
    protected List<ConsumerApplicationUpdateInput> consumerUpdateRequests = new ArrayList<>();
    protected List<ConsumerApplicationRemoveInput> consumerRemoveRequests = new ArrayList<>();
    protected List<RegisteredConsumerNamesUpdateInput> registeredConsumerUpdateRequests = new ArrayList<>();
    protected List<RegisteredConsumerNamesRemoveInput> registeredConsumerRemoveRequests = new ArrayList<>();
    protected List<ApiKeysDeployInput> apiKeysDeployRequest = new ArrayList<>();
    protected List<ApiKeysUndeployInput> apiKeysUndeployRequest = new ArrayList<>();
    /**
     * The three alias lists are set to empty lists in the constructor, so like the others they are
     * non-null once construction finishes.
     */
    protected List<AliasUpdateRequest> aliasUpdateRequest;
    protected List<AliasServiceAssociationUpdateInput> aliasServiceAssocUpdateRequest;
    protected List<AliasRemoveRequest> aliasRemoveRequest;
    protected List<OAuth2ClientDeploymentInput>  oAuth2ClientDeploymentInput = new ArrayList<>();
    protected List<OAuth2ClientUndeploymentInput>  oAuth2ClientUndeploymentInput = new ArrayList<>();

    /**
     * Package-private, so only classes in this package can extend the payload.
     */
    DeploymentPayload(){
       super();
       aliasUpdateRequest = new ArrayList<>();
       aliasServiceAssocUpdateRequest = new ArrayList<>();
       aliasRemoveRequest = new ArrayList<>();
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }
    
    
    
    /**
     * Return a Collection of VirtualServiceDeployInput objects present on this payload.
     * 
     * @return Collection of VirtualServiceDeployInput objects
     */
    public Collection<VirtualServiceDeployInput> getServiceDeployRequests() {
        // Copies into a new list so callers can add or remove items without changing the payload.
        // With 3 stored requests the caller gets 3 items and a deploy trace labelled "Service(s)"
        // with count 3; with none it gets an empty list and nothing is logged.
        List<VirtualServiceDeployInput> returnList = new ArrayList<>();
        if( ! serviceDeployRequests.isEmpty()) {
            returnList.addAll(serviceDeployRequests);
            logDeployTraceMessage("Service(s)", serviceDeployRequests.size()); //$NON-NLS-1$
        }
        return returnList;
    }
    
    /**
     * Return a Collection of VirtualServiceUndeployInput objects present on this payload.
     * 
     * @return Collection of VirtualServiceUndeployInput objects
     */
    public Collection<VirtualServiceUndeployInput> getServiceUndeployRequests() {
        // Same copy-and-trace pattern as the deploy getter, but logs through the undeploy message.
        List<VirtualServiceUndeployInput> returnList = new ArrayList<>();
        if( ! serviceUndeployRequests.isEmpty()) {
            returnList.addAll(serviceUndeployRequests);
            logUndeployTraceMessage("Service(s)", serviceUndeployRequests.size()); //$NON-NLS-1$
        }
        return returnList;
    }
    
    /**
     * Return a Collection of ConsumerApplicationUpdateInput objects present on this payload.
     * 
     * @return Collection of ConsumerApplicationUpdateInput objects
     */
    public Collection<ConsumerApplicationUpdateInput> getConsumerUpdateRequests() {
        // Consumer application updates count as deploy work for the trace line.
        List<ConsumerApplicationUpdateInput> returnList = new ArrayList<>();
        if( ! consumerUpdateRequests.isEmpty()) {
            returnList.addAll(consumerUpdateRequests);         
            logDeployTraceMessage("Consumer(s)", consumerUpdateRequests.size()); //$NON-NLS-1$
        }
        return returnList;
    }
    
    /**
     * Return a Collection of ConsumerApplicationRemoveInput objects present on this payload.
     * 
     * @return Collection of ConsumerApplicationRemoveInput objects
     */
    public Collection<ConsumerApplicationRemoveInput> getConsumerRemoveRequests() {
        // Consumer application removals count as undeploy work for the trace line.
        List<ConsumerApplicationRemoveInput> returnList = new ArrayList<>();
        if( ! consumerRemoveRequests.isEmpty()) {
            returnList.addAll(consumerRemoveRequests);        
            logUndeployTraceMessage("Consumer(s)", consumerRemoveRequests.size()); //$NON-NLS-1$
        }
        return returnList;
    }    
    
    /**
     * Return a Collection of RegisteredConsumerNamesUpdateInput objects present on this payload.
     * 
     * @return Collection of RegisteredConsumerNamesUpdateInput objects
     */
    public Collection<RegisteredConsumerNamesUpdateInput> getRegisteredConsumerNamesUpdateRequests() {
        // Copy of the registered-consumer-name updates; logged on the deploy side.
        List<RegisteredConsumerNamesUpdateInput> returnList = new ArrayList<>();
        if( ! registeredConsumerUpdateRequests.isEmpty()) {
            returnList.addAll(registeredConsumerUpdateRequests);
            logDeployTraceMessage("RegisteredConsumer(s)", registeredConsumerUpdateRequests.size()); //$NON-NLS-1$
        }
        return returnList;
    }
    
    /**
     * Return a Collection of RegisteredConsumerNamesRemoveInput objects present on this payload.
     * 
     * @return Collection of RegisteredConsumerNamesRemoveInput objects
     */
    public Collection<RegisteredConsumerNamesRemoveInput> getRegisteredConsumerNamesRemoveRequests() {
        // Copy of the registered-consumer-name removals; logged on the undeploy side.
        List<RegisteredConsumerNamesRemoveInput> returnList = new ArrayList<>();
        if( ! registeredConsumerRemoveRequests.isEmpty()) {
            returnList.addAll(registeredConsumerRemoveRequests);
            logUndeployTraceMessage("RegisteredConsumer(s)", registeredConsumerRemoveRequests.size()); //$NON-NLS-1$
        }
        return returnList;
    }
    
    /**
     * Return a Collection of ApiKeysDeployInput objects present on this payload.
     * 
     * @return Collection of ApiKeysDeployInput objects
     */
    public Collection<ApiKeysDeployInput> getKeysDeployRequest() {
        // Copy of the API key deploy requests, traced as "APIKey(s)" on the deploy side.
        List<ApiKeysDeployInput> returnList = new ArrayList<>();
        if(! apiKeysDeployRequest.isEmpty()) {
            returnList.addAll(apiKeysDeployRequest);
            logDeployTraceMessage("APIKey(s)", apiKeysDeployRequest.size()); //$NON-NLS-1$
        }
        return returnList;
        
    }
    
    /**
     * Return a Collection of ApiKeysUndeployInput objects present on this payload.
     * 
     * @return Collection of ApiKeysUndeployInput objects
     */
    public Collection<ApiKeysUndeployInput> getKeysUndeployRequest() {
        // Copy of the API key undeploy requests, traced on the undeploy side.
        List<ApiKeysUndeployInput> returnList = new ArrayList<>();
        if(! apiKeysUndeployRequest.isEmpty()) {
            returnList.addAll(apiKeysUndeployRequest);
            logUndeployTraceMessage("APIKey(s)", apiKeysUndeployRequest.size()); //$NON-NLS-1$
        }
        return returnList;
    }

    /**
     * Return a Collection of OAuth2ClientDeploymentInput objects present on this payload.
     * 
     * @return Collection of OAuth2ClientDeploymentInput objects
     */
    public Collection<OAuth2ClientDeploymentInput> getOAuth2ClientsDeploymentRequest() {
        // The OAuth2 client lists are traced under the "OAuth2Token(s)" label.
        List<OAuth2ClientDeploymentInput> returnList = new ArrayList<>();
        if(! oAuth2ClientDeploymentInput.isEmpty()) {
            returnList.addAll(oAuth2ClientDeploymentInput);
            logDeployTraceMessage("OAuth2Token(s)", oAuth2ClientDeploymentInput.size()); //$NON-NLS-1$
        }
        return returnList;
        
    }
    
    /**
     * Return a Collection of OAuth2ClientUndeploymentInput objects present on this payload.
     * 
     * @return Collection of OAuth2ClientUndeploymentInput objects
     */
    public Collection<OAuth2ClientUndeploymentInput> getOAuth2ClientsUndeploymentRequest() {
        List<OAuth2ClientUndeploymentInput> returnList = new ArrayList<>();
        if(! oAuth2ClientUndeploymentInput.isEmpty()) {
            returnList.addAll(oAuth2ClientUndeploymentInput);
            logUndeployTraceMessage("OAuth2Token(s)", oAuth2ClientUndeploymentInput.size()); //$NON-NLS-1$
        }
        return returnList;
    }


    /**
     * Alias updates are logged as deploy work.
     */
    public Collection<AliasUpdateRequest> getAliasUpdateRequest() {
        List<AliasUpdateRequest> returnList = new ArrayList<>();
        if(! aliasUpdateRequest.isEmpty()) {
            returnList.addAll(aliasUpdateRequest);
            logDeployTraceMessage("Alias(s)", aliasUpdateRequest.size()); //$NON-NLS-1$
        }
        return returnList;
    }
    
    /**
     * Association updates have no undeploy counterpart here; they are always logged on the deploy
     * side.
     */
    public Collection<AliasServiceAssociationUpdateInput> getAliasServiceAssociationUpdateRequest() {
        List<AliasServiceAssociationUpdateInput> returnList = new ArrayList<>();
        if(! aliasServiceAssocUpdateRequest.isEmpty()) {
            returnList.addAll(aliasServiceAssocUpdateRequest);
            logDeployTraceMessage("AliasServiceAssociation(s)", aliasServiceAssocUpdateRequest.size()); //$NON-NLS-1$
        }
        return returnList;
    }
    
    /**
     * Alias removals are the only alias list logged on the undeploy side.
     */
    public Collection<AliasRemoveRequest> getAliasRemoveRequest() {
        List<AliasRemoveRequest> returnList = new ArrayList<>();
        if(! aliasRemoveRequest.isEmpty()) {
            returnList.addAll(aliasRemoveRequest);
            logUndeployTraceMessage("Alias(s)", aliasRemoveRequest.size()); //$NON-NLS-1$
        }             
        return returnList;                
    }
    
    /**
     * Parses an XML Schema lexical date or time string through the shared factory. A string the
     * factory cannot parse makes newXMLGregorianCalendar throw IllegalArgumentException, and a
     * factory that cannot be created makes this throw DatatypeConfigurationException. Null is
     * returned only when the factory reference is null.
     */
    public static XMLGregorianCalendar stringToCalendar( String inDateString ) throws DatatypeConfigurationException {
        XMLGregorianCalendar returnCal = null;
        DatatypeFactory df = getDatatypeFactory();
        if( df != null ) {
            returnCal = df.newXMLGregorianCalendar( inDateString );
        }
        return returnCal;
    }
    
    /**
     * Thin delegates to CollectionUtils, so subclasses can run the checks without importing it.
     */
    protected static boolean neitherNullNorEmpty( String inString ) {
        return CollectionUtils.neitherNullNorEmpty( inString );
    }
    
    protected static boolean eitherNulllrEmpty( String inString ) {
        return CollectionUtils.eitherNullOrEmpty( inString );
    }

    protected static boolean neitherNullNorEmpty( byte[] inBytes ) {
        return CollectionUtils.neitherNullNorEmpty( inBytes );
    }
    
    protected static boolean neitherNulllNorEmpty( Collection<?> inCollection ) {
        return CollectionUtils.neitherNullNorEmpty( inCollection );
    }
    
    /**
     * Uses the standard (non-URL) Base64 alphabet. A null string fails on getBytes, and text that
     * is not valid Base64 makes decode throw IllegalArgumentException. Every 4 input characters
     * yield up to 3 bytes.
     */
    protected static byte[] decodeToBytes( String inString ) {
        Base64.Decoder decoder = Base64.getDecoder();
        return decoder.decode(inString.getBytes(UTF8));
    }
    
    /**
     * Created on the first call and reused afterwards, because building a DatatypeFactory means a
     * provider lookup.
     */
    protected static DatatypeFactory getDatatypeFactory() throws DatatypeConfigurationException  {
        if( DT_FACTORY == null ) {
            DT_FACTORY = DatatypeFactory.newInstance();
        }
        return DT_FACTORY;
    }
    
    /**
     * The parameter array is built only when trace is enabled, so calls from the getters cost
     * little otherwise. The message gets the label, for example "Service(s)", and the count.
     */
    private void logDeployTraceMessage(String inMethod, int TotalRequests) {
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = {inMethod, TotalRequests};
            
            LOG_RES.logger().trace("0030.0640", params); //$NON-NLS-1$
        }        
    }
    
    /**
     * Same as the deploy variant but uses the undeploy message code, so the trace shows which side
     * the count belongs to.
     */
    private void logUndeployTraceMessage(String inMethod, int TotalRequests) {
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = {inMethod, TotalRequests};
            LOG_RES.logger().trace("0030.0641", params); //$NON-NLS-1$
        }           
    }
}
