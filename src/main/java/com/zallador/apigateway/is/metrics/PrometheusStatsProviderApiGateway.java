/*
 * Exposes API Gateway metrics to the server's Prometheus stats framework. init registers the
 * provider and takes the tenant name as the env label. Each call to getPrometheusStats emits one
 * call counter per response code from the injected AvailabilityMetricsCollector, adds what
 * APIMetricsCollector produces for the same env and timestamp, and appends non-zero per-component
 * error counters from ComponentMetrics. amc must be set through its setter before
 * getPrometheusStats is called.
 */
package com.zallador.apigateway.is.metrics;

import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.metrics.APIMetricsCollector;
import com.zallador.pg.metrics.AvailabilityMetricsCollector;
import com.zallador.pg.metrics.ComponentMetrics;
import com.wm.stats.prometheus.PrometheusStats;
import com.wm.stats.prometheus.PrometheusStatsProvider;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;

public class PrometheusStatsProviderApiGateway extends PrometheusStatsProvider {
  public static final String BEAN_NAME = "prometheusStatsProviderApiGateway";
  private static final PGLoggingResources LOG_RES = new PGLoggingResources(PrometheusStatsProviderApiGateway.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

  // Label - Metric name - relates to AvailabilityMetricsCollector
  public static final String METRIC_APICALLS_NAME = "sag_apigw_apicalls_total";
  private static final String METRIC_APICALLS_HELP = "Total number of API invocations per response code";
  private static final String METRIC_APICALLS_TYPE = "counter";
  public static final String METRIC_COMPONENT_NAME = "sag_apigw_component_error_count";
  private static final String METRIC_COMPONENT_HELP = "Number of exceptions for component";
  private static final String METRIC_COMPONENT_TYPE = "counter";
  // Labels
  public static final String METRIC_LABEL_CODE = "code";
  public static final String METRIC_LABEL_ENV = "env";
  public static final String METRIC_LABEL_COMPONENT = "component";

  private AvailabilityMetricsCollector amc;
  /**
   * Stays empty when neither setEnvName nor a successful init sets it, and the env label is then
   * "". A successful init overwrites a value given earlier through setEnvName.
   */
  private String envName = "";

  public void setEnvName(String envName) {
    this.envName = envName;
  }

  public void setAvailabilityMetricsCollector(AvailabilityMetricsCollector amc) {
    this.amc = amc;
  }

  @Override()
  public String getProductName() {
    return "API Gateway";
  }

  @Override()
  public String getPackageName() {
    return "WmAPIGateway";
  }

  @Override()
  public List<PrometheusStats> getPrometheusStats() {
    // One timestamp is shared by the call counters and the APIMetricsCollector samples; component
    // samples take their own.
    String timestamp = Long.toString(System.currentTimeMillis());
    List<PrometheusStats> stats = new ArrayList<PrometheusStats>();

    Collection<Integer> codes = amc.getCodes();
    // For example, codes 200 and 404 with counts 15 and 2 give two sag_apigw_apicalls_total
    // samples, labelled code="200" and code="404", with values 15 and 2.
    for(Integer code : codes) {
      String count = Long.toString(amc.getCount(code));
      PrometheusStats ps = new PrometheusStats(METRIC_APICALLS_NAME, count, timestamp, METRIC_APICALLS_HELP, METRIC_APICALLS_TYPE);
      ps.addLabels(METRIC_LABEL_CODE, code.toString());
      ps.addLabels(METRIC_LABEL_ENV, envName);
      stats.add(ps);
    }

    APIMetricsCollector apiMetrics = APIMetricsCollector.getInstance();
    // getInstance may return null, and API-level metrics are then left out.
    if(apiMetrics != null) {
      stats.addAll(apiMetrics.getPrometheusStats(envName, timestamp));
    }
    stats.addAll(generatePrometheusStatsForComponents(envName));
    return stats;

  }

  private static List<PrometheusStats> generatePrometheusStatsForComponents(String env) {
    List<PrometheusStats> stats = new ArrayList<PrometheusStats>();
    for(Map.Entry<ComponentMetrics.Component, Long> entry : ComponentMetrics.getErrorCounts().entrySet()) {
      long count = entry.getValue();
      if(count == 0) { //do not publish error count metric if it's zero i.e. no exception in the component
        continue;
      }
      ComponentMetrics.Component component = entry.getKey();

      // The timestamp is taken for each entry, so it can differ slightly from the one in
      // getPrometheusStats.
      PrometheusStats ps = new PrometheusStats(METRIC_COMPONENT_NAME, Long.toString(count), Long.toString(System.currentTimeMillis()), METRIC_COMPONENT_HELP, METRIC_COMPONENT_TYPE);
      ps.addLabels(METRIC_LABEL_ENV, env);
      ps.addLabels(METRIC_LABEL_COMPONENT, component.toString());
      stats.add(ps);
    }
    return stats;
  }

  @Override()
  public void init() {
    // Registration happens before the tenant lookup, so the provider is registered even when that
    // lookup fails.
    super.registerProvider();
    try {
      envName = ElasticSearchConfiguration.getTenantName();
    } catch (FileNotFoundException | MalformedURLException | UnsupportedEncodingException | ConfigurationException | URISyntaxException | IllegalArgumentException e) {
      // The failure is only logged, and envName keeps its earlier value.
      LOG_RES.logger().warn("0150.0022", e);
    }
  }
}
