/*
 * Reads and writes the server's proxy skip list setting (watt.net.proxySkipList) as a list of
 * addresses, through the server's getSettings and setSettings admin services.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.administration.ProxyBypass;
import com.zallador.apigateway.core.administration.ISProxyBypassManager;
import com.zallador.apigateway.is.util.UMCUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

public class ISProxyBypassManagerImpl implements ISProxyBypassManager {

    @Override
    public ProxyBypass getProxyBypassAddresses() throws Exception {
        IData pipeline = IDataFactory.create();
        Service.doInvoke("wm.server.query", "getSettings", pipeline);
        IDataCursor cursor = pipeline.getCursor();
        // A missing setting gives an empty list, not null.
        String proxyByPassAddresses =  IDataUtil.getString(cursor, "watt.net.proxySkipList");
        List< String> proxyByPassAddressesList = new ArrayList<String> ();
        if (proxyByPassAddresses != null){
            // StringTokenizer drops empty tokens but keeps spaces: "a,,b" gives [a, b] and "a, b"
            // gives [a, " b"].
            StringTokenizer tokenizer = new StringTokenizer(proxyByPassAddresses,",");
            while(tokenizer.hasMoreTokens()){
                proxyByPassAddressesList.add(tokenizer.nextToken());
            }
        }
        ProxyBypass proxyBypass= new ProxyBypass();
        proxyBypass.setProxyBypassAddresses(proxyByPassAddressesList);
        return proxyBypass;
    }

    @Override
    public void saveProxyBypassAddresses(ProxyBypass proxyBypass) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();
        // The list is joined with commas, so an empty list stores an empty string.
        String proxyByPassAddresses = proxyBypass.getProxyBypassAddresses().stream().collect(Collectors.joining(","));
        IDataUtil.put(cursor, "watt.net.proxySkipList", proxyByPassAddresses);
        // The invoke state is set up before setSettings, so the admin service runs as the caller.
        initISState(proxyBypass.getCaller());
        Service.doInvoke("wm.server.admin", "setSettings", pipeline);
    }
    /**
     * Runs only when the thread has no InvokeState. It installs a new state with access checks off
     * and a temporary privileged user made for the caller, and leaves any existing state
     * untouched.
     */
    private void initISState(String caller)
            throws Exception
    	{
    		InvokeState is = InvokeState.getCurrentState();
	    	if (is == null)
	    	{
    		User user = UMCUtil.createTemporaryPrevilegedUser(caller);
    		is = new InvokeState();
    		is.setCheckAccess(false);
    		InvokeState.create();
    		InvokeState.setCurrentState(is);
    		InvokeState.setCurrentUser(user);
    	}
    }

}
