// Stand-in for the host server's outbound password services (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.OutboundPasswordStore;

/**
 * The host's services for the master password of its outbound password store (wm.server.internalOutboundPasswords).
 * The master password, its expiry interval in days and the day it was last changed are kept here; the handle count
 * is the number of passwords in OutboundPasswordStore.
 */
final class OutboundPasswordServices {

    private static final String NS = "wm.server.internalOutboundPasswords";

    private static final String DEFAULT_MASTER_PASSWORD = "manage";

    private static String masterPassword = DEFAULT_MASTER_PASSWORD;

    private static String expireInterval = "90";

    private static LocalDate lastModified = LocalDate.now();

    private OutboundPasswordServices() {
    }

    static void register() {
        Service.register(NS, "updateMasterPassword", OutboundPasswordServices::updateMasterPassword);
        Service.register(NS, "resetAllPasswords", pipeline -> changed(pipeline, DEFAULT_MASTER_PASSWORD,
                "Master password reset to the default"));
        Service.register(NS, "setMasterExpireInterval", OutboundPasswordServices::setMasterExpireInterval);
        Service.register(NS, "getMasterPasswordProperties", OutboundPasswordServices::getMasterPasswordProperties);
    }

    // updateMasterPassword - oldPassword, newPassword; the old one must be the current master password.
    private static IData updateMasterPassword(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        Object oldPassword = IDataUtil.get(cursor, "oldPassword");
        Object newPassword = IDataUtil.get(cursor, "newPassword");
        cursor.destroy();
        synchronized (OutboundPasswordServices.class) {
            if (oldPassword == null || !masterPassword.equals(oldPassword.toString())) {
                throw new ServiceException("The old master password is not correct");
            }
            if (newPassword == null || newPassword.toString().isEmpty()) {
                throw new ServiceException("The new master password is empty");
            }
            return changed(pipeline, newPassword.toString(), "Master password updated");
        }
    }

    private static synchronized IData changed(IData pipeline, String password, String message) throws Exception {
        masterPassword = password;
        lastModified = LocalDate.now();
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.remove(cursor, "oldPassword");
        IDataUtil.remove(cursor, "newPassword");
        IDataUtil.put(cursor, "message", message);
        IDataUtil.put(cursor, "handleCount",
                String.valueOf(OutboundPasswordStore.getSCPasswordManager().listHandles().length));
        cursor.destroy();
        return pipeline;
    }

    // setMasterExpireInterval - expireInterval, a whole number of days.
    private static synchronized IData setMasterExpireInterval(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String interval = IDataUtil.getString(cursor, "expireInterval");
        try {
            if (interval == null || Integer.parseInt(interval.trim()) < 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new ServiceException("The expiry interval must be a number of days: " + interval);
        }
        expireInterval = interval.trim();
        IDataUtil.put(cursor, "message", "Expiry interval updated");
        cursor.destroy();
        return pipeline;
    }

    // getMasterPasswordProperties - answers expireInterval, lastModified and daysToExpire.
    private static synchronized IData getMasterPasswordProperties(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "expireInterval", expireInterval);
        IDataUtil.put(cursor, "lastModified", lastModified.toString());
        long left = Integer.parseInt(expireInterval) - ChronoUnit.DAYS.between(lastModified, LocalDate.now());
        IDataUtil.put(cursor, "daysToExpire", String.valueOf(Math.max(0, left)));
        cursor.destroy();
        return pipeline;
    }
}
