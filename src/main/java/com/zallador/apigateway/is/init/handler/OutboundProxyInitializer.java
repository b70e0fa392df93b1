/*
 * Syncs outbound proxy settings between the gateway store and the server's own settings at
 * startup. If the gateway store holds no proxies, the server's proxies are copied into it.
 * Otherwise the stored proxies are pushed to the server, with each password read from the password
 * store by its handle first. The managers are looked up from the bean config when the class loads,
 * and any failure is logged without rethrowing.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.core.administration.ISOutboundProxySettingsManager;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.OutboundProxySettingsManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.util.StringUtils;

public class OutboundProxyInitializer implements Initializer {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(UMCInitializer.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private static OutboundProxySettingsManager obpsManager = (OutboundProxySettingsManager) BeanConfigUtil.getInstance()
            .getBean("outboundProxySettingsManager");
    private static ISOutboundProxySettingsManager isObpsManager = (ISOutboundProxySettingsManager) BeanConfigUtil
            .getInstance().getBean("isOutboundProxySettingsManager");

    private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();

    @Override
    public void initialize() throws RuntimeException {
        try {
            Collection<OutboundProxySettings> esObpss = obpsManager.getAllOutbonudProxies();
            List<OutboundProxySettings> isObpss = isObpsManager.getAllProxies();
            // The gateway store wins whenever it has at least one proxy; the server's list is used
            // only to fill an empty store.
            if (CollectionUtils.isEmpty(esObpss)) {
                saveItemsToEs(isObpss);
            } else {
                saveItemsToIs(esObpss);
            }
        } catch (Exception e) {
            LOG_RES.logger().error("0300.0077",
                    new Object[]{OutboundProxyInitializer.class.getSimpleName(), e.getMessage()}, e);
        }
    }

    private void saveItemsToIs(Collection<OutboundProxySettings> itemsForIs) throws Exception {
        for (OutboundProxySettings obps : itemsForIs) {
            String passwordHandle = obps.getPasswordHandle();
            // A null or empty handle leaves the password as it is on the object; otherwise the
            // secret is read from the password store before the save to the server.
            if (!StringUtils.isEmpty(passwordHandle)) {
                obps.setPassword(passmanStoreReader.readSecret(passwordHandle));
            }
            isObpsManager.saveToIS(obps);
        }
    }

    private void saveItemsToEs(Collection<OutboundProxySettings> itemsForEs) throws Exception {
        for (OutboundProxySettings obps : itemsForEs) {
            obpsManager.savetoESOnly(obps);
        }
    }

}
