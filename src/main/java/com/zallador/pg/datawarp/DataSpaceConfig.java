package com.zallador.pg.datawarp;

/**
 * The settings of a dataspace: the name of this node and the lease of the data it reads from other
 * nodes (how long a copy is used before it is read again).
 */
public abstract class DataSpaceConfig {

    /** Default lease: 30 seconds. */
    public static final long DEFAULT_LEASE_TERM = 30000L;

    private long leaseTerm = DEFAULT_LEASE_TERM;

    /**
     * @return the name of this node, "UNKNOWN" when none is set yet
     */
    public abstract String getNodeName();

    public long getLeaseTerm() {
        return leaseTerm;
    }

    public void setLeaseTerm(long leaseTerm) {
        this.leaseTerm = leaseTerm;
    }
}
