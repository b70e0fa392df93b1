/*
 * Binds a JSON reply through three nested levels down to one AccessProfile. Unknown properties are
 * ignored at every level, so extra fields anywhere do not stop binding.
 */
package com.zallador.apigateway.api.model.ic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessProfileWrapper {
    private Integration integration;

    /**
     * Reply of Integration Cloud for one team: {"integration":{"serviceData":{"accessProfiles":{...}}}}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Integration {
        private ServiceData serviceData;

        public ServiceData getServiceData() {
            return serviceData;
        }

        public void setServiceData(ServiceData serviceData) {
            this.serviceData = serviceData;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServiceData {
        /**
         * Despite the plural name, the value under accessProfiles must be a JSON object here; the
         * list wrapper binds an array under the same key. A missing key leaves this null.
         */
        private AccessProfile accessProfiles;

        public AccessProfile getAccessProfiles() {
            return accessProfiles;
        }

        public void setAccessProfiles(AccessProfile accessProfiles) {
            this.accessProfiles = accessProfiles;
        }
    }

    public Integration getIntegration() {
        return integration;
    }

    public void setIntegration(Integration integration) {
        this.integration = integration;
    }
}
