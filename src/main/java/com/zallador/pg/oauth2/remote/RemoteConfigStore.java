/*
 * Forwards each client registration, token and scope operation of the OAuth2 config store to a
 * remote server named by an alias, running one RemoteISCall per operation. Each method passes its
 * input as a lambda that builds the IData only when the call runs. Methods that return data also
 * pass an IDataOutputWriter that turns the response into a domain object, while one-way calls
 * discard the response. A failed remote call yields null rather than an exception, because
 * RemoteISCall records and logs the error itself. validate checks the alias connection by invoking
 * the local alias test service directly, without RemoteISCall.
 */
package com.zallador.pg.oauth2.remote;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.pg.consumers.oauth2.VerificationResult;
import com.zallador.pg.oauth2.IOAuth2ConfigStore;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class RemoteConfigStore implements IOAuth2ConfigStore {
    /**
     * Names of services on the remote server; RemoteISCall passes each one as the $service of a
     * remote invoke.
     */
    private static final String GET_CLIENT_REGISTRATION_USING_NAME = "wm.server.oauth:getClientRegistrationUsingName";
    private static final String UPDATE_CLIENT_REGISTRATION = "wm.server.oauth:updateClientRegistration";
    private static final String REGISTER_CLIENT = "wm.server.oauth:registerClient";
    private static final String GET_CLIENT_REGISTRATION = "wm.server.oauth:getClientRegistration";
    private static final String REMOVE_CLIENT_REGISTRATION = "wm.server.oauth:removeClientRegistration";
    private static final String LIST_TOKENS = "wm.server.oauth:listTokens";
    private static final String REMOVE_TOKEN = "wm.server.oauth:removeToken";
    private static final String GET_ACCESS_TOKEN = "pub.oauth:getAccessToken";
    private static final String REMOVE_SCOPE = "wm.server.oauth:removeScope";
    private static final String GET_SCOPE = "wm.server.oauth:getScope";
    private static final String PUT_SCOPE = "wm.server.oauth:putScope";

    /**
     * Alias of the remote server; every call hands it to RemoteISCall, which sends it as $alias.
     */
    private final String authServer;

    public RemoteConfigStore(String authServer) {
        this.authServer = authServer;
    }

    @Override
    public ClientRegistration getClientRegUsingClientName(String name, String version) {
        // Returns null when the remote call fails or the response carries an oauth_error.
        return new RemoteISCall<ClientRegistration>(authServer).call(GET_CLIENT_REGISTRATION_USING_NAME,
                new ClientRegistrationOutputWriter(), () -> new IDataBuilder()
                        .with("name", name)
                        .with("version", version)
                        .build());
    }

    @Override
    public ClientRegistration registerClient(final ClientRegistration reg,
                                             DynamicClientRegistrationConfig config) {
        // The registration is serialized through its own getAsMap, and the returned object is
        // built from the remote response, not from the argument.
        return new RemoteISCall<ClientRegistration>(authServer).call(REGISTER_CLIENT, new ClientRegistrationOutputWriter(), () -> {
            IDataMap map = new IDataMap();
            reg.getAsMap(map);
            return map.getIData();
        });
    }

    @Override
    public void storeClientRegistration(String clientId, final ClientRegistration reg,
                                        DynamicClientRegistrationConfig config) {
        // Sends the registration's own map; any response is discarded.
        new RemoteISCall<Void>(authServer).callOneWay(UPDATE_CLIENT_REGISTRATION, () -> {
            IDataMap map = new IDataMap();
            reg.getAsMap(map);
            return map.getIData();
        });
    }

    @Override
    public ClientRegistration getClientRegistration(String clientID) {
        return new RemoteISCall<ClientRegistration>(authServer).call(GET_CLIENT_REGISTRATION,
                new ClientRegistrationOutputWriter(),
                () -> new IDataBuilder().with("client_id", clientID).build());
    }

    @Override
    public void removeClientRegistration(String clientID) {
        new RemoteISCall<Void>(authServer).callOneWay(REMOVE_CLIENT_REGISTRATION,
                () -> new IDataBuilder().with("client_id", clientID).build());
    }

    @Override
    public List<Token> listTokens(String clientId) {
        // A response without a "tokens" array gives an empty list, but a failed call still returns
        // null because the writer is never reached.
        return new RemoteISCall<List<Token>>(authServer).call(LIST_TOKENS, idata -> {
            List<Token> tokens = new ArrayList<>();
            IData[] tokensData = IDataUtil.getIDataArray(idata.getCursor(), "tokens");
            if (tokensData == null) return tokens;

            for (IData tokenData : tokensData) {
                tokens.add(new Token(new IDataMap(tokenData)));
            }
            return tokens;
        }, () -> new IDataBuilder().with("client_id", clientId).build());
    }

    @Override
    public void removeToken(String tokenId) {
        new RemoteISCall<Void>(authServer).callOneWay(REMOVE_TOKEN,
                () -> new IDataBuilder().with("token_id", tokenId).build());
    }

    @Override
    public void getAccessToken(IData iData) {
        // The identity writer returns the raw response, and merge copies its keys into the
        // caller's iData, so the caller reads the token output from the same pipeline it passed
        // in.
        IData output = new RemoteISCall<IData>(authServer).call(GET_ACCESS_TOKEN, accessToken -> accessToken, () -> iData);
        IDataUtil.merge(output, iData);
    }

    @Override
    public Scope getScopeMapping(String scopeName) {
        // The whole response document becomes the scope's map.
        return new RemoteISCall<Scope>(authServer).call(GET_SCOPE, iData -> {
            Scope scope = new Scope();
            scope.setMap(new IDataMap(iData));
            return scope;
        }, () -> new IDataBuilder().with("name", scopeName).build());
    }

    @Override
    public void removeScopeMapping(String scopeName) {
        new RemoteISCall<Void>(authServer).callOneWay(REMOVE_SCOPE,
                () -> new IDataBuilder().with("name", scopeName).build());
    }

    @Override
    public void storeScopeMapping(String name, Scope scope) {
        // Only the name, values and description of the scope are sent.
        new RemoteISCall<Void>(authServer).callOneWay(PUT_SCOPE,
                () -> new IDataBuilder().with("name", name).with("values", scope.getValues())
                        .with("description", scope.getDescription()).build());
    }

    @Override
    public void setOAuthSettings(AuthServerAlias.TokenGeneratorConfig config) throws Exception {

    }

    @Override
    public AuthServerAlias.TokenGeneratorConfig getOAuthSettings() {
        return null;
    }

    @Override
    public VerificationResult validate(String aliasName) {
        final VerificationResult verificationResult = new VerificationResult();
        final IData iData = IDataFactory.create();
        final IDataCursor cursor = iData.getCursor();

        IDataUtil.put(cursor, "alias", aliasName);

        try {
            IData response = Service.doInvoke("wm.server.remote", "testAlias", iData);
            Integer statusCode = (Integer) IDataUtil.get(response.getCursor(), "statusCode");

            if (statusCode == -1) {
                verificationResult.addStatusMessage("Result",
                        new VerificationResult.StatusMessage(VerificationResult.Status.FAILURE,
                                (String) IDataUtil.get(response.getCursor(), "message")));

            } else {
                verificationResult.addStatusMessage("Result",
                        new VerificationResult.StatusMessage(VerificationResult.Status.SUCCESS,
                                "Connected to remote server successfully"));
            }

        } catch (Exception e) {
            verificationResult.addStatusMessage("Result",
                    new VerificationResult.StatusMessage(VerificationResult.Status.FAILURE, e.getLocalizedMessage()));
        }
        return verificationResult;
    }

    /**
     * Supplies a call's input; the callers here implement it with lambdas so the IData is built
     * inside RemoteISCall.call.
     */
    public interface IDataInput {
        public IData getInput();
    }

    /**
     * Maps a remote response to the call's result type; it is only invoked when the response has
     * no oauth_error.
     */
    public interface IDataOutputWriter<T> {
        public T write(IData idata);
    }

    private static class ClientRegistrationOutputWriter implements IDataOutputWriter<ClientRegistration> {


        @Override
        public ClientRegistration write(IData inputData) {
            IDataMap map = new IDataMap(inputData);
            return new ClientRegistration(map);
        }
    }

    /**
     * Fluent helper for small input documents. build destroys the cursor, so the builder must not
     * get further with() calls after build.
     */
    private static class IDataBuilder {
        private final IData iData = IDataFactory.create();
        private final IDataCursor cursor = iData.getCursor();

        public IDataBuilder() {

        }

        public IDataBuilder with(String fieldName, Object value) {
            IDataUtil.put(cursor, fieldName, value);

            return this;
        }

        public IData build() {
            cursor.destroy();

            return iData;
        }

    }
}
