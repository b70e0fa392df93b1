/*
 * Runs the delegated Synapse step for one API, then logs a warning naming the API id when the
 * message context carries a non-null pg.lbfail property of any value. The step's own result is
 * returned unchanged, so this check never alters message flow.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import org.apache.synapse.MessageContext;

public class ProxyDelegator extends SynapseDelegator {
    
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                .getLoggingResources(ProxyDelegator.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final ILogger logger = LOG_RES.logger();
    private String apiid;

    public ProxyDelegator(String apiid) {
        this.apiid = apiid;
    }

    @Override
    public boolean run(MessageContext synCtx) {
        // The flag is checked only after the step has run, so a flag set during this run is seen.
        boolean result = super.run(synCtx);
        if (synCtx.getProperty("pg.lbfail") != null) {
            handleEndpointFailure();
        }
        return result;
    }

    private void handleEndpointFailure() {

        logger.warnString("handleEndpointFailure: failure accessing endpoint from api " + apiid);

    }

}
