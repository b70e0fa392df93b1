/*
 * Binds the part of Kibana's status JSON that the check uses: status.overall with level, nickname,
 * icon and UI color, plus a response time. No setter here takes the overall state from JSON.
 * KibanaHealth derives it through the no-argument setState, and validateHealth compares it with
 * GREEN's name ignoring case.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KibanaHealthPayload {
    /**
     * Starts as an empty Status, so getStatus().getOverall() works even when the JSON lacks these
     * objects; the level is then null and setState gives RED.
     */
    private Status status = new Status();
    private String responseTimeMsec;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @JsonProperty("response_time_ms")
    public String getResponseTimeMsec() {
        return responseTimeMsec;
    }

    @JsonProperty("response_time_ms")
    public void setResponseTimeMsec(String responseTimeMsec) {
        this.responseTimeMsec = responseTimeMsec;
    }

    /**
     * True only when the derived state is GREEN's name; a state that was never derived is null and
     * gives false.
     */
    public boolean validateHealth() {
        return HealthState.GREEN.getName().equalsIgnoreCase(status.getOverall().getState());
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Status {
        private Overall overall = new Overall();

        public Overall getOverall() {
            return overall;
        }

        public void setOverall(Overall overall) {
            this.overall = overall;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Overall {
            private String state;
            private String level;
            private String nickname;
            private String icon;
            private String uiColor;

            public String getState() {
                return state;
            }

            /**
             * A level of "available" in any case gives GREEN's name; any other level, including
             * null, gives RED's name.
             */
            public void setState() {
                // evaluate state from level
                this.state = "available".equalsIgnoreCase(getLevel()) ? HealthState.GREEN.getName()
                        : HealthState.RED.getName();
            }

            public String getLevel() {
                return level;
            }

            public void setLevel(String level) {
                this.level = level;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public String getUiColor() {
                return uiColor;
            }

            public void setUiColor(String uiColor) {
                this.uiColor = uiColor;
            }
        }
    }

}
