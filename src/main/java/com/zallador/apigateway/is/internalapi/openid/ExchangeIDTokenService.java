package com.zallador.apigateway.is.internalapi.openid;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.SupplierType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.openid.NormalClaim;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.is.internalapi.jwt.GetJWTService;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.runtime.provider.service.internal.InternalService;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.appfinders.JWTBasedAppFinder;
import com.zallador.pg.security.strategy.AuthStrategyFactory;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.IAMUtility;
import com.zallador.pg.utils.PGUuidStringGenerator;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModelProperty;

import java.security.PrivateKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@Api
public class ExchangeIDTokenService
        extends InternalService<ExchangeIDTokenService.ServiceInput, ExchangeIDTokenService.ServiceOutput> {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ExchangeIDTokenService.class,
            ILoggerProvider.LoggingFacility.GATEWAY_IS);
    private static final HashSet<AuthStrategy.Type> idTokenTypes = new HashSet<>();

    static {
        idTokenTypes.add(AuthStrategy.Type.JWT_HSA);
        idTokenTypes.add(AuthStrategy.Type.JWT_RSA);
    }

    /**
     * Main business logic for the service.<br>
     * Verify : 1. ID Token belongs to a registered app, 2. Check the scopes being requested are authorized for this app and get the
     * corresponding auth server scopes and finally return an access token with the scopes
     *
     * @param input           must have ID Token AND Zero or more gwscopes
     * @param identityContext current user identityContext
     * @param localJWT        local auth server
     * @param privateKeySupplier a supplier that supplies the private key
     * @param authenticator authenticator for authenticating id token
     * @param scopeSupplier supplier to supply the fetched gateway scopes
     * @param supplierContext the supplier context
     * @return ServiceOutput with the generated access token, or null if any of input, identityContext or localJWT is null
     */
    public ServiceOutput executeService(ServiceInput input, IdentityContext identityContext, AuthServerAlias localJWT,
            Supplier<PrivateKey> privateKeySupplier, BiFunction<JWT, IdentityContext, AuthStrategyResponse> authenticator,
            Supplier<Collection<GatewayScope>> scopeSupplier, SupplierContext supplierContext) {
        if (input == null || identityContext == null || localJWT == null) {
            LOG_RES.logger().traceString("ExchangeIDTokenService is given null input");
            return null;
        }
        LOG_RES.logger().traceString(
                "Generating exchange access token for application: " + identityContext.getIdentifiedApplication().getApplicationID());
        // check if idToken is a JWT
        JWT jwt = IAMUtility.getJWT(input.getIdToken());
        if (jwt == null) {
            // not JWT or not in normal serialized form
            String localizedMessage = LOG_RES.getLocalizedMessage("0150.0403");
            throw new BadRequestException(localizedMessage);
        }

        // validate the id token is not expired
        Date now = new Date();
        JWTClaimsSet claimsSet = null;
        try {
            claimsSet = jwt.getJWTClaimsSet();
        }
        catch (ParseException e) {
            String localizedMessage = LOG_RES.getLocalizedMessage("0150.0404");
            throw new BadRequestException(localizedMessage);
        }

        if (claimsSet.getExpirationTime() == null || claimsSet.getExpirationTime().before(now)) {
            String localizedMessage = LOG_RES.getLocalizedMessage("0150.0404");
            throw new BadRequestException(localizedMessage);
        }

        AuthStrategyResponse response = authenticator.apply(jwt, identityContext);
        if (response == null || !response.isAuthenticated()) {
            String localizedMessage = LOG_RES.getLocalizedMessage("0150.0406");
            throw new BadRequestException(localizedMessage);
        }

        Collection<String> scopes;
        if (identityContext.getIdentifiedApplication() == IdentityContext.defaultApplication) {
            // iterate over different api's through audience;
            scopes = getAuthScopesFromAudience(input.gatewayScopes, scopeSupplier, identityContext, supplierContext, response);
        }
        else {
            scopes = getAuthScopes(input.gatewayScopes, scopeSupplier, identityContext, supplierContext);
        }

        if (scopes.isEmpty()) {
            String localizedMessage = LOG_RES.getLocalizedMessage("0150.0407");
            throw new BadRequestException(localizedMessage);
        }

        // create a claimset
        ClaimsSet output = new ClaimsSet();
        // add required data
        output.withClaim("azp", identityContext.getIdentifiedApplication().getApplicationID());

        output.withClaim(new NormalClaim("scp", scopes)); // scopes needs to be given as a simple list of strings
        output.withClaim("exp", (now.getTime() + getExpiry(input.getExpiry()) * 1000) / 1000);
        output.withClaim("uid", claimsSet.getSubject());
        // unique token id
        output.withClaim("jti", PGUuidStringGenerator.generate());
        output.withClaim("sub", claimsSet.getAudience().get(0));
        final String scopeAuthServerName = getScopeAuthServerName(input.gatewayScopes);

        if (scopeAuthServerName != null) {
            // name of the auth server associated with the requested gateway scopes
            output.withClaim("scopeAuthServerName", scopeAuthServerName);
        }

        String[] aud = getAudienceClaim(input.gatewayScopes, scopeSupplier);
        if (aud.length != 0) {
            output.withArrayClaim("aud", aud);
        }

        return new ServiceOutput(GetJWTService.generateJWT(output, localJWT, privateKeySupplier), getExpiry(input.getExpiry()),
                String.join(" ", scopes));
    }

    /**
     * Gets the external auth server name associated to the scopes requested. So if the token provided has this claim, a consuming API can lookup
     * the auth server and get the token verified.
     *
     * @param gatewayScopes List of gateway scopes
     * @return auth server name if any
     */
    private String getScopeAuthServerName(final List<String> gatewayScopes) {
        if (CollectionUtils.eitherNullOrEmpty(gatewayScopes)) {
            return null;
        }

        // the auth server name is the part of the first gateway scope before ':'
        String scopeAuthServerName = gatewayScopes.get(0).split(":")[0];

        // then fetch the auth server by the name
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        AuthServerAlias scopeAuthServer = (AuthServerAlias) aliasManager.getAlias(scopeAuthServerName);

        return (scopeAuthServer != null) ? scopeAuthServerName : null;
    }

    /**
     * Business logic for the API call
     */
    @Override
    @Path(value = "/security/exchangeIDToken", operations = @ApiOperation(httpMethod = "POST", nickname = "exchangeIDToken",
            value = "Generate an accessToken from the supplied ID Token", consumes = "application/json", produces = "application/json",
            params = @Parameter(value = "This parameter describes the request payload of an application that is to be created in API Gateway.",
                    name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.is.internalapi.openid.ExchangeIDTokenService$ServiceInput",
                    addExamples = true),
            responses = { @ApiResponse(code = 200,
                    message = "This status code indicates that the access token has been successfully generated.",
                    response = ExchangeIDTokenService.ServiceOutput.class),
                    @ApiResponse(code = 400,
                            message = "This status code indicates that access token cannot be generated due to the reason specified in the response"),
                    @ApiResponse(code = 401,
                            message = "This status code indicates that either user didn't provide right credentials or user doesn't "
                                    + "have required privileges to access this API.") }))
    public ServiceOutput executeService(ServiceInput input, IdentityContext identityContext, SupplierContext supplierContext) {
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        AuthServerAlias localJWT = (AuthServerAlias) aliasManager.getAlias("local");
        return executeService(input, identityContext, localJWT, GetJWTService.getISPrivateKeySupplier(localJWT),
                getIDTokenAuthenticator(), getGatewayScopeSupplier(), supplierContext);
    }

    /**
     * Creates and provides the id token authenticator
     *
     * @return id token authenticator
     */
    private BiFunction<JWT, IdentityContext, AuthStrategyResponse> getIDTokenAuthenticator() {
        return (jwt, context) -> {
            AuthStrategy<JWT, ?> strategy = AuthStrategyFactory.createStrategy(context, ConfigProvider.getInstance().getSupplierContext(), jwt,
                    JWT.class, s -> idTokenTypes.contains(s.getType()), new JWTBasedAppFinder.JWTOAuth2ToJWTConvertor());
            if (strategy == null) {
                return null;
            }
            return strategy.authenticate(jwt, context);
        };
    }

    /**
     * Creates the scope supplier to supply all the available gateway scopes
     *
     * @return supplier for gateway scope
     */
    private Supplier<Collection<GatewayScope>> getGatewayScopeSupplier() {
        return () -> {
            GatewayScopeManager scopeManager = (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
            Collection<GatewayScope> scopes = scopeManager.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
            return scopes;
        };
    }

    /**
     * Get the expiry value or give default.<br>
     * This method does not impose cap on expiry
     *
     * @param expiry in seconds
     * @return the expiry in seconds or default value
     */
    private long getExpiry(long expiry) {
        if (expiry > 0) {
            return expiry;
        }
        return 3600;
    }

    /**
     * Get all the authorization server scopes from user defined scopes
     *
     * @param gatewayScopes     list of user defined scopes; those of APIs not registered with the application are removed from it
     * @param scopeSupplier     supplier to provide the gateway scopes
     * @param identityContext   the identity context of the identified application
     * @param supplierContext   the supplier context
     * @return list of authorization server scopes
     */
    private Collection<String> getAuthScopes(List<String> gatewayScopes, Supplier<Collection<GatewayScope>> scopeSupplier,
            IdentityContext identityContext, SupplierContext supplierContext) {
        Collection<GatewayScope> scopes = scopeSupplier.get();
        Collection<String> registeredAPIScopes = GetGatewayScopesService.getRegisteredAPIScopes(identityContext, supplierContext, null).stream()
                .map(s -> s.getScopeName()).collect(Collectors.toSet());
        gatewayScopes.retainAll(registeredAPIScopes);
        Set<String> authScopes = scopes.stream().filter(
                userDefinedScope -> gatewayScopes.contains(userDefinedScope.getScopeName()))
                .flatMap(userDefinedScope -> userDefinedScope.getRequiredAuthScopes().stream().map(authServerScope -> authServerScope.getScopeName()))
                .collect(Collectors.toSet());

        return authScopes;
    }

    // if an API needs to call exchangeIDToken withut Application, then scopes cannot be taken for specific api.
    // Requested scopes of no API of the token's audience are removed from gatewayScopes.
    private Collection<String> getAuthScopesFromAudience(List<String> gatewayScopes, Supplier<Collection<GatewayScope>> scopeSupplier,
            IdentityContext identityContext, SupplierContext supplierContext, AuthStrategyResponse response) {
        if (StringUtils.isBlank(response.getAudience())) {
            return Collections.emptyList();
        }

        Collection<GatewayScope> scopes = scopeSupplier.get();
        Function<String, Collection> gs = supplierContext.getSupplier((SupplierType) (Object) ReverseIndexType.audience, Collection.class);

        Collection ids = gs.apply(response.getAudience());

        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        gatewayScopes.removeIf(name -> scopes.stream().noneMatch(s -> name.equals(s.getScopeName()) && ids.contains(s.getEntityId())));

        Set<String> authScopes = scopes.stream().filter(
                userDefinedScope -> gatewayScopes.contains(userDefinedScope.getScopeName()) && ids.contains(userDefinedScope.getEntityId())).flatMap(
                userDefinedScope -> userDefinedScope.getRequiredAuthScopes().stream().map(authServerScope -> authServerScope.getScopeName())).collect(
                Collectors.toSet());

        return authScopes;
    }

    private String[] getAudienceClaim(List<String> gatewayScopes, Supplier<Collection<GatewayScope>> scopeSupplier) {
        Collection<GatewayScope> scopes = scopeSupplier.get();
        return scopes.stream().filter(userDefinedScope -> gatewayScopes.contains(userDefinedScope.getScopeName())).map(
                userDefinedScope -> userDefinedScope.getAudience()).filter(Objects::nonNull).filter(s -> !StringUtils.isBlank(s)).collect(
                Collectors.toList()).toArray(new String[0]);
    }

    @Override
    public Class<ServiceInput> getInputClass() {
        return ServiceInput.class;
    }

    public String getDescription() {
        return "ExchangeIDToken Service";
    }

    @Override
    public String getApiId() {
        return "exchangeIDToken";
    }

    @Override
    public String getApiName() {
        return "exchangeIDToken";
    }

    @JsonDeserialize(builder = ServiceInput.Builder.class)
    public static class ServiceInput implements InternalServiceRequest {
        @ApiModelProperty(name = "gatewayScopes", value = "array of gateway scopes")
        private final List<String> gatewayScopes = new ArrayList<>();
        @ApiModelProperty(name = "idToken", value = "id token")
        private final String idToken;
        @ApiModelProperty(name = "expiry", value = "preferred expiry of the access token")
        private final long expiry;

        public ServiceInput(List<String> gatewayScopes, String idToken, long expiry) {
            if (gatewayScopes != null) {
                this.gatewayScopes.addAll(gatewayScopes);
            }
            this.idToken = idToken;
            this.expiry = expiry;
        }

        public List<String> getGatewayScopes() {
            return this.gatewayScopes;
        }

        public String getIdToken() {
            return this.idToken;
        }

        public long getExpiry() {
            return this.expiry;
        }

        @JsonPOJOBuilder
        public static class Builder {
            private List<String> gatewayScopes = new ArrayList<>();
            private String idToken;
            private long expiry;

            public Builder withGatewayScopes(Collection<String> gatewayScopes) {
                if (gatewayScopes != null) {
                    this.gatewayScopes.addAll(gatewayScopes);
                }
                return this;
            }

            public Builder withIdToken(String idToken) {
                this.idToken = idToken;
                return this;
            }

            public Builder withExpiry(long expiry) {
                this.expiry = expiry;
                return this;
            }

            public ServiceInput build() {
                return new ServiceInput(gatewayScopes, idToken, expiry);
            }
        }
    }

    public static class ServiceOutput implements InternalServiceResponse {
        @ApiModelProperty(name = "accessToken", value = "generated access token")
        private final SignedJWT accessToken;
        @ApiModelProperty(name = "expiresIn", value = "token expiry")
        private final long expiresIn;
        @ApiModelProperty(name = "scopes", value = "scopes for which the access token is issued")
        private final String scopes;

        public ServiceOutput(SignedJWT accessToken, long expiresIn, String scopes) {

            this.accessToken = accessToken;
            this.expiresIn = expiresIn;
            this.scopes = scopes;
        }

        public String getAccessToken() {
            return this.accessToken.serialize();
        }

        public long getExpiresIn() {
            return this.expiresIn;
        }

        public String getScopes() {
            return this.scopes;
        }

        public String getTokenType() {
            return "Bearer";
        }
    }
}
