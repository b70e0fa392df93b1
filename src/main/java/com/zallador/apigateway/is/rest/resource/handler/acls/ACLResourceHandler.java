/*
 * Answers GET /acls by writing facts about the logged-in user into the pipeline: their user id and
 * locale, whether the account is "ldap" or "local", the ACLs and privileges that UMCUtil resolves,
 * and the login name. First it binds a design-time context carrying the current session id to the
 * thread for logging. The locale falls back to the "defaultLanguage" of the "extended"
 * configuration when the user has set no language. POST, PUT and DELETE do nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.acls;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.context.DesignTimeContext;
import com.zallador.apigateway.core.context.DesignTimeContextFactory;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.List;
import java.util.Map;

public class ACLResourceHandler implements IResourceHandler {

    private static final String STR_ACLS = "acls";

    private static final String STR_USERNAME = "userName";

    /**
     * Shared instance state that each GET may overwrite from the extended configuration, so
     * without that configuration the value left by an earlier request on the same handler is what
     * gets used.
     */
    private String locale = "en";

    public ACLResourceHandler() {
    }

    public void handlePostRequest(IData pipeline) throws Exception {

    }

    public void handlePutRequest(IData pipeline) throws Exception {

    }

    @Path(value = "/acls", operations = @ApiOperation(httpMethod = "GET", nickname = "acls", produces = "application/json", authorizations = @Authorization(value = "Basic"), responses = {
            @ApiResponse(code = 200, message = "Returns the Logged in User ACL list ", response = List.class),
            @ApiResponse(code = 400, message = "Bad Request")}))
    public void handleGetRequest(IData pipeline) throws Exception {
        DesignTimeContext requestContext = DesignTimeContextFactory.getInstance().createContext();
        requestContext.setProperty("API-Gateway.Session.ID", InvokeState.getCurrentSession().getSessionID());
        // This runs before any other work so that log output from the rest of the request is tied
        // to the caller's session.
        LoggingContextSupplier.getInstance().setContextForCurrentThread(requestContext);

        User currentUser = InvokeState.getCurrentUser();
        IDataCursor cursor = pipeline.getCursor();
        IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        Configuration extendedConfigurations = configuration.getConfiguration("extended");
        if (extendedConfigurations != null) {
            Map<String, Object> properties = extendedConfigurations.getProperties();
            // This replaces the current default only when an "extended" configuration exists.
            locale = (String) properties.get("defaultLanguage");
        }
        UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
        java.util.List<com.zallador.apigateway.api.model.umc.User> allUsers = userManager.getAll();
        // Users are matched on login id against every known user without a break. If several share
        // the login id, the last match's id and locale are the ones left in the pipeline. With no
        // match, neither key is written.
        for (com.zallador.apigateway.api.model.umc.User user : allUsers) {

            if (user.getLoginId().equals(currentUser.getName())) {
                IDataUtil.put(cursor, "id", user.getId());
                // An empty language string counts as no choice, so the configured default locale
                // is returned instead.
                if (user.getLanguage().isEmpty()) {
                    IDataUtil.put(cursor, "locale", locale);
                } else {
                    IDataUtil.put(cursor, "locale", user.getLanguage());
                }
            }
        }
        // Users without a local password are authenticated through LDAP
        if (currentUser.getPassword() == null) {
            IDataUtil.put(cursor, "type", "ldap");
        } else {
            IDataUtil.put(cursor, "type", "local");
        }
        // Only the "acls" and "privilege" entries of the resolved map are copied into the
        // response.
        Map<String, String> applicableACLAndPrivileges = UMCUtil.getApplicableACLAndPrivileges(currentUser);
        IDataUtil.put(cursor, STR_ACLS, applicableACLAndPrivileges.get(STR_ACLS));
        IDataUtil.put(cursor, "privilege", applicableACLAndPrivileges.get("privilege"));
        IDataUtil.put(cursor, STR_USERNAME, currentUser.getName());
    }

    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }
}
