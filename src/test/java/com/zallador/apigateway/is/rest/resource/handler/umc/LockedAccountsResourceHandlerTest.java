/*
 * Locks two accounts through AccountLockServices and checks that GET /lockedAccounts lists them.
 * It then unlocks both with POST and checks that the answer matches a fresh listing. Unlock
 * requests with an empty userName list or with no body are bad requests.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.AccountLockServices;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.exceptions.BadRequestException;

class LockedAccountsResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void lockedAccountsAreListedAndUnlocked() throws Exception {
        AccountLockServices.lock("lockedUser1");
        AccountLockServices.lock("lockedUser2");
        String[] locked = (String[]) call(ResourceType.LOCKED_ACCOUNTS, "GET").get("lockedAccounts");
        assertTrue(Arrays.asList(locked).containsAll(Arrays.asList("lockedUser1", "lockedUser2")));

        String[] left = (String[]) call(ResourceType.LOCKED_ACCOUNTS, "POST",
                "json", "{\"unLockAccounts\": {\"userName\": [\"lockedUser1\", \"lockedUser2\"]}}").get("lockedAccounts");
        // The POST answer is the list of accounts still locked after the unlock, so neither test
        // account may remain in it.
        assertTrue(Arrays.asList(left).stream().noneMatch(name -> name.startsWith("lockedUser")));
        // The remaining list must equal, in the same order, what a new GET returns.
        assertArrayEquals(left, (String[]) call(ResourceType.LOCKED_ACCOUNTS, "GET").get("lockedAccounts"));

        assertThrows(BadRequestException.class, () -> call(ResourceType.LOCKED_ACCOUNTS, "POST",
                "json", "{\"unLockAccounts\": {\"userName\": []}}"));
        // A POST without any json body is refused like the empty list.
        assertThrows(BadRequestException.class, () -> call(ResourceType.LOCKED_ACCOUNTS, "POST"));
    }
}
