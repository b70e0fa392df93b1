/*
 * Entry point that applies settings to one named instance under the SAG_HOME directory. It runs
 * the Elasticsearch, Kibana and cluster modifiers in that order with one shared logger. It also
 * offers the static log helper those modifiers call and a helper that renames backward-compatible
 * keys.
 */
package com.zallador.apigateway.tools.docker;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class ModifyExternalProperties  {
    private String sagHome;
    private String instance;

    public ModifyExternalProperties(String instance) {
        this.sagHome = System.getenv("SAG_HOME");
        if (sagHome == null)
            throw new RuntimeException("SAG_HOME not defined");

        this.instance = instance;
    }

    public void process() throws IOException {
        IToolsLogger logger = new ToolsLogger();
        new ModifyESProperties(sagHome, instance, logger).process();
        new ModifyKibanaProperties(sagHome, instance, logger).process();
        // Built without a standalone updater, so the cluster step rewrites server.cnf itself.
        new ModifyClusterProperties(sagHome, instance, logger).process();
    }

    /**
     * Moves each value from a BACKWARD_COMPAT_MAP key to the name it maps to; absent keys are left
     * alone.
     */
    public static void makeStandaloneCompatible(Properties props) {
        Constants.BACKWARD_COMPAT_MAP.forEach( (k,v) -> {
            Object value = props.remove(k);
            if (value != null) {
                props.put(v, value);}
            }
        );
    }

    /**
     * Emits the message and each argument as separate debug calls; log(l, "x", 1) gives
     * 'ModifyExternalProperties.x', ', 1', then a newline.
     */
    public static void log(IToolsLogger logger, String message, Object... args) {
        print(logger,"ModifyExternalProperties." + message);
        
        Arrays.asList(args).forEach(item -> print(logger, ", " + item));
        
        print(logger, "\n");
    }

    private static void print(IToolsLogger logger, String msg) {
    	logger.debugString(msg);        
    }

    public static void main(String[] args) throws Exception {
        IToolsLogger logger = new ToolsLogger();

        log(logger, "main.start");
        // Exactly one argument, the instance name, is required; anything else exits with status 1.
        if (args.length != 1) {
            print(logger, "Usage: ModifyExternalProperties instance-name \n");
            System.exit(1);
        }

        ModifyExternalProperties mep = new ModifyExternalProperties(args[0]);
        mep.process();
        log(logger, "main.end");
    }
}
