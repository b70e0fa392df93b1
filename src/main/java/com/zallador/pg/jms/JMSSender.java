/*
 * Sends gateway requests to a JMS/AMQP backend through JMSMessageHandler and turns the outcome
 * into an HTTP message with a statusCode header. A backend reply, or a status-only message such as
 * 500, goes through the JMS-to-REST protocol convertor, while 204 and 504 come back as a bare
 * header. mockSend instead calls a configured server service, optionally as another user. This
 * transport never receives and does not register with Axis2.
 */
package com.zallador.pg.jms;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.protocol.HttpMessage;
import com.zallador.apigateway.is.managers.AbstractAPIGatewayTransport;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.protocol.JMSToRestProtocolConvertor;
import com.zallador.pg.protocol.ProtocolConvertorFactory;
import com.zallador.pg.service.Service;
import com.zallador.pg.transports.APIGatewayReceiveData;
import com.zallador.pg.transports.ITransportDataConvertor;
import com.zallador.pg.utils.MessageContextUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;

import javax.jms.Message;

import org.apache.synapse.MessageContext;

/**
 * Transport that routes requests to a JMS/AMQP backend and converts the
 * response message back into an HTTP message.
 */
public class JMSSender extends AbstractAPIGatewayTransport {

	private static PGLoggingResources logResource = new PGLoggingResources(JMSSender.class, ILoggerProvider.LoggingFacility.ROUTING);
	private static PGLogger logger = logResource.logger();

	/**
	 * Looked up once when the class loads and shared by all instances.
	 */
	private static JMSDataConvertor dataConvertor = (JMSDataConvertor) BeanConfigUtil.getInstance().
			getBean("jmsDataConvertor");


	@Override
	protected Object mockSend(Object objectToSend, MessageContext messageContext) throws Exception {

		Service service = MessageContextUtils.getService(messageContext);
		GatewayAPI api = service.getGatewayAPI();

		MockService mockService = api.getMockService();
		// With no mock service configured, the request object is returned unchanged as the result.
		if (mockService == null) {
			return objectToSend;
		} else {
			String esbService = mockService.getService();
			if (esbService != null) {
				// The service value must contain a colon. For example, "a.b:svc" splits into the
				// namespace "a.b" and the service name "svc".
				String serviceParts[] = esbService.split(":");
				String runAsUser = mockService.getRunAsUser();
				// The caller's user is saved so that the finally block can restore it even if the
				// service call throws.
				User currentUser = InvokeState.getCurrentUser();

				if (runAsUser != null) {
					User user = new User();
					user.setName(runAsUser);
					InvokeState.setCurrentUser(user);
					logger.debugString("Setting the runAsUser as current user");
				}

				Object result;
				try {
					result = CommonUtils.invokeISServiceRuntime(serviceParts[0], serviceParts[1], (IData)objectToSend);
				} finally {
					if (runAsUser != null) {
						InvokeState.setCurrentUser(currentUser);
						logger.debugString("Resetting the current user");
					}
				}

				return result;
			} else {
				return objectToSend;
			}
		}
	}

	@Override
	public ITransportDataConvertor getConvertor() {
		return dataConvertor;
	}

	@Override
	public Object send(Object objectToSend, String url, BaseEndpoint endpoint, MessageContext messageContext)
			throws Exception {
		// Only a javax.jms.Message can be sent. Any other object fails this cast.
		Message message = (Message)objectToSend;
		Message returnMessage = JMSMessageHandler.getInstance().gatewayJMSOutboundSender(message);
		int statusCode;
		try {
		// no message at all is treated as a gateway timeout
		statusCode = (returnMessage== null) ? 504 : returnMessage.getIntProperty("statusCode");
		// 204 means the request had no reply destination, and 504 means no reply arrived in time
		// or no message was produced. Both skip conversion.
		if (statusCode == 204 || statusCode == 504) {
			return new HttpMessage().withHeader("statusCode", statusCode);
		}
		} catch (Exception e) {
			// If reading statusCode throws, for example on a backend reply that lacks that
			// property, the reply is treated as a 200 and converted.
			statusCode=200;
		}
		ProtocolConvertorFactory protocolConvertorFactory = (ProtocolConvertorFactory) BeanConfigUtil.getInstance().
		getBean("protocolConvertorFactory");
		JMSToRestProtocolConvertor protocolConvertor = protocolConvertorFactory.getConvertor("jms", "rest", JMSToRestProtocolConvertor.class);
		// A 500 status-only message is also converted here, with its status copied into the
		// header.
		return protocolConvertor.convert(returnMessage).withHeader("statusCode", statusCode);
	}

	@Override
	public PGLogger getLogger() {
		return logger;
	}

	@Override
	public boolean receive(APIGatewayReceiveData data) {
		// This transport only sends, so any call to receive throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean shldRegisterToAxis2() {
		return false;
	}
}
