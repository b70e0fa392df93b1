// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.stats.prometheus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A package's contribution to the host's Prometheus metrics page; it registers when set up.
 */
public abstract class PrometheusStatsProvider {

    private static final List<PrometheusStatsProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    public abstract String getProductName();

    public abstract String getPackageName();

    public abstract List<PrometheusStats> getPrometheusStats();

    /** Called by the host when the provider is set up; subclasses register here. */
    public void init() {
        registerProvider();
    }

    /** Adds this provider to those asked on each scrape. */
    public void registerProvider() {
        if (!PROVIDERS.contains(this)) {
            PROVIDERS.add(this);
        }
    }
}
