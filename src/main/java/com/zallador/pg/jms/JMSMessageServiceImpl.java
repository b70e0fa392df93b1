/*
 * Collects the JMS request headers of the current invocation by calling pub.flow:getTransportInfo
 * and walking its transport, jms and requestHdrs documents. Any exception along the way is logged
 * under a message code, and the caller gets the headers copied so far, never null.
 */
package com.zallador.pg.jms;

import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

public class JMSMessageServiceImpl implements IJMSMessageService {
	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSMessageServiceImpl.class, ILoggerProvider.LoggingFacility.MEN_RUNTIME);

	@Override
	public Map<String, Object> getJMSMessageHeaders() {

		Map<String, Object> headers = new HashMap<>();

		//Get message's headers from transport level via flow service
		try {
			// The transport lookup takes no inputs, so an empty document is passed.
			IData input = IDataFactory.create(0);
			IData response = CommonUtils.invokeISServiceRuntime("pub.flow", "getTransportInfo", input);

			IDataCursor respCursor = response.getCursor();
			IData transport = IDataUtil.getIData(respCursor, "transport");
			IDataCursor transportCursor = transport.getCursor();

			IData jms = IDataUtil.getIData(transportCursor, "jms");
			IDataCursor jmsCursor = jms.getCursor();

			IData requestHdrs = IDataUtil.getIData(jmsCursor, "requestHdrs");
			IDataCursor requestHdrsCursor = requestHdrs.getCursor();
			// Every key at this level is copied as is. A repeated key keeps its last value.
			while(requestHdrsCursor.next()) {
				headers.put(requestHdrsCursor.getKey(), requestHdrsCursor.getValue());
			}

		} catch (Exception e) {
			// Because the exception is swallowed here, a failed lookup reads the same as a request
			// without headers.
			LOG_RES.logger().error("0010.0472", new Object[]{e.getMessage()});
		}

		return headers;
	}

}
