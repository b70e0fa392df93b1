/*
 * Holds the settings the gateway uses to talk to a service registry: the endpoint, Basic auth
 * credentials, key and trust store aliases, custom headers, timeouts, and the path and HTTP method
 * for discovery, registration and de-registration. The nested Builder assembles instances, and two
 * static factories use it to build ready-made Consul and Eureka templates. The password moves
 * between this model and a secrets store under one handle, a fixed prefix plus the alias id,
 * shared by saveSecrets, retrieveSecrets and computeHandles. The three communication getters fill
 * in a missing HTTP method from the registry type when read, changing the stored object. Null
 * fields are left out of JSON output.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.MethodType;

import io.swagger.annotations.ApiModelProperty;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.util.Base64;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceRegistryModel extends Alias implements ConfigMapper {


    private static final long serialVersionUID = -5037335977276210498L;

    @ApiModelProperty(name = "endpointURI", value = "Endpoint that is used to communicate with the service registry")
    private String endpointURI;

    /**
     * Neither default template sets this, so both templates carry 0.
     */
    @ApiModelProperty(name = "heartBeatInterval", value = "APIGateway will ping the service registry on the configured interval for every API")
    private int heartBeatInterval;

    @ApiModelProperty(name = "username", value = "Username that is used in the Basic authentication when communicating with the service registry")
    private String username;

    /**
     * Holds Base64 text while in memory. After saveSecrets it holds a fixed mask instead, and
     * retrieveSecrets puts the encoded value back.
     */
    @ApiModelProperty(name = "password", value = "Base64 encoded password that is used in the Basic authentication when communicating with the service registry")
    private String password;

    @ApiModelProperty(name = "keystoreAlias", value = "A keystore is a repository of private key. This keystore contains the private key used for the SSL communication with the Service Registry. For information on how to configure the keystore aliases, refer API Gateway Administration swagger")
    private String keystoreAlias;

    @ApiModelProperty(name = "keyAlias", value = "The key alias is the private key that is used for signing when using SSL communication with the Service Registry.")
    private String  keyAlias;

    @ApiModelProperty(name = "trustStoreAlias", value = "A truststore is a repository of public keys. This truststore contains the public key of the Service Registry used for the SSL communication with the Service Registry. For information on how to configure the truststore aliases, refer API Gateway Administration swagger")
    private String trustStoreAlias;

    /**
     * Starts as an empty map so the constructor can putAll into it. The setter below replaces the
     * reference instead of copying.
     */
    @ApiModelProperty(name = "customHeaders", value = "Custom headers that needs be sent while communicating with the service registry")
    private Map<String, String> customHeaders = new HashMap<String, String>();

    @ApiModelProperty(name = "discoveryInfo", value = "Contains information like resource path and HTTP method to use while discovering a service in service registry")
    private ServiceRegistryCommunication discoveryInfo;

    @ApiModelProperty(name = "registrationInfo", value = "Contains information like resource path and HTTP method to use while registering a service in service registry")
    private ServiceRegistryCommunication registrationInfo;

    @ApiModelProperty(name = "deRegistrationInfo", value = "Contains information like resource path and HTTP method to use while de-registering a service from service registry")
    private ServiceRegistryCommunication deRegistrationInfo;

    @ApiModelProperty(name = "serviceRegistryType", value = "It contains the information about the type of service registry")
    private ServiceRegistryType serviceRegistryType;

    /**
     * This field and readTimeout are package-private, unlike the other fields, so code in this
     * package can reach them without accessors.
     */
    @ApiModelProperty(name = "ConnectionTimeout", value = "The time interval (in seconds) after which a connection attempt times out while communicating with service registry")
    int connectionTimeout;

    @ApiModelProperty(name = "readTimeout", value = "The time interval (in seconds) after which a socket read attempt times out while communicating with service registry")
    int readTimeout;

    /**
     * Leaves every field null or zero except the empty header map.
     */
    public ServiceRegistryModel() {}

    /**
     * Sets id, name and description through inherited setters and the rest directly. The
     * customHeaders argument must be non-null, because its entries are copied into this instance's
     * own map rather than shared.
     */
    public ServiceRegistryModel(String id, String name, ServiceRegistryType serviceRegistryType, String description, String endpointURI,
            int heartBeatInterval, String username, String password, String keystoreAlias, String keyAlias,
            String trustStoreAlias, Map<String, String> customHeaders,ServiceRegistryCommunication registrationInfo, ServiceRegistryCommunication discoveryInfo, ServiceRegistryCommunication deRegistrationInfo,
            int connectionTimeout, int readTimeout) {
        super();
        this.setId(id);
        this.setName(name);
        this.serviceRegistryType = serviceRegistryType;
        this.setDescription(description);
        this.endpointURI = endpointURI;
        this.heartBeatInterval = heartBeatInterval;
        this.username = username;
        this.password = password;
        this.keystoreAlias = keystoreAlias;
        this.keyAlias = keyAlias;
        this.trustStoreAlias = trustStoreAlias;
        this.customHeaders.putAll(customHeaders);
        this.registrationInfo = registrationInfo;
        this.discoveryInfo = discoveryInfo;
        this.deRegistrationInfo = deRegistrationInfo;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;

    }

    /**
     * A null writer leaves the model unchanged. Otherwise a Base64 password is decoded as UTF-8,
     * the plain text is stored under the registry handle, and the field is masked so the model no
     * longer carries the secret.
     */
    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
        if (secretsStoreWriter == null) {
            return;
        }

        // A null password, or one that fails Axiom's Base64 check, is neither stored nor masked.
        if ((this.getPassword() != null) && Base64.isValidBase64Encoding(this.getPassword())) {
            String pwdHandle = "SVC_REGISTRY_BASIC_AUTH_SECRET" + this.getId();
            String decodedClientSecret = new String(java.util.Base64.getDecoder().decode(this.getPassword()), "UTF-8");
            secretsStoreWriter.storeSecret(decodedClientSecret, pwdHandle);
            this.setPassword("********************************");
        }

    }

    /**
     * Adds the handle whether or not a password was ever saved. For example, id "EurekaDefault"
     * gives "SVC_REGISTRY_BASIC_AUTH_SECRETEurekaDefault". The prefix must match the one in
     * saveSecrets and retrieveSecrets, or lookups miss.
     */
    @Override
    public void computeHandles(List<String> passmanHandles) {
        passmanHandles.add("SVC_REGISTRY_BASIC_AUTH_SECRET" + this.getId());
    }

    /**
     * Reverses saveSecrets: it reads the plain secret by handle and re-encodes it to the Base64
     * form the field holds in memory. A null reader leaves the model unchanged.
     */
    @Override
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
        if (secretsStoreReader == null) {
            return;
        }

        // With no username, Basic auth is unused, so the password is cleared to an empty string
        // without touching the store.
        if ( null == this.getUsername() || this.getUsername().equals("") ) {
            this.setPassword("");
        } else {
            String password = secretsStoreReader.readSecret("SVC_REGISTRY_BASIC_AUTH_SECRET" + this.getId());
            if (password != null) {
                try {
                    // For example, a stored secret "abc" becomes "YWJj", which is what saveSecrets
                    // would decode back to "abc".
                    String encodeString = java.util.Base64.getEncoder().encodeToString(password.getBytes("UTF-8"));
                    this.setPassword(encodeString);
                } catch (UnsupportedEncodingException e) {
                    this.setPassword("********************************");
                }
            }
            else {
                // When no secret is stored under the handle, the field shows the mask rather than
                // a value.
                this.setPassword("********************************");
            }

        }
    }

    /**
     * Builds the Consul template with catalog and agent paths relative to the endpoint, 30-second
     * timeouts, and no credentials.
     */
    public static ServiceRegistryModel getServiceConsulDefault(){

        Builder builder = new ServiceRegistryModel.Builder();
        builder.withId("ServiceConsulDefault");
        builder.withName("ServiceConsulDefault");
        builder.withServiceRegistryType(ServiceRegistryType.SERVICE_CONSUL);
        builder.withDescription("Service Consul is a tool for discovering and configuring services in IT infrastructure.");
        Map<String,String> customHeaders = new HashMap<String,String>();
        // Puts the token header key in the map with an empty value.
        customHeaders.put("X-Consul-Token", "");
        builder.withCustomHeaders(customHeaders);
        builder.withEnpointURI("http://localhost:8500/v1");
        ServiceRegistryCommunication discoveryInfo = new ServiceRegistryCommunication();
        // The {serviceName} segment is a template token in the path, not a literal.
        discoveryInfo.setPath("/catalog/service/{serviceName}");
        discoveryInfo.setHttpMethod(MethodType.GET);
        builder.withDiscoveryInfo(discoveryInfo);
        ServiceRegistryCommunication  registrationInfo = new ServiceRegistryCommunication();
        registrationInfo.setPath("/agent/service/register");
        registrationInfo.setHttpMethod(MethodType.PUT);
        builder.withRegistrationInfo(registrationInfo);
        ServiceRegistryCommunication deRegistrationInfo = new ServiceRegistryCommunication();
        deRegistrationInfo.setPath("/agent/service/deregister/{serviceId}");
        deRegistrationInfo.setHttpMethod(MethodType.PUT);
        builder.withDeRegistrationInfo(deRegistrationInfo);

        builder.withConnectionTimeout(30);
        builder.withReadtimeout(30);

        return builder.build();

    }

    /**
     * Builds the Eureka template. It adds no custom headers, so its header map stays empty.
     */
    public static ServiceRegistryModel getEurekaDefault(){

        Builder builder = new ServiceRegistryModel.Builder();
        builder.withId("EurekaDefault");
        builder.withName("EurekaDefault");
        builder.withServiceRegistryType(ServiceRegistryType.EUREKA);
        builder.withDescription("Eureka is a REST based service that is primarily used in the AWS cloud for locating services for the purpose of load balancing and failover of middle-tier servers");
        builder.withEnpointURI("http://localhost:8761");

        ServiceRegistryCommunication discoveryInfo = new ServiceRegistryCommunication();
        discoveryInfo.setPath("/eureka/apps/{app}");
        discoveryInfo.setHttpMethod(MethodType.GET);
        builder.withDiscoveryInfo(discoveryInfo);

        ServiceRegistryCommunication registrationInfo = new ServiceRegistryCommunication();
        registrationInfo.setPath("/eureka/apps/{app}");
        registrationInfo.setHttpMethod(MethodType.POST);
        builder.withRegistrationInfo(registrationInfo);

        ServiceRegistryCommunication deregistrationInfo = new ServiceRegistryCommunication();
        // De-registration addresses a single instance through both the {app} and {instanceId}
        // tokens.
        deregistrationInfo.setPath("/eureka/apps/{app}/{instanceId}");
        deregistrationInfo.setHttpMethod(MethodType.DELETE);
        builder.withDeRegistrationInfo(deregistrationInfo);

        builder.withConnectionTimeout(30);
        builder.withReadtimeout(30);

        return builder.build();

    }

    /**
     * Collects the same values as the model. Anything not set stays null or 0. Each build creates
     * a new model with its own copy of the header entries, but it passes the same communication
     * objects by reference, so models built from one builder share them.
     */
    public static class Builder {
        private String id;

        private String name;

        private ServiceRegistryType serviceRegistryType;

        private String description;

        private String endpointURI;

        private int heartBeatInterval;

        private String username;

        private String password;

        private String keystoreAlias;

        private String  keyAlias;

        private String trustStoreAlias;

        private Map<String, String> customHeaders = new HashMap<String, String>();

        private ServiceRegistryCommunication registrationInfo;

        private ServiceRegistryCommunication discoveryInfo;

        private ServiceRegistryCommunication deRegisterationInfo;

        private int connectionTimeout;

        private int readTimeout;

        public Builder withId(String id){
            this.id = id;
            return this;
        }
        public Builder withName(String name){
            this.name = name;
            return this;
        }

        public Builder withDescription(String description){

            this.description = description;
            return this;
        }

        public Builder withEnpointURI(String endpointURI){
            this.endpointURI = endpointURI;
            return this;
        }

        public Builder withHeartBeatInterval(int heartBeatInterval){
            this.heartBeatInterval = heartBeatInterval;
            return this;
        }

        public Builder withUsername(String username){
            this.username = username;
            return this;
        }

        public Builder withPassword(String password){
            this.password = password;
            return this;
        }

        public Builder withKeystoreAlias(String keystoreAlias){
            this.keystoreAlias = keystoreAlias;
            return this;
        }

        public Builder withKeyAlias(String keyAlias){
            this.keyAlias = keyAlias;
            return this;
        }

        public  Builder withTrustStoreAlias(String trustStoreAlias){
            this.trustStoreAlias = trustStoreAlias;
            return this;
        }

        /**
         * Merges into the builder's map instead of replacing it. Repeated calls accumulate keys,
         * and a later value overwrites an earlier one for the same key.
         */
        public Builder withCustomHeaders(Map<String, String> customHeaders){
            this.customHeaders.putAll(customHeaders);
            return this;
        }

        public Builder withRegistrationInfo(ServiceRegistryCommunication registrationInfo){
            this.registrationInfo = registrationInfo;
            return this;
        }

        public Builder withDiscoveryInfo(ServiceRegistryCommunication discoveryInfo){
            this.discoveryInfo = discoveryInfo;
            return this;
        }

        public Builder withServiceRegistryType(ServiceRegistryType serviceRegistryType){
            this.serviceRegistryType = serviceRegistryType;
            return this;
        }

        public Builder withDeRegistrationInfo(ServiceRegistryCommunication deRegisterationInfo) {
            this.deRegisterationInfo = deRegisterationInfo;
            return this;

        }

        public Builder withConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder withReadtimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Goes through the full constructor, so the builder's header map must be non-null, which
         * it always is here.
         */
        public ServiceRegistryModel build(){

            return new ServiceRegistryModel(id, name, serviceRegistryType, description,  endpointURI,
                    heartBeatInterval, username, password, keystoreAlias, keyAlias,
                    trustStoreAlias, customHeaders,registrationInfo, discoveryInfo, deRegisterationInfo,
                    connectionTimeout, readTimeout);
        }
    }


    /**
     * Kept out of JSON. It returns the enum constant's name, the same constant getType returns.
     */
    @Override
    @JsonIgnore
    public String getConfigId() {
        return AliasType.serviceRegistryAlias.name();
    }

    @Override
    public void serializeProperties(AliasSerializer serializer) throws Exception {

    }

    @Override
    public void deserializeProperties(AliasDeserializer serializer) throws Exception {

    }

    public String getEndpointURI() {
        return endpointURI;
    }

    public void setEndpointURI(String endpointURI) {
        this.endpointURI = endpointURI;
    }

    public int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(int heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }

    /**
     * Returns the live map, so callers' changes affect this model.
     */
    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    /**
     * Stores the caller's map itself, so later changes to it show through here, unlike the copy
     * the constructor makes.
     */
    public void setCustomHeaders(Map<String, String> customHeaders) {
        this.customHeaders = customHeaders;
    }

    public void setDiscoveryInfo(ServiceRegistryCommunication discoveryInfo) {
        this.discoveryInfo = discoveryInfo;
    }

    /**
     * If the stored object has no HTTP method, GET is written into it for every registry type, and
     * later reads see that value. When the method is missing, serviceRegistryType must be set,
     * because switching on a null enum throws NullPointerException.
     */
    public ServiceRegistryCommunication getDiscoveryInfo() {
        if(discoveryInfo == null){
            return null;
        }
        if(discoveryInfo.getHttpMethod() == null) {
            switch(this.serviceRegistryType){
                case SERVICE_CONSUL:
                    discoveryInfo.setHttpMethod(MethodType.GET);
                    break;
                case EUREKA:
                    discoveryInfo.setHttpMethod(MethodType.GET);
                    break;
                default:
                    discoveryInfo.setHttpMethod(MethodType.GET);
                    break;
            }
        }
        return discoveryInfo;
    }

    /**
     * A missing method is filled in and stored on the object: PUT for Consul, POST for Eureka and
     * any other type. This matches the templates. For example, a Eureka model whose registration
     * method is unset returns POST from now on.
     */
    public ServiceRegistryCommunication getRegistrationInfo() {
        if(registrationInfo == null){
            return null;
        }
        if(registrationInfo.getHttpMethod() == null) {
            switch(this.serviceRegistryType){
                case SERVICE_CONSUL:
                    registrationInfo.setHttpMethod(MethodType.PUT);
                    break;
                case EUREKA:
                    registrationInfo.setHttpMethod(MethodType.POST);
                    break;
                default:
                    registrationInfo.setHttpMethod(MethodType.POST);
                    break;
            }
        }
        return registrationInfo;
    }

    public void setRegistrationInfo(ServiceRegistryCommunication registrationInfo) {
        this.registrationInfo = registrationInfo;
    }

    public ServiceRegistryType getServiceRegistryType() {
        return serviceRegistryType;
    }

    public void setServiceRegistryType(ServiceRegistryType serviceRegistryType) {
        this.serviceRegistryType = serviceRegistryType;
    }

    /**
     * Same constant as getConfigId, returned as the enum itself.
     */
    @Override
    public AliasType getType() {
        return AliasType.serviceRegistryAlias;
    }


    /**
     * A missing method is filled in and stored: PUT for Consul, DELETE for Eureka and any other
     * type. This has the same null-type precondition as getDiscoveryInfo.
     */
    public ServiceRegistryCommunication getDeRegistrationInfo() {
        if(deRegistrationInfo == null){
            return null;
        }
        if(deRegistrationInfo.getHttpMethod() == null) {
            switch(this.serviceRegistryType){
                case SERVICE_CONSUL:
                    deRegistrationInfo.setHttpMethod(MethodType.PUT);
                    break;
                case EUREKA:
                    deRegistrationInfo.setHttpMethod(MethodType.DELETE);
                    break;
                default:
                    deRegistrationInfo.setHttpMethod(MethodType.DELETE);
                    break;
            }
        }

        return deRegistrationInfo;
    }

    public void setDeRegistrationInfo(ServiceRegistryCommunication deRegistrationInfo) {
        this.deRegistrationInfo = deRegistrationInfo;
    }


    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
