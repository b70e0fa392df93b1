/*
 * Forwards transaction queries to a TransactionPersistenceHandler set through
 * setTransactionPersistenceHandler. Both query methods pass their arguments through unchanged and
 * return the handler's result, and any exception from the handler reaches the caller. The setter
 * must be called before either query method, because the field starts as null and calling through
 * it would throw a NullPointerException.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.apigateway.core.persistence.handlers.TransactionPersistenceHandler;

import java.util.List;
import java.util.Map;

public class TransactionManager {

    //~ Instance fields ------------------------------------------------------------------------------------------------------------
    TransactionPersistenceHandler transactionPersistenceHandler;

    //~ Static fields/initializers -------------------------------------------------------------------------------------------------
    public static final String BEAN_NAME = "transactionManager";

    //~ Constructors ---------------------------------------------------------------------------------------------------------------

    public TransactionManager() {
    }

    //~ Methods --------------------------------------------------------------------------------------------------------------------

    /**
     * Gets transactionPersistenceHandler.
     *
     * @return value of transactionPersistenceHandler
     */
    public TransactionPersistenceHandler gettransactionPersistenceHandler() {
        // Returns null until setTransactionPersistenceHandler has been called.
        return transactionPersistenceHandler;
    }

    /**
     * Sets new transactionPersistenceHandler.
     *
     * @param  transactionPersistenceHandler  New value of transactionPersistenceHandler.
     */
    public void setTransactionPersistenceHandler(TransactionPersistenceHandler transactionPersistenceHandler) {
        this.transactionPersistenceHandler = transactionPersistenceHandler;
    }

    /**
     * Passes the filter pairs, requested fields, from offset and size to the handler's
     * getTransactionsList as given, with no checks on the range.
     */
    public List<TransactionEvent> getTransactionList(
            Map<String, String> filterKeyValuePairs,
            String[] fields,
            int from,
            int size
    ) throws Exception {
        return transactionPersistenceHandler
                .getTransactionsList(filterKeyValuePairs, fields, from, size);
    }

    /**
     * Passes the aggregation hierarchy list to the handler's getTransactionCount along with the
     * same filter and paging arguments.
     */
    public List<TransactionResponse> getTransactionCount(
            Map<String, String> filterKeyValuePairs,
            List<String> aggregationHerarchy,
            int from,
            int size
    ) throws Exception {
        return transactionPersistenceHandler
                .getTransactionCount(filterKeyValuePairs, aggregationHerarchy, from, size);
    }
}
