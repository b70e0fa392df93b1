/*
 * Replaces the Axis2 local transport sender with a subclass that sets the server's current user
 * before each local invoke. init gets the configuration context from the bean named
 * "configurationcontextsupplier", keeps the existing local transport-out description in
 * systemSenderDesc, stops its sender and registers a fresh description pointing at this object.
 * stop restores the saved description, or removes the local entry when none was saved. stop is
 * synchronized and latched by isStopped, so its body runs at most once per instance.
 */
package com.zallador.pg.axis2.transports;

import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.HttpUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import java.util.HashMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.local.LocalTransportSender;
import org.apache.commons.lang.StringUtils;

/**
 * Extends the class <code>org.apache.axis2.transport.local.LocalTransportSender</code>.
 * Sets the current user from the HTTP user before invoking.
 */
public class PGLocalTransportSender extends LocalTransportSender {

	/**
	 * The logging resources.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PGLocalTransportSender.class,
			ILoggerProvider.LoggingFacility.GATEWAY_IS);

	// The copy of original sender description.
	protected TransportOutDescription systemSenderDesc;

	// A flag to determine if the sender has been stopped or has not been
	// started.
	protected boolean isStopped;

	@Override
	public Handler.InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		// The user is set first so that the inherited local invoke runs with that user as the
		// current user.
		setCurrentUserIfNotExists(msgContext);
		return super.invoke(msgContext);
	}

	/**
	 * The HTTP user is read from the message context. A null or empty name leaves the current user
	 * as it is. Any other name replaces the current user with a new User of that name on every
	 * call; no check is made for a user that is already set.
	 */
	private void setCurrentUserIfNotExists(MessageContext msgCtx) {
		String httpUser = HttpUtils.getHttpUser(msgCtx);
		// The logged value may be null when the message carries no HTTP user.
		LOG_RES.logger().debug("0150.0015", httpUser);
		
		if (!StringUtils.isEmpty(httpUser)) {
			User user = new User(httpUser);
			InvokeState.setCurrentUser(user);
		}
	}

	/***
	 * Stops the original <code>LocalTransportSender</code> and registers this
	 * one in its place.
	 */
	public void init() {
		// A missing supplier bean or configuration context ends init early, and the original local
		// sender keeps running unreplaced.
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
			// The saved description is stop's only route back to the original sender. When null,
			// stop removes the local entry instead.
			systemSenderDesc = axisCfg
					.getTransportOut(org.apache.axis2.Constants.TRANSPORT_LOCAL);
			if (systemSenderDesc != null) {
				TransportSender sender = systemSenderDesc.getSender();
				if (sender != null) {
					LOG_RES.logger()
							.debug("0150.0011",
									org.apache.axis2.Constants.TRANSPORT_LOCAL,
										LocalTransportSender.class.getSimpleName());
					// Only the sender is stopped; its description is kept intact for later
					// re-registration.
					sender.stop();
				}
			}
		}
		// Fake TransportOutDescription
		TransportOutDescription transportOutDescription = new TransportOutDescription(
				org.apache.axis2.Constants.TRANSPORT_LOCAL);
		// The fresh description holds just the transport name and this sender. Parameters of the
		// original entry are not carried over.
		transportOutDescription.setSender(this);
		try {
			if (axisCfg != null) {
				// Registration is keyed by transport name, so this replaces the local entry that
				// was saved above.
				axisCfg.addTransportOut(transportOutDescription);
				LOG_RES.logger()
						.debug("0150.0012",
								org.apache.axis2.Constants.TRANSPORT_LOCAL, this
										.getClass().getSimpleName());
			} 
		} catch (AxisFault e) {
			// A registration failure is logged as fatal and swallowed, so init still returns
			// normally.
			LOG_RES.logger()
					.fatal("0150.0010",
							new Object[] {org.apache.axis2.Constants.TRANSPORT_LOCAL, this
									.getClass().getSimpleName(),
							e.getLocalizedMessage()}, e);
		}
	}

	/***
	 * Stops the sender by switching the original <code>LocalTransportSender</code>
	 * back in place of this one.
	 */
	@Override
	public synchronized void stop() {
		// Because the flag is raised before any lookup, a call that exits early on missing
		// configuration still marks this sender as stopped.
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
					org.apache.axis2.Constants.TRANSPORT_LOCAL,
					LocalTransportSender.class.getSimpleName());
			try {
				// The saved description goes back under the local transport name, displacing this
				// sender's entry.
				axisCfg.addTransportOut(systemSenderDesc);
				LOG_RES.logger()
						.debug("0150.0012",
								org.apache.axis2.Constants.TRANSPORT_LOCAL, this
										.getClass().getSimpleName());
			} catch (AxisFault e) {
				LOG_RES.logger()
						.fatal("0150.0010",
								new Object[] {org.apache.axis2.Constants.TRANSPORT_LOCAL, this
										.getClass().getSimpleName(),
								e.getLocalizedMessage()}, e);
			}
		} else {
			// With no saved original, the local entry is removed from the outbound transport map.
			HashMap<String, TransportOutDescription> transportsOut = axisCfg
					.getTransportsOut();
			if (transportsOut != null) {
				transportsOut.remove(org.apache.axis2.Constants.TRANSPORT_LOCAL);
				LOG_RES.logger()
						.debug("0150.0014",
								org.apache.axis2.Constants.TRANSPORT_LOCAL, this
										.getClass().getSimpleName());
			}
		}
	}
}
