package com.zallador.pg.security.ws.utils;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IPasswordManager;

/**
 * Reads secrets stored in the password manager under their handles.
 */
public final class PassManHelper {

    private PassManHelper() {
    }

    /**
     * @return the secret stored under the handle, or null for a null or empty handle
     * @throws PGException when the password manager is missing or fails
     */
    public static String getPassword(String handle) {
        if (handle == null || handle.isEmpty()) {
            return null;
        }
        IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        if (passman == null) {
            throw new PGException(PassManHelper.class, "0103.0063", handle);
        }
        try {
            return passman.retrievePassword(handle);
        } catch (Exception e) {
            throw new PGException(PassManHelper.class, e, "0103.0063", handle);
        }
    }
}
