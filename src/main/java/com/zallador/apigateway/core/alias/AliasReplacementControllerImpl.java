/*
 * Applies aliases to alias-replaceable objects and keeps track of which objects reference which
 * alias. replace(object) fetches each named alias through the "aliasManager" bean and hands each
 * found alias to a replacer chosen by the alias's exact runtime class. It then asks the update
 * manager registered for the object's exact runtime class to refresh its associations.
 * Alias-change notifications and name-based association checks go to all registered update
 * managers. Both maps start empty and are filled through the setters.
 */
package com.zallador.apigateway.core.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.alias.IAliasReplaceable;
import com.zallador.pg.alias.IAliasReplacementController;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class AliasReplacementControllerImpl implements IAliasReplacementController {
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AliasReplacementControllerImpl.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

	/**
	 * Keys are concrete alias classes. Lookups use getClass(), so an alias whose class is not
	 * itself a key gets no replacer.
	 */
	private Map<Class<? extends Alias>, AliasTemplateReplacer<? extends IAliasReplaceable, ? extends Alias>> replacers = new HashMap<Class<? extends Alias>, AliasTemplateReplacer<? extends IAliasReplaceable, ? extends Alias>>();
	private Map<Class<?>, AliasUpdateManager<IAliasReplaceable>> updateManagers = new HashMap<Class<?>, AliasUpdateManager<IAliasReplaceable>>();

	/**
	 * @param replacers
	 *            the replacers to set
	 */
	public void setReplacers(
			final Map<Class<? extends Alias>, AliasTemplateReplacer<? extends IAliasReplaceable, ? extends Alias>> replacers) {
		this.replacers = replacers;
	}

	/**
	 * @param updateManagers
	 *            the update managers to set
	 */
	public void setUpdateManagers(final Map<Class<?>, AliasUpdateManager<IAliasReplaceable>> updateManagers) {
		this.updateManagers = updateManagers;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zallador.pg.alias.IAliasReplacementController#replace(com.zallador.
	 * pg.alias.IAliasReplaceable)
	 */
	@Override
	public void replace(final IAliasReplaceable object) {
		// An object with no alias names is only trace-logged. Its update manager is not called, so
		// any associations recorded for it earlier stay in place.
		if (CollectionUtils.eitherNullOrEmpty(object.getAliasNames())) {
			LOG_RES.logger().trace("0004.0011", new Object[] { object });
			return;
		}
		for (final String aliasName : object.getAliasNames()) {
			final IAliasManager aMgr = (IAliasManager) ConfigProvider.getInstance().getBeanProvider().getBean("aliasManager");
			// An unknown name is logged and skipped, and the remaining names are still processed.
			final Alias alias = aMgr.getAlias(aliasName);
			if (alias != null) {
				this.replace(object, alias);
			} else {
				LOG_RES.logger().trace("0004.0012", new Object[] { aliasName });
			}
		}
		// This runs after all replacements. The manager re-reads the object's alias names, so
		// names that matched no alias are still recorded as associations.
		final AliasUpdateManager<IAliasReplaceable> aum = this.updateManagers.get(object.getClass());
		if (aum != null) {
			aum.updateAliasAssociations(object);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zallador.pg.alias.IAliasReplacementController#replace(com.
	 * zallador.pg.alias.IAliasReplaceable, com.zallador.apigateway.api.model.
	 * alias.Alias)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void replace(final IAliasReplaceable object, final Alias alias) {
		// Raw types let the alias, cast to its own class, pass to a replacer whose type parameters
		// are not known here. With no replacer registered, the call does nothing.
		final Class<? extends Alias> aliasClass = alias.getClass();
		final AliasTemplateReplacer replacer = this.replacers.get(aliasClass);
		if (replacer != null) {
			replacer.replaceTemplate(object, aliasClass.cast(alias));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zallador.pg.alias.IAliasReplacementController#onAliasUpdate(java.lang.
	 * String)
	 */
	@Override
	public void onAliasUpdate(final String aliasName) throws Exception {
		// Managers are called in map order. An exception from one stops the rest and propagates to
		// the caller.
		for (final AliasUpdateManager<IAliasReplaceable> mgr : this.updateManagers.values()) {
			mgr.onAliasUpdate(aliasName);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zallador.pg.alias.IAliasReplacementController#isAssociated(java.lang.
	 * String)
	 */
	@Override
	public boolean isAssociated(final String aliasName) {
		// True as soon as any manager has at least one object recorded under the name.
		for (final AliasUpdateManager<IAliasReplaceable> mgr : this.updateManagers.values()) {
			if (mgr.isAssociated(aliasName)) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.alias.IAliasReplacementController#isAssociated(com.zallador.pg.alias.IAliasReplaceable)
	 */
	@Override
	public boolean isAssociated(IAliasReplaceable object) {
		// Only the manager for the object's exact class is consulted; other managers are not
		// searched.
		final AliasUpdateManager<IAliasReplaceable> updateMgr = this.updateManagers.get(object.getClass());
		if (updateMgr != null) {
			return updateMgr.isAssociated(object);
		}
		return false;
	}

}
