package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.core.administration.ISURLAliasesManager;
import com.zallador.apigateway.is.util.UMCUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

/**
 * Implementation of ISURLAliasesManager that manages IS URL aliases through the wm.server.httpUrlAlias services.
 *
 */
public class ISURLAliasesManagerImpl implements ISURLAliasesManager{
    /**
     * Pipeline key names passed to the wm.server.httpUrlAlias services.
     */
    private static final String STR_ALIAS = "alias";
    private static final String STR_OLD_ALIAS = "oldAlias";
    private static final String STR_ASSOCIATION = "association";
    private static final String STR_PACKAGE = "package";
    private static final String STR_URL_PATH = "urlPath";
    private static final String STR_PORT_MAP = "portMapStringList";

    /**
     * Implementation for creating new URL Alias in ISURLAliasesManager. All the URL alias data is in URLAliasesSettings object
     * and the same needs to be passed to wm.server.httpUrlAlias:addAlias which will create a new URL Alias
     *
     * @param aliases : ALL URL Alias related Information
     * @throws Exception
     */
    @Override
    public void create(URLAliasSettings aliases) throws Exception {
        IData userData = IDataFactory.create();
        IDataCursor idc = userData.getCursor();
        idc.insertAfter(STR_ALIAS, aliases.getAlias());
        idc.insertAfter(STR_ASSOCIATION, aliases.getAssociation());
        idc.insertAfter(STR_PACKAGE, aliases.getPkg());
        idc.insertAfter(STR_URL_PATH, aliases.getUrlPath());
        // The port list is passed as a String[]. A null port list throws NullPointerException
        // here, before any service is invoked.
        idc.insertAfter(STR_PORT_MAP, aliases.getPortList().toArray(new String[aliases.getPortList().size()]));
        // The service executes under an invoke state whose access checks are turned off.
        invokeWithISState(aliases.getCaller(), "wm.server.httpUrlAlias:addAlias", userData);
    }

    /**
     * Implementation for Updating the existing URL Alias in ISURLAliasesManager. All the URL alias data is in URLAliasesSettings object
     * and the same needs to be passed to wm.server.httpUrlAlias:updateAlias which will update the URL Alias
     *
     * @param aliases : ALL URL Alias related Information
     * @throws Exception
     */
    @Override
    public void update(URLAliasSettings aliases) throws Exception{
        IData userData = IDataFactory.create();
        IDataCursor idc = userData.getCursor();
        idc.insertAfter(STR_ALIAS, aliases.getAlias());
        idc.insertAfter(STR_ASSOCIATION, aliases.getAssociation());
        idc.insertAfter(STR_PACKAGE, aliases.getPkg());
        idc.insertAfter(STR_URL_PATH, aliases.getUrlPath());
        idc.insertAfter(STR_PORT_MAP, aliases.getPortList().toArray(new String[aliases.getPortList().size()]));
        // oldAlias gets the same value as alias, so the entry is identified by the name it already
        // has.
        idc.insertAfter(STR_OLD_ALIAS, aliases.getAlias());
        invokeWithISState(aliases.getCaller(), "wm.server.httpUrlAlias:updateAlias", userData);
    }

    /**
     * Implementation for Deleting an existing URL Alias in ISURLAliasesManager. The alias is taken from the URLAliasesSettings object
     * and passed to wm.server.httpUrlAlias:deleteAlias which will delete the URL Alias
     *
     * @param aliases : ALL URL Alias related Information
     * @throws Exception
     */
    @Override
    public void delete(URLAliasSettings aliases) throws Exception {
        IData userData = IDataFactory.create();
        IDataCursor idc = userData.getCursor();
        idc.insertAfter(STR_ALIAS, aliases.getAlias());
        invokeWithISState(aliases.getCaller(), "wm.server.httpUrlAlias:deleteAlias", userData);
    }

    /**
     * Implementation for Deleting an existing URL Alias in ISURLAliasesManager when ID of the Alias is passed
     *
     * @param aliasID : ID of the URL Alias to delete
     * @param caller : user invoking the deletion
     * @throws Exception
     */
    @Override
    public void delete(String aliasID, String caller) throws Exception {
        IData userData = IDataFactory.create();
        IDataCursor idc = userData.getCursor();
        idc.insertAfter(STR_ALIAS, aliasID);
        invokeWithISState(caller, "wm.server.httpUrlAlias:deleteAlias", userData);
    }

    /**
     * Makes sure the thread has an invoke state with access checks off. With no state, a temporary
     * privileged user is built for the caller and a fresh state is installed with that user. With
     * an existing state, its current user is kept and only access checking is switched off, until
     * invokeWithISState puts the previous state back after the invoke.
     */
    private void initISState(String caller) throws Exception{
        InvokeState is = InvokeState.getCurrentState();
        if (is == null) {
            User user = UMCUtil.createTemporaryPrevilegedUser(caller);
            is = new InvokeState();
            is.setCheckAccess(false);
            InvokeState.create();
            InvokeState.setCurrentState(is);
            // The user is set only after the new state has been installed as current.
            InvokeState.setCurrentUser(user);
        } else {
            is.setCheckAccess(false);
        }
    }

    /**
     * Runs the alias service under initISState, then puts the thread's previous state back: a
     * state installed here is removed, an existing one gets its access checking back.
     */
    private void invokeWithISState(String caller, String service, IData userData) throws Exception {
        InvokeState prevState = InvokeState.getCurrentState();
        boolean prevCheck = prevState == null || prevState.needAccessCheck();
        try {
            initISState(caller);
            Service.doInvoke(NSName.create(service), userData);
        } finally {
            if (prevState == null) {
                InvokeState.setCurrentState(null);
            } else {
                prevState.setCheckAccess(prevCheck);
            }
        }
    }
}
