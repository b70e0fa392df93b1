/*
 * Runs the bulkhead policy action for a service, lowers the API's in-flight count after a message,
 * and attaches the bulkhead trace span under the transport span. runBulkheadMediator runs the
 * first RuntimePolicyAction with template key "enableBulkhead" in the current in-sequence.
 * decrementInFlightCount uses the context flag "bulkhead.count.incremented", so each message
 * decrements the count at most once, and callback requests are counted under a "callback:" prefix.
 * updateTracer works on the current thread's GatewayTracer spans and creates a transport span when
 * none exists.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceSpan;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.IStatistics;
import com.zallador.pg.policy.IBulkheadProcessor;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.service.Service;

import java.util.Arrays;
import java.util.List;

import org.apache.synapse.MessageContext;

public class BulkheadProcessor implements IBulkheadProcessor {

  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(ProxyDelegator.class,
          ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

  /**
   * The statistics bean is fetched once, when the class loads.
   */
  private static final IStatistics iStatistics =
      (IStatistics) ConfigProvider.getInstance().getBeanProvider().getBean("iStatistics");

  public void runBulkheadMediator(Service service, MessageContext context) {
    // Only the first matching policy runs, and its result is only logged; any later
    // "enableBulkhead" actions are never reached.
    for (IPolicy policy : service.getInsequenceForCurrentInvoke(context).getList()) {
      if (policy instanceof RuntimePolicyAction
          && ((RuntimePolicyAction) policy).getPolicyTemplateKey()
              .equals("enableBulkhead")) {
        LOG_RES.logger().debugString(() -> "Start of Mediation of Policy Action "
            + policy.getId() + ". TemplateId: " + "enableBulkhead");
        boolean result = policy.run(context);
        LOG_RES.logger().debugString(() -> "Stop of Mediation of Policy Action "
            + policy.getId() + ". Mediation result " + result);
        break;
      }
    }
  }

  public void decrementInFlightCount(Service service, MessageContext context) {

    if (service == null || context == null) {
      return;
    }

    // The flag must be present and true; it is then set to false, so a second call for the same
    // context does not decrement again.
    if (context.getProperty("bulkhead.count.incremented") != null
        && (boolean) context.getProperty("bulkhead.count.incremented")) {
      String serviceName;
      // For API id "a1", a callback request decrements "callback:a1" and any other request
      // decrements "a1".
      if (context.getProperty("isCallbackRequest") != null
          && (boolean) context.getProperty("isCallbackRequest")) {
        serviceName = "callback:" + service.getApiId();
      } else {
        serviceName = service.getApiId();
      }
      LOG_RES.logger()
          .debugString(() -> "Decrementing inflight count for API " + serviceName);
      iStatistics.decrementInFlightServiceCount(serviceName);
      context.setProperty("bulkhead.count.incremented", false);
    }

    // The tracer is updated even when no decrement happened in this call

    // Condition is that - bulkhead processor should have been called once already
    if (context.getProperty("bulkhead.count.incremented") != null) {
      updateTracer(service);
    }

  }

  /**
   * Returns early only when the API exists and tracing is disabled; a service with no API still
   * goes on to update the tracer.
   */
  public static void updateTracer(Service service) {
    // If service is here we need to update the parent span id for bulkhead

    if (service.getGatewayAPI() != null && !service.getGatewayAPI().isTracingEnabled()) {
      return;
    }

    LOG_RES.logger().traceString(() -> "Updating Bulkhead Tracer");

    // When a span name occurs more than once, the last matching span wins for both "transport" and
    // "enableBulkhead".
    List<TraceSpan> spans = GatewayTracer.instance.get().getSpans();
    String transportSpanId = "";
    SimpleTraceTree.SimpleTraceSpan bulkheadTracer = null;
    for (TraceSpan span : spans) {
      if (span instanceof MediatorTraceSpan && ((MediatorTraceSpan) span).getName().equals("transport")){
        transportSpanId = span.getSpanId();
      }
      if (span instanceof MediatorTraceSpan && ((MediatorTraceSpan) span).getName().equals("enableBulkhead")) {
        bulkheadTracer = (SimpleTraceTree.SimpleTraceSpan) span;
      }
    }

    // Without a bulkhead span there is nothing to attach to a parent.
    if (bulkheadTracer == null) {
      return;
    }

    // Opens a new "transport" span with try-with-resources so that it is closed, records the
    // bulkhead as input and output, and reads its id while it is still the current span.
    if (transportSpanId.isEmpty()) {
      LOG_RES.logger().traceString(() -> "Unable to find transport span id.. Creating tracer for transport stage");
      // Create new
      try(GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer("transport")) {
        tracer.output("enableBulkhead", () -> false);
        tracer.input("Polices", () -> Arrays.asList("enableBulkhead"));
        transportSpanId = GatewayTracer.instance.get().getCurrentSpan().getSpanId();
      }
    }

    if(!transportSpanId.isEmpty() && bulkheadTracer != null) {
      LOG_RES.logger().debugString(() -> "Setting transport spanid -> bulkhead parent id");
      // The bulkhead span is attached under the transport span, whether that span was found or
      // newly created.
      bulkheadTracer.setParentId(transportSpanId);
    }
  }
}
