/*
 * Contract for a component that flushes one kind of data and reports the outcome.
 */
package com.zallador.apigateway.quiesce;

import com.zallador.apigateway.webhook.QuiesceModeDataFlusherReport;

public interface IQuiesceModeDataFlusher {

	QuiesceModeDataFlusherReport flush();
}
