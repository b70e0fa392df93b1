// Stand-in for the host server's account lockout (not served by any registry): only the services this project calls.
package com.wm.app.b2b.server;

import java.util.Set;
import java.util.TreeSet;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The host's locked user accounts: wm.server.access:listLockedAccounts answers them as "lockedAccounts" (names in
 * order); wm.server.access:unlockAccount unlocks the account "userName".
 */
public final class AccountLockServices {

    private static final Set<String> LOCKED = new TreeSet<>();

    private AccountLockServices() {
    }

    static void register() {
        Service.register("wm.server.access", "listLockedAccounts", AccountLockServices::listLockedAccounts);
        Service.register("wm.server.access", "unlockAccount", AccountLockServices::unlockAccount);
    }

    /** Locks the account, as the host does after too many failed logins. */
    public static synchronized void lock(String userName) {
        LOCKED.add(userName);
    }

    private static synchronized IData listLockedAccounts(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, "lockedAccounts", LOCKED.toArray(new String[0]));
        cursor.destroy();
        return pipeline;
    }

    private static synchronized IData unlockAccount(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        LOCKED.remove(IDataUtil.getString(cursor, "userName"));
        cursor.destroy();
        return pipeline;
    }
}
