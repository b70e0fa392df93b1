/*
 * Carries what is known about one incoming request for authentication: service and method type,
 * API name, version and resource path, the identified application and the preferred auth server
 * alias. The bearer token and API key arrive through Suppliers. Each supplier is called at most
 * once per context and its result cached, so extraction happens only when a caller first asks.
 * IdentityBuilder creates contexts and can copy an existing one, carrying over either the still
 * unused supplier or a supplier that reads the already resolved value.
 */
package com.zallador.apigateway.api.model.security.strategy;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.Token;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.rest.MethodType;

import java.util.function.Supplier;

public class IdentityContext {
    /**
     * A single placeholder application with a fixed system name and ID, created once when the
     * class loads.
     */
    public static final Application defaultApplication;
    private final String resourcePath;
    private final String apiName;
    private final String apiVersion;
    private final MethodType methodType;
    private final Application identifiedApp;
    private final ServiceType serviceType;
    private Token bearerToken;
    private String apiKey;
    private Supplier<String> apiKeySupplier;
    private Supplier<Token> bearerTokenSupplier;
    private boolean isApplicationIdentified = false;
    private String preferredAuthServerAlias = "local";

    static{
        defaultApplication = new Application();
        defaultApplication.setName("sys:defaultApplication");
        defaultApplication.setApplicationID("sys:defaultApplication");
    }

    public IdentityContext(ServiceType serviceType, MethodType methodType, String resourcePath,
                           String apiName, String apiVersion, Application identifiedApp, Supplier<Token> bearerTokenSupplier, Supplier<String> apiKeySupplier, String preferredAuthServerAlias) {
        this.methodType = methodType;
        this.resourcePath = resourcePath;
        this.apiName = apiName;
        this.apiVersion = apiVersion;
        this.identifiedApp = identifiedApp;
        this.serviceType = serviceType;
        this.bearerTokenSupplier = bearerTokenSupplier;
        this.apiKeySupplier = apiKeySupplier;
        this.preferredAuthServerAlias = preferredAuthServerAlias;
    }

    public MethodType getMethodType() {
        return methodType;
    }

    public Application getIdentifiedApplication() {
        return identifiedApp;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * Resolves lazily. The first call invokes the supplier and then drops it, so it is never
     * called again even if it returned null. Later calls return the cached token's string form, or
     * null.
     */
    public String getBearerToken() {
        if (bearerToken != null)
            return bearerToken.toString();

        if (bearerTokenSupplier != null) {
            bearerToken = bearerTokenSupplier.get();
            bearerTokenSupplier = null; //mark call complete
        }

        return bearerToken != null ? bearerToken.toString() : null;
    }

    public Class getBearerTokenClass() {
        // Called only to force resolution of the token before reading its class; the returned
        // string is discarded.
        getBearerToken();
        return bearerToken != null ? bearerToken.getTokenClass() : null;
    }

    public Object getParsedBearerToken() {
        // Forces resolution the same way, then returns the token's parsed form rather than its
        // string.
        getBearerToken();
        return bearerToken != null ? bearerToken.getToken() : null;
    }

    public boolean isApplicationIdentified() {
        return isApplicationIdentified;
    }

    /**
     * Uses the same one-shot pattern as the bearer token: a null from the supplier is cached as
     * absence and the supplier is not called again.
     */
    public String getApiKey() {
        if (apiKey != null)
            return apiKey;

        if (apiKeySupplier != null) {
            apiKey = apiKeySupplier.get();
            apiKeySupplier = null; //mark call complete
        }

        return apiKey;
    }

    public String getPreferredAuthServerAlias() {
        return preferredAuthServerAlias;
    }

    public void setApplicationIdentified(boolean applicationIdentified) {
        isApplicationIdentified = applicationIdentified;
    }

    /**
     * Builder Object to help build Identity Context Object
     */
    public static class IdentityBuilder {
        private MethodType methodType;
        private Application identifiedApp;
        private String resourcePath;
        private String apiName;
        private String apiVersion;
        private ServiceType serviceType;
        private Supplier<Token> bearerTokenSupplier;
        private boolean isApplicationIdentified;
        private Supplier<String> apiKeySupplier;
        private String preferredAuthServerAlias;

        public IdentityBuilder() {
        }

        /**
         * Copies a context so it can be rebuilt with changes; doc must not be null. An unused
         * supplier is shared with the copy, so each of the two contexts may call it once.
         */
        public IdentityBuilder(IdentityContext doc) {
            this.methodType = doc.methodType;
            this.identifiedApp = doc.identifiedApp;
            this.resourcePath = doc.resourcePath;
            this.apiName = doc.apiName;
            this.apiVersion = doc.apiVersion;
            this.serviceType = doc.serviceType;
            this.bearerTokenSupplier = doc.bearerTokenSupplier;
            if(this.bearerTokenSupplier == null) {
                // Reads doc.bearerToken only when the new context first asks, not now. If doc has
                // not resolved a token, this yields null.
                this.bearerTokenSupplier = () -> doc.bearerToken;
            }
            this.isApplicationIdentified = doc.isApplicationIdentified;
            this.apiKeySupplier = doc.apiKeySupplier;

            if(this.apiKeySupplier == null) {
                this.apiKeySupplier = () -> doc.apiKey;
            }
            this.preferredAuthServerAlias = doc.preferredAuthServerAlias;
        }

        public IdentityBuilder withMethodType(MethodType methodType) {
            this.methodType = methodType;
            return this;
        }

        public IdentityBuilder withIdentifiedApplication(Application application) {
            this.identifiedApp = application;
            return this;
        }

        public IdentityBuilder withIsApplicationIdentified(boolean isApplicationIdentified) {
            this.isApplicationIdentified = isApplicationIdentified;
            return this;
        }

        public IdentityBuilder withServiceType(ServiceType serviceType) {
            this.serviceType = serviceType;
            return this;
        }


        public IdentityBuilder withApiName(String apiName) {
            this.apiName = apiName;
            return this;
        }

        public IdentityBuilder withApiVersion(String apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        public IdentityBuilder withResourcePath(String resourcePath) {
            // For example, /orders/1 becomes orders/1 and //x becomes /x, since only one slash is
            // removed, while null passes through unchanged.
            if (resourcePath != null && resourcePath.startsWith("/")) { //ensures that the resource path doesnot begin with /
                this.resourcePath = resourcePath.substring(1);
            }
            else {
                this.resourcePath = resourcePath;
            }
            return this;
        }

        /**
         * Replaces any supplier carried over by the copy constructor; passing null leaves the
         * built context without a bearer token.
         */
        public IdentityBuilder withBearerToken(Supplier<Token> tokenSupplier) {
            this.bearerTokenSupplier = tokenSupplier;
            return this;
        }

        public IdentityBuilder withApiKey(Supplier<String> apiKeySupplier) {
            this.apiKeySupplier = apiKeySupplier;
            return this;
        }

        public IdentityBuilder withPreferredAuthServerAlias(String authServerAlias) {
            this.preferredAuthServerAlias = authServerAlias;
            return this;
        }

        public IdentityContext build() {
            IdentityContext context = new IdentityContext(
                    serviceType,
                    methodType,
                    resourcePath,
                    apiName,
                    apiVersion,
                    identifiedApp,
                    bearerTokenSupplier,
                    apiKeySupplier,
                    preferredAuthServerAlias
            );
            // The constructor has no parameter for the identified flag, so the flag is applied
            // through the setter after construction.
            context.setApplicationIdentified(isApplicationIdentified);
            return context;
        }
    }
}
