/*
 * Serves the keystore list for reading only. POST and PUT throw MethodNotAllowedException, and
 * DELETE returns 0 without doing anything. GET reads the selected handle and then clears the
 * pipeline. It writes keyStoreNames, one document per name under "name", and sets
 * selectedKeyStoreHandle to the given handle only when that handle matches a listed name.
 */
package com.zallador.apigateway.facade.rest.resource.handler.keystore;

import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class KeyStoreResourceHandler implements IResourceHandler {

    private static final String KEY_STORES = "keyStoreNames";
    private static final String SELECTED_KEYSTORE_HANDLE = "selectedKeyStoreHandle";
    private static final String NAME = "name";

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("");
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("");
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        ISServiceManager serviceManager = ((ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager"));
        // The handle is read before the clear on the next line, which would otherwise remove it.
        String keyStoreHandle = (String) IDataUtil.get(pipelineCursor, SELECTED_KEYSTORE_HANDLE);  
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        // A fresh cursor is taken after the clear and is used to write the response.
        IDataCursor cursor = pipeline.getCursor();
        boolean isExisting = false;
        KeyStoreManager keyStoreManager = ((KeyStoreManager) BeanConfigUtil.getInstance()
                .getBean("keyStoreManager"));
        String[] keyStoreNames = keyStoreManager.listKeyStoreNames();       
        IData[] names = new IData[keyStoreNames.length];
        for (int i = 0; i < keyStoreNames.length; i++) {
            names[i] = IDataFactory.create();
            names[i].getCursor().insertAfter(NAME, keyStoreNames[i]);
           // equals is called on the listed name, so a null handle just leaves isExisting false.
           if(keyStoreNames[i].equals(keyStoreHandle)) isExisting = true;
        }
           cursor.insertAfter(KEY_STORES, names);
           // Default to the first keystore when the selected one is unknown
           if(!isExisting && keyStoreNames.length > 0) IDataUtil.put(cursor, SELECTED_KEYSTORE_HANDLE, keyStoreNames[0]);
           // With names ["a","b"], handle "b" is kept and handle "c" gives "a". With no names,
           // neither branch runs and no handle is written.
           if(isExisting) IDataUtil.put(cursor, SELECTED_KEYSTORE_HANDLE, keyStoreHandle);
        cursor.destroy();
        pipelineCursor.destroy();
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        return 0;
    }
}
