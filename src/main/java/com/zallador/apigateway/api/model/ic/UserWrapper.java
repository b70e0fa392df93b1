/*
 * Binds a JSON reply through three nested levels down to an array of User objects; every level
 * ignores unknown properties.
 */
package com.zallador.apigateway.api.model.ic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserWrapper {
    private Integration integration;

    /**
     * Reply of Integration Cloud for the active users: {"integration":{"serviceData":{"activeUsers":[...]}}}.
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
         * A missing key at any level leaves that reference null, while an empty array gives zero
         * users. Callers can tell the two apart only by checking each level.
         */
        private User[] activeUsers;

        public User[] getActiveUsers() {
            return activeUsers;
        }

        public void setActiveUsers(User[] activeUsers) {
            this.activeUsers = activeUsers;
        }
    }

    public Integration getIntegration() {
        return integration;
    }

    public void setIntegration(Integration integration) {
        this.integration = integration;
    }
}
