/*
 * Swaps the Axis2 configuration's outbound JMS transport sender for this subclass, and later swaps
 * it back. init gets the configuration context from the bean named "configurationcontextsupplier",
 * saves the registered JMS transport-out description in systemSenderDesc, stops that description's
 * sender, and registers a new description whose sender is this object. stop reverses the swap by
 * re-registering the saved description, or by removing the JMS entry when nothing was saved. stop
 * is synchronized and guarded by isStopped, so its body runs at most once per instance. invoke
 * changes only fault messages, then hands every message to the inherited sender.
 */
package com.zallador.pg.axis2.transports;

import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.wss.JMSTransportSender;

import java.util.HashMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.local.LocalTransportSender;

/**
 * Extends the class <code>com.wm.app.b2b.server.wss.JMSTransportSender</code>.
 */
public class PGJMSTransportSender extends JMSTransportSender {

	/**
	 * The logging resources.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PGJMSTransportSender.class,
			ILoggerProvider.LoggingFacility.GATEWAY_IS);

	// The copy of original sender description.
	protected TransportOutDescription systemSenderDesc;

	// A flag to determine if the sender has been stopped or has not been
	// started.
	protected boolean isStopped;

	/**
	 * A message that is a fault and is also being processed as a fault is flagged server side
	 * before the parent sends it; every other message passes through unchanged.
	 */
	@Override
	public Handler.InvocationResponse invoke(MessageContext msgContext)
			throws AxisFault {
		// A fault that is being processed is sent as server side
		if (msgContext.isProcessingFault() && msgContext.isFault()) {
			 msgContext.setServerSide(true);
		}
		return super.invoke(msgContext);
	}

	/***
	 * Stops the original <code>JMSTransportSender</code> and registers this
	 * one in its place.
	 */
	public void init() {
		// If the supplier bean or its context is missing, init returns without touching the
		// transport map, and this sender is never registered.
		IConfigurationContextSupplier configCtxSupplier = (IConfigurationContextSupplier) BeanConfigUtil
				.getInstance().getBean(
						"configurationcontextsupplier");
		if (configCtxSupplier == null) {
			return;
		}
		ConfigurationContext cCtx = configCtxSupplier
				.getConfigurationContext();
		if (cCtx == null) {
			return;
		}
		AxisConfiguration axisCfg = cCtx.getAxisConfiguration();

		if (axisCfg != null) {
			// systemSenderDesc is stop's only way back to the original sender. It stays null when
			// no JMS transport was registered, and stop then takes its removal branch.
			systemSenderDesc = axisCfg
					.getTransportOut(org.apache.axis2.Constants.TRANSPORT_JMS);
			if (systemSenderDesc != null) {
				TransportSender sender = systemSenderDesc.getSender();
				if (sender != null) {
					LOG_RES.logger()
							.debug("0150.0011",
									org.apache.axis2.Constants.TRANSPORT_JMS,
									LocalTransportSender.class.getSimpleName());
					// The original sender is stopped, but its description object is kept so that
					// stop can register it again.
					sender.stop();
				}
			}
		}
		// Fake TransportOutDescription
		TransportOutDescription transportOutDescription = new TransportOutDescription(
				org.apache.axis2.Constants.TRANSPORT_JMS);
		// The new description carries only the transport name and this sender. No parameters from
		// the saved description are copied onto it.
		transportOutDescription.setSender(this);
		try {
			if (axisCfg != null) {
				// Axis2 keys outbound transports by name, so this entry takes the place of the
				// saved JMS entry.
				axisCfg.addTransportOut(transportOutDescription);
				LOG_RES.logger()
						.debug("0150.0012",
								org.apache.axis2.Constants.TRANSPORT_JMS, this
										.getClass().getSimpleName());
			}
		} catch (AxisFault e) {
			// A failed registration is logged as fatal and not rethrown, so the caller of init
			// sees a normal return.
			LOG_RES.logger()
					.fatal("0150.0010",
							new Object[] {org.apache.axis2.Constants.TRANSPORT_JMS, this
									.getClass().getSimpleName(),
							e.getLocalizedMessage()}, e);
		}
	}

	/***
	 * Stops the sender by switching the original <code>JMSTransportSender</code>
	 * back in place of this one.
	 */
	@Override
	public synchronized void stop() {
		// The flag is set before the configuration lookups. A call that exits early on a missing
		// supplier, context or configuration therefore still counts as the one stop.
		if (isStopped) {
			return;
		}
		isStopped = true;
		IConfigurationContextSupplier configCtxSupplier = (IConfigurationContextSupplier) BeanConfigUtil
				.getInstance().getBean(
						"configurationcontextsupplier");
		if (configCtxSupplier == null) {
			return;
		}
		ConfigurationContext cCtx = configCtxSupplier
				.getConfigurationContext();
		if (cCtx == null) {
			return;
		}
		AxisConfiguration axisCfg = cCtx.getAxisConfiguration();
		if (axisCfg == null) {
			return;
		}
		if (systemSenderDesc != null) {
			LOG_RES.logger().debug("0150.0013",
					org.apache.axis2.Constants.TRANSPORT_JMS,
					LocalTransportSender.class.getSimpleName());
			try {
				// Re-registering the saved description under the JMS name puts the original entry
				// back in place of this sender.
				axisCfg.addTransportOut(systemSenderDesc);
				LOG_RES.logger()
						.debug("0150.0012",
								org.apache.axis2.Constants.TRANSPORT_JMS, this
										.getClass().getSimpleName());
			} catch (AxisFault e) {
				LOG_RES.logger()
						.fatal("0150.0010",
								new Object[] {org.apache.axis2.Constants.TRANSPORT_JMS, this
										.getClass().getSimpleName(),
								e.getLocalizedMessage()}, e);
			}
		} else {
			// With no saved original, the JMS entry is removed from the outbound transport map.
			HashMap<String, TransportOutDescription> transportsOut = axisCfg
					.getTransportsOut();
			if (transportsOut != null) {
				transportsOut.remove(org.apache.axis2.Constants.TRANSPORT_JMS);
				LOG_RES.logger()
						.debug("0150.0014",
								org.apache.axis2.Constants.TRANSPORT_JMS, this
										.getClass().getSimpleName());
			}
		}
	}

}
