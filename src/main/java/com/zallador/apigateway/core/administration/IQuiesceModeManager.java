/*
 * Switches the gateway between quiet and active modes, flushes in-memory data, and reports the
 * current quiesce mode.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.quiesce.QuiesceMode;

public interface IQuiesceModeManager {
    String BEAN_NAME = "QuiesceModeManager";

    void goQuiet(QuiesceMode quiesceMode);

    void goActive(QuiesceMode quiesceMode);

    void flushInMemoryData();

	QuiesceMode getQuiesceMode();
}
