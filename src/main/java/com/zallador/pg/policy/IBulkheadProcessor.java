package com.zallador.pg.policy;

import com.zallador.pg.service.Service;
import org.apache.synapse.MessageContext;

/**
 * Limits the requests an API handles at the same time.
 */
public interface IBulkheadProcessor {

    void runBulkheadMediator(Service service, MessageContext context);

    void decrementInFlightCount(Service service, MessageContext context);
}
