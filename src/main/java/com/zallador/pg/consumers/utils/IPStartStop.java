package com.zallador.pg.consumers.utils;

/**
 * The two ends of an IP address range, as written (for example "10.0.0.1" and "10.0.0.255").
 */
public class IPStartStop {

    private String ipStart;
    private String ipStop;

    public IPStartStop() {
    }

    public IPStartStop(String ipStart, String ipStop) {
        this.ipStart = ipStart;
        this.ipStop = ipStop;
    }

    public String getIpStart() {
        return ipStart;
    }

    public void setIpStart(String ipStart) {
        this.ipStart = ipStart;
    }

    public String getIpStop() {
        return ipStop;
    }

    public void setIpStop(String ipStop) {
        this.ipStop = ipStop;
    }
}
