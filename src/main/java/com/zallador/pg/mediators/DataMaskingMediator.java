/*
 * Masks sensitive parts of a gateway message for chosen consumers, using maskers that
 * DataMaskingMediatorFactory builds from policy parameters. mediate first resolves the caller's
 * consumer id. It then checks either the configured consumer list or the stored policy tree, and
 * may return early without masking. When it goes on, it can merge its maskers into the current
 * ServiceInvokeEvent so the transactional log is masked too. It can also rewrite the message body
 * through a content handler chosen for the payload. Maskers are keyed by identifier type, and a
 * handler reports the same key through getSupportedIdentifierTypes.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.content.ContentHandlingManager;
import com.zallador.pg.content.masking.DefaultPayloadMaskingHandler;
import com.zallador.pg.content.masking.IPayloadMaskingHandler;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

public class DataMaskingMediator extends AbstractListMediator {
  private List<String> consumers;
  private String templateKey;
  private boolean applyForTransactionalLog;
  /**
   * Keyed by identifier type name (XPATH, JSONPATH or REGEX as the factory sets them), and filled
   * by the factory through getPayloadMaskerMap after construction.
   */
  private Map<String, PayloadMasker> payloadMaskerMap = new HashMap<String, PayloadMasker>();
  /**
   * Template key of the policy parameter that holds consumer ids; the factory reads the same key
   * into consumers.
   */
  private static final String consumersTemplateKey = "consumerIdsOptional";

  private boolean applyForPayload = true;

  public boolean isApplyForPayload() {
    return applyForPayload;
  }

  public void setApplyForPayload(boolean applyForPayload) {
    this.applyForPayload = applyForPayload;
  }

  public Map<String, PayloadMasker> getPayloadMaskerMap() {
    return payloadMaskerMap;
  }

  public boolean isApplyForTransactionalLog() {
    return applyForTransactionalLog;
  }

  public void setApplyForTransactionalLog(boolean applyForTransactionalLog) {
    this.applyForTransactionalLog = applyForTransactionalLog;
  }

  public String getTemplateKey() {
    return templateKey;
  }

  public void setTemplateKey(String templateKey) {
    this.templateKey = templateKey;
  }

  public List<String> getConsumers() {
    return consumers;
  }

  public void setConsumers(List<String> consumers) {
    this.consumers = consumers;
  }

  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(DataMaskingMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

  @Override
  public boolean mediate(MessageContext synCtx) {
    LOG_RES.logger().debugString(() -> "Data masking policy started");
    boolean result = true;
    // A consumer id set directly on the message wins; otherwise the id is taken from the
    // identified application below.
    String consumerId = (String) synCtx.getProperty("pg.service.consumer.id");
    RestMessageContext restMessageContext = null;
    PGAxis2MessageContext axis2MessageContext = null;

    if (synCtx instanceof RestMessageContext) {
      restMessageContext = (RestMessageContext) synCtx;
    } else if (synCtx instanceof PGAxis2MessageContext) {
      axis2MessageContext = (PGAxis2MessageContext) synCtx;
    }

    if (consumerId == null) {
      Application app = (Application) MessageContextUtils.getProperty(synCtx, "gateway.identifiedApplication");
      // On the response path of a SOAP call, the application may be stored only on the inbound
      // Axis2 context, so it is looked up there as a fallback.
      if (app == null && synCtx.isResponse() && axis2MessageContext != null) {
        org.apache.axis2.context.MessageContext context = (org.apache.axis2.context.MessageContext) MessageContextUtils.getProperty(synCtx, "axis2.inMsgContext");
        if (context != null) {
          app = (Application) context.getProperty("gateway.identifiedApplication");
        }
      }
      if (app != null) {
        consumerId = app.getApplicationID();
      }
    }
    // With no consumer list on this mediator, the stored policy tree for the API and operation is
    // checked instead; a null consumer id skips both checks and goes straight to masking.
    if (consumers == null || consumers.isEmpty()) {
      if (consumerId != null) {
        IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
        String api = "";
        String service = "";
        if (restMessageContext != null) {
          api = restMessageContext.getService().getApiId();
          // REST operations are keyed as method and resource path joined by an underscore, e.g.
          // method GET and path /orders give GET_/orders.
          service = restMessageContext.getMethodType() + "_" + restMessageContext.getResourcePath();
        } else {
          if (axis2MessageContext != null) {
            Service pgService = (Service) axis2MessageContext.getProperty("PGService");
            if (pgService != null) {
              api = pgService.getApiId();
            }
            // SOAP operations are keyed by the Axis2 operation name, and the API id comes from the
            // PGService property when it is present.
            service = axis2MessageContext.getAxis2MessageContext().getAxisOperation().getName().toString();
          }
        }
        // Only actions carrying this mediator's template key are inspected; if their consumer
        // parameter lists the caller, mediate returns true here and leaves the message untouched.
        List<PolicyAction> policyActionList = store.getTreeForAPI(api).get(service);
        for (PolicyAction policyAction : policyActionList) {
          if (policyAction.getTemplateKey().equals(getTemplateKey())) {
            for (PolicyActionParameter parameter : policyAction.getParameters()) {
              if (consumersTemplateKey.equals(parameter.getTemplateKey())) {
                if (parameter.getValues().contains(consumerId)) {
                  return true;
                }
              }
            }
          }
        }
      }
    } else {
      // With an explicit list, a caller that is unknown or not listed gets the message passed on
      // unmasked.
      if (consumerId == null || !consumers.contains(consumerId))
        return true;
    }

    ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();

    if (applyForTransactionalLog) {
      if (synCtx.isResponse()) {
        // The event's map is replaced when it is null or empty and merged into otherwise, so
        // maskers from several masking mediators in one invocation build up on the same event.
        if (sie.getResponsePayloadMaskerMap() == null || sie.getResponsePayloadMaskerMap().isEmpty()) {
          HashMap<String, PayloadMasker> map = new HashMap<String, PayloadMasker>();
          sie.setResponsePayloadMaskerMap(map);
          addPayloadMaskerMap(sie.getResponsePayloadMaskerMap());
        } else {
          addPayloadMaskerMap(sie.getResponsePayloadMaskerMap());
        }
      } else {
        if (sie.getRequestPayloadMaskerMap() == null || sie.getRequestPayloadMaskerMap().isEmpty()) {
          HashMap<String, PayloadMasker> map = new HashMap<String, PayloadMasker>();
          sie.setRequestPayloadMaskerMap(map);
          addPayloadMaskerMap(sie.getRequestPayloadMaskerMap());
        } else {
          addPayloadMaskerMap(sie.getRequestPayloadMaskerMap());
        }
      }
    }

    if (applyForPayload) {
      IContent content = ((GatewayMessageContext) synCtx).createContent();

      try {
        // A SOAP fault may yield no content, so content is built from the serialized envelope in
        // the gateway charset, using the message's ContentType property.
        if (content == null && axis2MessageContext != null && axis2MessageContext.getAxis2MessageContext().isFault()) {
          IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
          String contentType = (String) synCtx.getProperty("ContentType");
          content = contentFactory.createContent(contentType, axis2MessageContext.getEnvelope().toString().getBytes(Utils.getAPIGatewayCharsetEncoding()));
        }
      } catch (Exception e) {
        LOG_RES.logger().error("0103.0066", e);
        LOG_RES.logger().debugString(() -> "Data masking policy finished");
        // Returning false stops the rest of the mediation sequence after the failure has been
        // logged.
        return false;
      }
      ContentHandlingManager chMgr = (ContentHandlingManager) BeanConfigUtil.getInstance().getBean("ContentHandlingManager");
      Object contentHandler = chMgr.getContentHandler(content, ContentHandlerTask.PAYLOAD_MASKING);
      // When no handler is registered for this content and task, the default masking handler is
      // used.
      if (contentHandler == null) {
        contentHandler = new DefaultPayloadMaskingHandler();
      }
      // The handler's supported identifier type selects the masker; the result is null when no
      // masking of that type was configured, and it is passed to maskContent as it is.
      PayloadMasker masker = payloadMaskerMap.get(((IPayloadMaskingHandler) contentHandler).getSupportedIdentifierTypes());

      IContent maskedContent = null;
      maskedContent = ((IPayloadMaskingHandler) contentHandler).maskContent(content, masker);

      try {
        // The message body is replaced only when masking produced non-empty text; a null or empty
        // result leaves the original content in place.
        if (maskedContent != null && StringUtils.isNotEmpty(maskedContent.getAsString())) {
          ((GatewayMessageContext) synCtx).setContent(maskedContent);
        }
      } catch (Exception e) {
        LOG_RES.logger().error("0103.0068", new Object[]{e.getMessage()}, e);
        LOG_RES.logger().debugString(() -> "Data masking policy finished");
        return false;
      }
    }
    LOG_RES.logger().debugString(() -> "Data masking policy finished");
    return result;
  }

  /**
   * Merges this mediator's maskers into the given map; a masker whose key is
   * already present is added to the existing masker instead of replacing it.
   * A new key gets a copy, so later merges never change this mediator's own masker.
   */
  private void addPayloadMaskerMap(Map<String, PayloadMasker> responsePayloadMaskerMap) {
    for (Map.Entry<String, PayloadMasker> entry : payloadMaskerMap.entrySet()) {
      PayloadMasker masker = entry.getValue();
      if (responsePayloadMaskerMap.get(entry.getKey()) != null) {
        responsePayloadMaskerMap.get(entry.getKey()).add(masker);
      } else {
        responsePayloadMaskerMap.put(entry.getKey(), new PayloadMasker(masker.getType(), null));
        responsePayloadMaskerMap.get(entry.getKey()).add(masker);
      }
    }
  }
}
