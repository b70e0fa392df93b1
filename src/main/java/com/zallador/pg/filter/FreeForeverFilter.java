/*
 * Rejects each incoming request with status 429 once the number of stored transaction events
 * created in the current month reaches the configured limit. The limit and the month's start and
 * end dates come from the ISUtilities bean. Events are counted through the
 * transactionEventRepository bean on every request. Fault responses are ignored.
 */
package com.zallador.pg.filter;

import java.time.LocalDate;
import java.time.ZoneId;

import org.apache.synapse.MessageContext;

import com.zallador.apigateway.core.datastore.repo.TransactionEventRepository;
import com.zallador.apigateway.core.utils.ISUtilities;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.FreeForeverProcessorException;

/**
 * Refuses requests with 429 once this month's transactions reach the free-forever transaction limit of the cloud
 * settings (free_forever_transaction_limit); without that setting every request passes. The month's transactions
 * are the transaction events the gateway stored with a creation date within the month.
 */
public final class FreeForeverFilter implements APIGatewayFilterProcessor {

    private static final FreeForeverFilter INSTANCE = new FreeForeverFilter();

    private FreeForeverFilter() {
    }

    public static FreeForeverFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public void handleIncoming(APIGatewayFilterProcessorData data) {
        ISUtilities isUtilities = (ISUtilities) ConfigProvider.getInstance().getBeanProvider().getBean(ISUtilities.BEAN_NAME);
        String limit = isUtilities.getFreeForeverTransactionLimit();
        // A null or blank limit means no cap, and the date parsing and repository count are
        // skipped.
        if (limit == null || limit.trim().isEmpty()) {
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        // The dates are parsed as ISO yyyy-MM-dd and turned into epoch milliseconds in the system
        // time zone. The upper bound is midnight after the end date minus 1 ms, so events up to
        // 23:59:59.999 of the last day fall in range.
        GatewayQuery.RangeQuery<Integer> thisMonth = new GatewayQuery.RangeQuery.RangeQueryBuilder<Integer>()
                .withFrom(LocalDate.parse(isUtilities.getStartDateOfMonth()).atStartOfDay(zone).toInstant().toEpochMilli())
                .withTo(LocalDate.parse(isUtilities.getEndDateOfMonth()).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1)
                .withKey("creationDate").build();
        TransactionEventRepository events = (TransactionEventRepository) ConfigProvider.getInstance().getBeanProvider()
                .getBean("transactionEventRepository");
        // The limit is parsed again on each request, and non-numeric text throws
        // NumberFormatException here. Reaching the limit already refuses: with a limit of 100, a
        // request made when 100 events exist is rejected.
        if (events.count(new GatewayQuery.RootQuery.RootQueryBuilder<Integer>().withQuery(thisMonth).build()) >= Long.parseLong(limit.trim())) {
            throw new FreeForeverProcessorException(429, "Too Many Requests");
        }
    }

    @Override
    public void handleOutgoingFault(MessageContext context) {
    }
}
