/*
 * Binds the lowercased IS health JSON: a top-level status and response time, plus diskspace,
 * memory and service thread sections that each carry their own status and string figures. Unknown
 * JSON fields are ignored at every level. validateHealth reduces the three section statuses to one
 * state and writes its name back into status, so the returned payload reports the computed state
 * instead of the status IS sent.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ISHealthPayload {
    /**
     * Compared case-sensitively; this works because ISHealth lowercases the payload before
     * binding.
     */
    public static final String IS_STATUS_SUCCESS = "up";

    /**
     * Overwritten by validateHealth with the name of the computed state.
     */
    private String status;
    /**
     * Set by ISHealth to the elapsed time after validation; "response_time_ms" is its JSON name
     * for both reading and writing.
     */
    private String responseTimeMsec;
    /**
     * The sections start as empty instances, so a payload that lacks one still leaves
     * validateHealth an object to read; its null status then gives YELLOW.
     */
    private Diskspace diskspace = new Diskspace();
    private Memory memory = new Memory();
    private Servicethread servicethread = new Servicethread();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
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

    public Diskspace getDiskspace() {
        return diskspace;
    }

    public void setDiskspace(Diskspace diskspace) {
        this.diskspace = diskspace;
    }

    public Memory getMemory() {
        return memory;
    }

    public void setMemory(Memory memory) {
        this.memory = memory;
    }

    public Servicethread getServicethread() {
        return servicethread;
    }

    public void setServicethread(Servicethread servicethread) {
        this.servicethread = servicethread;
    }

    /**
     * GREEN only when all three section statuses equal "up". A missing status or any other value
     * gives YELLOW. Example: diskspace "up", memory "up" and servicethread "down" yield YELLOW,
     * and status becomes YELLOW's name.
     */
    public HealthState validateHealth() {
        HealthState state;
        if (IS_STATUS_SUCCESS.equals(diskspace.getStatus()) && IS_STATUS_SUCCESS.equals(memory.getStatus())
                && IS_STATUS_SUCCESS.equals(servicethread.getStatus())) {
            state = HealthState.GREEN; // everything is ok
        } else {
            state = HealthState.YELLOW; // not ok
        }
        setStatus(state.getName());
        return state;
    }

    /**
     * Holds the status shared by the three sections; this is the only field validateHealth reads.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ISCommon {
        private String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Free, in-use, threshold and total are kept as strings and passed through as received;
     * nothing here compares them against threshold.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Diskspace extends ISCommon {
        private String free;
        private String inuse;
        private String threshold;
        private String total;

        public String getFree() {
            return free;
        }

        public void setFree(String free) {
            this.free = free;
        }

        public String getInuse() {
            return inuse;
        }

        public void setInuse(String inuse) {
            this.inuse = inuse;
        }

        public String getThreshold() {
            return threshold;
        }

        public void setThreshold(String threshold) {
            this.threshold = threshold;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Memory extends ISCommon {
        private String freemem;
        private String maxmem;
        private String threshold;
        private String totalmem;

        public String getFreemem() {
            return freemem;
        }

        public void setFreemem(String freemem) {
            this.freemem = freemem;
        }

        public String getMaxmem() {
            return maxmem;
        }

        public void setMaxmem(String maxmem) {
            this.maxmem = maxmem;
        }

        public String getThreshold() {
            return threshold;
        }

        public void setThreshold(String threshold) {
            this.threshold = threshold;
        }

        public String getTotalmem() {
            return totalmem;
        }

        public void setTotalmem(String totalmem) {
            this.totalmem = totalmem;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Servicethread extends ISCommon {
        private String avail;
        private String inuse;
        private String max;
        private String threshold;

        public String getAvail() {
            return avail;
        }

        public void setAvail(String avail) {
            this.avail = avail;
        }

        public String getInuse() {
            return inuse;
        }

        public void setInuse(String inuse) {
            this.inuse = inuse;
        }

        public String getMax() {
            return max;
        }

        public void setMax(String max) {
            this.max = max;
        }

        public String getThreshold() {
            return threshold;
        }

        public void setThreshold(String threshold) {
            this.threshold = threshold;
        }
    }
}
