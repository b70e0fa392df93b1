package com.zallador.apigateway.core.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.alias.IAliasReplaceable;
import com.zallador.pg.alias.IAliasReplacementController;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Map;

/**
 * Implementation of the IAliasReplacementController interface.
 * <p>
 * It delegates the AliasTemplateReplacers to perform the actual replacement of an alias value with the corresponding
 * instance of the template. It also keeps the AliasUpdateManagers informed about which object is associated with
 * which alias.
 */
public class AliasReplacementControllerImpl implements IAliasReplacementController {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasReplacementControllerImpl.class,
            ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    /**
     * A map that keeps for each alias type an AliasTemplateReplacer and ensures that the corresponding template value
     * is properly cast and called
     */
    private Map<Class<? extends Alias>, AliasTemplateReplacer<IAliasReplaceable, Alias>> replacers;

    /**
     * A map that keeps for each replaceable type an AliasUpdateManager.
     * Each AliasUpdateManager maintains the associations between objects and aliases and is notified when an alias value
     * changes.
     */
    private Map<Class<?>, AliasUpdateManager<IAliasReplaceable>> updateManagers;

    /**
     * The mapping between alias classes and AliasTemplateReplacers.
     */
    public void setReplacers(Map<Class<? extends Alias>, AliasTemplateReplacer<IAliasReplaceable, Alias>> replacers) {
        this.replacers = replacers;
    }

    /**
     * The mapping between replaceable classes and AliasUpdateManagers.
     */
    public void setUpdateManagers(Map<Class<?>, AliasUpdateManager<IAliasReplaceable>> updateManagers) {
        this.updateManagers = updateManagers;
    }

    /**
     * When an IAliasReplaceable is updated, this method is causing all associated alias values to be replaced
     * within the IAliasReplaceable. Additionally, the corresponding AliasUpdateManager is updated
     *
     * @param object the object given for replacement.
     */
    @Override
    public void replace(IAliasReplaceable object) {
        // An object with no alias names skips replacement, but the update manager still refreshes
        // its associations before returning.
        if (CollectionUtils.eitherNullOrEmpty(object.getAliasNames())) {
            LOG_RES.logger().trace("0004.0011", new Object[]{object});
            AliasUpdateManager<IAliasReplaceable> emptyAum = updateManagers.get(object.getClass());
            if (emptyAum != null) {
                emptyAum.updateAliasAssociations(object);
            }
            return;
        }

        for (String aliasName : object.getAliasNames()) {
            // Fetched from the bean registry on every pass. The cast assumes "aliasManager" is
            // registered as an AliasManager.
            AliasManager aMgr = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            Alias alias = aMgr.getAlias(aliasName);
            // An unknown alias name is only traced. The remaining names are still replaced.
            if (alias != null) {
                replace(object, alias);
            } else {
                LOG_RES.logger().trace("0004.0012", new Object[]{aliasName});
            }
        }

        // Lookup is by exact runtime class. A subclass of a registered class gets no update
        // manager unless it is registered itself.
        AliasUpdateManager<IAliasReplaceable> aum = updateManagers.get(object.getClass());
        if (aum != null) {
            aum.updateAliasAssociations(object);
        }
    }

    /**
     * Replaces an alias value with the corresponding template value
     *
     * @param object the IAliasReplaceable object
     * @param alias  the value of the alias to be replaced
     */
    public void replace(IAliasReplaceable object, Alias alias) {
        Class<? extends Alias> aliasClass = alias.getClass();
        // Lookup is by the alias's exact runtime class. An alias type with no registered replacer
        // is skipped without any log entry.
        AliasTemplateReplacer<IAliasReplaceable, Alias> replacer = replacers.get(aliasClass);
        if (replacer != null) {
            replacer.replaceTemplate(object, aliasClass.cast(alias));
        }
    }

    /**
     * When the value of an alias is updated, this method is notified by the alias manager to inform all update managers
     *
     * @param aliasName the name of the alias whose value changed
     */
    @Override
    public void onAliasUpdate(String aliasName) throws Exception {
        // Every update manager is notified, whether or not it holds the name, so each one must
        // accept names it does not know.
        for (AliasUpdateManager<IAliasReplaceable> mgr : updateManagers.values()) {
            mgr.onAliasUpdate(aliasName);
        }
    }

    /**
     * Returns whether a certain alias is associated with one or more IAliasReplaceables
     *
     * @param aliasName the name of the alias
     * @return true if the alias is associated with one or more IAliasReplaceables, false otherwise.
     */
    public boolean isAssociated(String aliasName) {
        // Stops at the first manager that reports an association. The order of managers does not
        // change the result.
        for (AliasUpdateManager<IAliasReplaceable> mgr : updateManagers.values()) {
            if (mgr.isAssociated(aliasName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if a certain IAliasReplaceable object is associated with any alias
     *
     * @param object the IAliasReplaceable for which to check association
     * @return true if the object is associated with an alias, false otherwise
     */
    public boolean isAssociated(IAliasReplaceable object) {
        // Same exact-class lookup as in replace. An unregistered class always counts as not
        // associated.
        AliasUpdateManager<IAliasReplaceable> updateMgr = updateManagers.get(object.getClass());
        if (updateMgr != null) {
            return updateMgr.isAssociated(object);
        }
        return false;
    }
}
