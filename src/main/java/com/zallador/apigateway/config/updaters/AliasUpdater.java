package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AliasUpdater extends AbstractConfigurationUpdater {

    @Override
    public void update(ConfigurationContext context) throws Exception {
        Map<String, Alias> aliases = context.getApiGatewayConfig().getAliases();

        if (aliases == null || aliases.isEmpty()) {
            return;
        }

        // Looked up only when at least one alias is configured.
        final AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

        for (Map.Entry<String, Alias> entry : aliases.entrySet()) {
            Alias alias = entry.getValue();
            try {
                Alias knownAlias = null;
                // Creates only when no id is given and no alias matches the name and stage;
                // otherwise updates. knownAlias is set only when the id is empty.
                if (!StringUtils.isNotEmpty(alias.getId()) && (knownAlias = aliasManager.getAlias(alias.getName(), alias.getStage())) == null) {
                    // Alias Id not defined and alias for the same name and stage is unknown
                    aliasManager.createAlias(alias);
                } else {
                    // Alias Id defined or alias for the same name and stage is known
                    if (StringUtils.isEmpty(alias.getId()) && knownAlias != null) {
                        // If Alias Id is unknown, but Alias name and stage are known, read the Alias Id for an actual update
                        alias.setId(knownAlias.getId());
                    }
                    aliasManager.updateAlias(alias);
                }
                // Reached only after a successful create or update.
                alias.retrieveSecrets(new PassmanStore.MaskedPwdReader());
            } catch (Exception e) {
                // A failing alias is logged and skipped; the remaining aliases are still
                // processed.
                logger.errorStackTrace(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean isRunningServerRequired() {
        return true;
    }

}
