package com.zallador.pg.pgmen.config;

/**
 * Settings of the policy engine and the parsing of the scope keys the policy association store
 * uses: "method_resource" for REST and OData methods, "{namespace}localName" for SOAP operations.
 */
public class BaseConfigManager {

    private static volatile ConfigurationBean configurationBean = new ConfigurationBean();

    protected BaseConfigManager() {
    }

    public static ConfigurationBean getConfigurationBean() {
        return configurationBean;
    }

    public static void setConfigurationBean(ConfigurationBean bean) {
        configurationBean = bean == null ? new ConfigurationBean() : bean;
    }

    /**
     * The HTTP method of a "method_resource" key, such as "get" for "get_/pets"; null without "_".
     */
    public static String getMethodFromScopeKey(String key) {
        if (key == null) {
            return null;
        }
        int i = key.indexOf('_');
        return i < 0 ? null : key.substring(0, i);
    }

    /**
     * The resource of a "method_resource" key, such as "/pets" for "get_/pets"; the whole key
     * without "_".
     */
    public static String getResourceFromScopeKey(String key) {
        if (key == null) {
            return null;
        }
        int i = key.indexOf('_');
        return i < 0 ? key : key.substring(i + 1);
    }

    /**
     * The namespace of a "{namespace}localName" key; an empty string when there is none.
     */
    public static String getNamespaceFromScopeKey(String key) {
        if (key == null || !key.startsWith("{")) {
            return "";
        }
        int end = key.indexOf('}');
        return end < 0 ? "" : key.substring(1, end);
    }

    /**
     * The settings of the policy engine.
     */
    public static class ConfigurationBean {
        private int tickInterval = 60;
        private boolean quotaSurvivalAddLostIntervalsFlag = false;
        private int performanceDataInterval = 60;

        /**
         * Length of one engine tick, in seconds.
         */
        public int getTickInterval() {
            return tickInterval;
        }

        public void setTickInterval(int tickInterval) {
            this.tickInterval = tickInterval;
        }

        /**
         * Whether restored quotas also count the intervals the gateway was down.
         */
        public boolean getQuotaSurvivalAddLostIntervalsFlag() {
            return quotaSurvivalAddLostIntervalsFlag;
        }

        public void setQuotaSurvivalAddLostIntervalsFlag(boolean flag) {
            this.quotaSurvivalAddLostIntervalsFlag = flag;
        }

        /**
         * How often performance data is published, in minutes.
         */
        public int getPerformanceDataInterval() {
            return performanceDataInterval;
        }

        public void setPerformanceDataInterval(int performanceDataInterval) {
            this.performanceDataInterval = performanceDataInterval;
        }
    }
}
