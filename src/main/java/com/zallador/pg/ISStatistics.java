/*
 * Implements IStatistics by forwarding each in-flight service count call to the static Statistics
 * methods, turning the plain service name into an NSName each time.
 */
package com.zallador.pg;

import com.zallador.pg.mediators.IStatistics;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;

public class ISStatistics implements IStatistics {

	/**
	 * @see com.wm.app.b2b.server.stats.Statistics#addInFlightServiceCount
	 */
	@Override
	public void addInFlightServiceCount(String svcName) {
		// A new NSName is created from the string on every call; none is cached here.
		Statistics.addInFlightServiceCount(NSName.create(svcName));
	}
	
	/**
	 * @see com.wm.app.b2b.server.stats.Statistics#decrementInFlightServiceCount
	 */
	@Override
	public void decrementInFlightServiceCount(String svcName) {
		Statistics.decrementInFlightServiceCount(NSName.create(svcName));		
	}
	
	/**
	 * @see com.wm.app.b2b.server.stats.Statistics#getInFlightServiceCount
	 */
	@Override
	public long getInFlightServiceCount(String svcName) {
		return Statistics.getInFlightServiceCount(NSName.create(svcName));		
	}
}
