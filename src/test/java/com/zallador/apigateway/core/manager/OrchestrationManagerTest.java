/*
 * Exercises the orchestration manager's ownership change against APIs that each test creates and
 * deletes in finally blocks. Direct calls use ChangeOwnerRequest objects built by request, and the
 * result is read back by owner through a GET on the API resource. The approval tests first enable
 * approval for the changeOwner event and post a change request to the asset owner resource. They
 * then count the changeOwner approval requests that exist afterwards and delete them.
 */
package com.zallador.apigateway.core.manager;

import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.call;
import static com.zallador.apigateway.is.rest.resource.handler.RestCalls.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.api.model.ChangeOwnerRequest;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestCalls;
import com.zallador.pg.init.BeanConfigUtil;

class OrchestrationManagerTest {

    /**
     * Looked up once, after RestCalls.start, and shared by every test in the class.
     */
    private static OrchestrationManager manager;

    @BeforeAll
    static void start() throws Exception {
        RestCalls.start();
        manager = BeanConfigUtil.getInstance().getBean(OrchestrationManager.BEAN_NAME);
    }

    /**
     * Builds a request for the api asset type with the given new owner, current owner and asset
     * ids. The second builder argument is passed as null.
     */
    private static ChangeOwnerRequest request(String currentOwner, String newOwner, String... ids) {
        return new ChangeOwnerRequest.Builder(newOwner, null, "api").withCurrentOwner(currentOwner)
                .withAssetIds(Arrays.asList(ids)).build();
    }

    /**
     * Reads the owner through the keys apiResponse, api and owner in the GET response for the API
     * with that id.
     */
    private static String owner(String id) throws Exception {
        return value(call(ResourceType.API, "GET", id, null), "apiResponse", "api", "owner");
    }

    /** With a current owner and asset ids, only the named assets of that owner change. */
    @Test
    void currentOwnerWithIdsChangesOnlyTheNamedAssets() throws Exception {
        String first = RestCalls.createApi("coretestOwnerFirst");
        String second = RestCalls.createApi("coretestOwnerSecond");
        try {
            // Gives both APIs a known owner first, naming no current owner, so the next call has
            // an owner to match.
            manager.changeOwnership(request(null, "coretestowner", first, second));
            // Names only the first id with current owner coretestowner, so the second API must
            // keep coretestowner as its owner.
            manager.changeOwnership(request("coretestowner", "coretestnew", first));
            assertEquals("coretestnew", owner(first));
            assertEquals("coretestowner", owner(second));
        } finally {
            call(ResourceType.API, "DELETE", first, null);
            call(ResourceType.API, "DELETE", second, null);
        }
    }

    /** With approvers configured, a request naming two assets raises one approval request. */
    @Test
    void severalIdsRaiseOneApprovalRequest() throws Exception {
        String first = RestCalls.createApi("coretestApprovalFirst");
        String second = RestCalls.createApi("coretestApprovalSecond");
        try {
            // Two ids in one request must give exactly one changeOwner approval request, not one
            // per asset.
            assertEquals(1, approvalRequestsRaisedBy("{\"assetType\": \"api\", \"assetIds\": [\"" + first
                    + "\", \"" + second + "\"], \"newOwner\": \"coretestnew\"}"));
        } finally {
            call(ResourceType.API, "DELETE", first, null);
            call(ResourceType.API, "DELETE", second, null);
        }
    }

    /** With approvers configured, a request by current owner alone raises its approval request. */
    @Test
    void currentOwnerAloneRaisesAnApprovalRequest() throws Exception {
        // The request names no asset ids and relies on the current owner alone. One approval
        // request is still expected.
        assertEquals(1, approvalRequestsRaisedBy("{\"assetType\": \"api\", \"currentOwner\": \"coretestnobody\", \"newOwner\": \"coretestnew\"}"));
    }

    /** Runs the change-owner request with approvers configured; returns how many approval requests it raised. */
    private static int approvalRequestsRaisedBy(String json) throws Exception {
        // Enables approval for changeOwner. Anyone in the API-Gateway-Providers group can approve,
        // and all email settings are empty.
        call(ResourceType.APPROVAL_CONFIG, "POST", null, null, "json", "{\"approvalConfig\":{\"eventType\":\"changeOwner\","
                + "\"isEnabled\":true,\"approversGroupId\":\"API-Gateway-Providers\",\"approvalMode\":\"anyone\","
                + "\"approvedEmailConfiguration\":{},\"rejectedEmailConfiguration\":{},\"initiateApprovalRequestEmailConfiguration\":{}}}");
        try {
            call(ResourceType.ASSET, "POST", "owner", null, "json", json);
        } finally {
            // Removes the approval configuration even when the post throws, so later owner changes
            // run without approval.
            call(ResourceType.APPROVAL_CONFIG, "DELETE", "changeOwner", null);
        }
        // Approval requests are listed after the configuration is removed. The requests raised
        // before that are expected to remain in the list.
        IData[] all = value(call(ResourceType.APPROVAL, "GET", null, null), "approvalRequests");
        // Keeps only the approval requests whose approvalEvent is changeOwner.
        List<IData> raised = Arrays.stream(all)
                .filter(r -> "changeOwner".equals(IDataUtil.getString(r.getCursor(), "approvalEvent"))).collect(Collectors.toList());
        // Deletes each counted request, so the next call of this method starts from none.
        for (IData r : raised) {
            call(ResourceType.APPROVAL, "DELETE", IDataUtil.getString(r.getCursor(), "id"), null);
        }
        return raised.size();
    }
}
