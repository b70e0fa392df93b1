/*
 * Creates design-time contexts that each carry a fresh correlation id, exposed through a shared
 * factory instance created on first use.
 */
package com.zallador.apigateway.core.context;

import com.zallador.pg.utils.PGUuidStringGenerator;

public class DesignTimeContextFactory {

    public static final String BEAN_NAME = "designTimeContextFactory";

    private static DesignTimeContextFactory _instance;

    public static DesignTimeContextFactory getInstance() {

        if (_instance == null) {

            _instance = new DesignTimeContextFactory();
        }
        return _instance;
    }

    public DesignTimeContext createContext() {

        DesignTimeContext context = new DesignTimeContext();
        String corrID = generateCorrelationId();

        // Every context gets a newly generated id stored under "MedCorrelationID" with the
        // "APIGW:" prefix.
        context.setProperty("MedCorrelationID", "APIGW:" + corrID);

        return context;
    }

    private static String generateCorrelationId() {

        // The current thread's id is the input passed to the correlation id generator.
        Long threadID = Thread.currentThread().getId();

        return PGUuidStringGenerator.getPGCorrelationID(threadID.toString());
    }

}
