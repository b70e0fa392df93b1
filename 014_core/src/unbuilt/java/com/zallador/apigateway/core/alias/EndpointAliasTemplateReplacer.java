package com.zallador.apigateway.core.alias;

import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.pg.alias.IAliasReplaceable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;

/**
 * An AliasTemplateReplacer implementation which delegates the replacement to other AliasTemplateReplacers.
 * The type of the alias is fixed to the EndpointAlias.
 */
public class EndpointAliasTemplateReplacer implements AliasTemplateReplacer<IAliasReplaceable, EndpointAlias> {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(EndpointAliasTemplateReplacer.class,
            ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    /**
     * A map that ensures that the correct type replacer will be called.
     * The key type is looser than the actual classes; objects are cast to their class at runtime
     */
    private Map<Class<IAliasReplaceable>, AliasTemplateReplacer<IAliasReplaceable, EndpointAlias>> replacers;

    /**
     * Must be set before replaceTemplate is called, which dereferences the map without a null
     * check.
     */
    public void setReplacers(
            Map<Class<IAliasReplaceable>, AliasTemplateReplacer<IAliasReplaceable, EndpointAlias>> replacers) {
        this.replacers = replacers;
    }

    /**
     * Performs the alias replacement by delegating it to other AliasTemplateReplacer
     *
     * @param object the object in which to perform the replacement
     * @param alias  the alias whose value will be used to replace the template
     */
    @Override
    public void replaceTemplate(IAliasReplaceable object, EndpointAlias alias) {
        Class<? extends IAliasReplaceable> aClass = object.getClass();
        // Keyed by the object's exact runtime class. A subclass is not matched through its
        // parent's entry.
        AliasTemplateReplacer<IAliasReplaceable, EndpointAlias> replacer = replacers.get(aClass);
        if (replacer != null) {
            // The cast cannot fail, because aClass is the object's own class.
            replacer.replaceTemplate(aClass.cast(object), alias);
        } else {
            // A missing replacer is not an error. It is logged at debug and the object is left
            // unchanged.
            LOG_RES.logger().debug("0004.0017", new Object[]{aClass.getName(), alias.getName()});
        }
    }
}
