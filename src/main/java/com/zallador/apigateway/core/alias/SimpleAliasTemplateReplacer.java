/*
 * Routes simple-alias substitution to the replacer registered for the target object's exact
 * runtime class, with trace logging around the delegation. When no replacer is registered, it logs
 * at debug level instead. The map must be supplied through setReplacers before replaceTemplate is
 * called.
 */
package com.zallador.apigateway.core.alias;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.pg.alias.IAliasReplaceable;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.Map;

public class SimpleAliasTemplateReplacer implements AliasTemplateReplacer<IAliasReplaceable, SimpleAlias> {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(SimpleAliasTemplateReplacer.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

	/**
	 * Keys are concrete replaceable classes, matched by the exact getClass() of the object.
	 */
	private Map<Class<? extends IAliasReplaceable>, AliasTemplateReplacer<? extends IAliasReplaceable, SimpleAlias>> replacers;

	/**
	 * @param replacers
	 *            the replacers to set
	 */
	public void setReplacers(
			Map<Class<? extends IAliasReplaceable>, AliasTemplateReplacer<? extends IAliasReplaceable, SimpleAlias>> replacers) {
		this.replacers = replacers;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void replaceTemplate(IAliasReplaceable object, SimpleAlias alias) {
		LOG_RES.logger().traceString("SimpleAliasTemplateReplacer.replaceTemplate() called");
		Class<? extends IAliasReplaceable> aClass = object.getClass();
		// Raw types allow the object, cast to its own class, to reach a replacer whose element
		// type is not known here.
		final AliasTemplateReplacer replacer = this.replacers.get(aClass);
		if (replacer != null) {
			replacer.replaceTemplate(aClass.cast(object), alias);
			// The "completed" trace is written only on the path where a replacer actually ran.
			LOG_RES.logger().traceString("SimpleAliasTemplateReplacer.replaceTemplate() completed");
		} else {
			// An unregistered object class is only logged, and the object keeps its placeholders.
			LOG_RES.logger().debug("0004.0017", new Object[] { aClass.getName(), alias.getName() });
		}
	}
}
