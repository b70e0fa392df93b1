package com.zallador.pg.consumers.utils;

import java.util.function.LongPredicate;

/**
 * An inclusive range of IPv4 addresses, tested against addresses in their numeric form (see
 * {@link InetAddrUtil#ipToLong(String)}). The ends may be given in either order.
 */
public class IPRange implements LongPredicate {

    private final long low;
    private final long high;

    public IPRange(String ipStart, String ipStop) {
        long start = InetAddrUtil.ipToLong(ipStart);
        long stop = InetAddrUtil.ipToLong(ipStop);
        this.low = Math.min(start, stop);
        this.high = Math.max(start, stop);
    }

    /**
     * @return true when the address is a valid one (not -1) inside the range.
     */
    @Override
    public boolean test(long ipAddress) {
        return ipAddress >= 0 && low >= 0 && ipAddress >= low && ipAddress <= high;
    }
}
