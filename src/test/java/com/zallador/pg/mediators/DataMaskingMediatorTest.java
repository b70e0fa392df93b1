/*
 * Builds data-masking mediators from PolicyAction objects through DataMaskingMediatorFactory and
 * runs two of them one after the other on the same request context. The first masks "card" in the
 * payload; the second only asks to mask "secret" for the transactional log. Over two requests,
 * each under its own ServiceInvokeEvent, the payload must show only the first policy's mask.
 */
package com.zallador.pg.mediators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.synapse.Mediator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest.RestMessageContext;

/** Data masking policies of an API, applied to the request payload and to the transactional log. */
class DataMaskingMediatorTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the gateway so that bean lookups such as contentFactory work.
        GatewayStart.behindLicenceCheck();
    }

    /** A masking policy on a regular expression, its mask "***", for the transactional log and, if asked, the payload. */
    private static Mediator masking(String regex, boolean payload) {
        // Each criterion names the regex as its action, sets the masking type to mask, and sets
        // the replacement text to "***".
        PolicyActionParameter criteria = new PolicyActionParameter("maskingCriteria", null, Arrays.asList(
                new PolicyActionParameter("action", Collections.singletonList(regex)),
                new PolicyActionParameter("maskingType", Collections.singletonList("mask")),
                new PolicyActionParameter("maskValue", Collections.singletonList("***"))));
        PolicyAction action = new PolicyAction();
        action.setTemplateKey("dataMasking");
        // sameForTransactionalLogging is always true here, so both policies apply to the log;
        // applyForPayload decides whether the payload is masked too.
        action.setParameters(Arrays.asList(new PolicyActionParameter("regexMasking", null, Collections.singletonList(criteria)),
                new PolicyActionParameter("sameForTransactionalLogging", Collections.singletonList("true")),
                new PolicyActionParameter("applyForPayload", Collections.singletonList(String.valueOf(payload)))));
        return new DataMaskingMediatorFactory().createMediator(action);
    }

    /** A second policy for the transactional log alone never masks the payload through the first, request after request. */
    @Test
    void policiesSharingAnIdentifierTypeKeepTheirOwnCriteria() throws Exception {
        Mediator first = masking("card", true);
        Mediator second = masking("secret", false);
        IContentFactory contents = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        // Two passes check that the first request leaves nothing behind that changes how the
        // second one is masked.
        for (int request = 0; request < 2; request++) {
            // Each pass sets its own current invoke event, with a request id that changes every
            // time.
            ServiceInvokeEventHolder.setCurrentServiceInvokeEvent(new ServiceInvokeEvent("masked", "1.0", "request" + request));
            RestMessageContext msgCtx = new RestMessageContext();
            msgCtx.setRequestContent(contents.createContent("text/plain", "card secret".getBytes(StandardCharsets.UTF_8)));
            first.mediate(msgCtx);
            second.mediate(msgCtx);
            // Only "card" is replaced, so "card secret" becomes "*** secret"; the second policy's
            // regex must not reach the payload.
            assertEquals("*** secret", msgCtx.getRequestContent().getAsString(), "request " + request);
        }
        // The thread's current invoke event is removed so it does not carry over to other tests on
        // this thread.
        ServiceInvokeEventHolder.removeCurrentServiceInvokeEvent();
    }
}
