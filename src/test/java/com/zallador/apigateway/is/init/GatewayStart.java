package com.zallador.apigateway.is.init;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanReference;

import com.wm.app.b2b.server.PackageState;
import com.zallador.apigateway.core.init.GatewayIndexCreater;
import com.zallador.apigateway.core.init.GatewayLicenseIndexCreator;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.pg.init.BeanConfigUtil;

import stubs.host.Host;

/**
 * Starts the package once per test JVM, as the host does. The start stops at the licence check; tests that work behind it
 * then run the initializers that StartupHandler would run, in the order springbeans.xml gives them.
 */
public final class GatewayStart {

    private static PackageState state;

    private static boolean initialized;

    private GatewayStart() {
    }

    public static synchronized PackageState packageState() throws Exception {
        if (state == null) {
            state = Host.start();
        }
        return state;
    }

    public static synchronized void behindLicenceCheck() throws Exception {
        packageState();
        if (!initialized) {
            // The data store's indices and the licence indices, made as the migration tool's runInitializers makes them.
            BeanConfigUtil beans = BeanConfigUtil.getInstance();
            GatewayIndexCreater indexCreater = new GatewayIndexCreater();
            indexCreater.setEsClient(beans.getBean("elasticSearchClient"));
            indexCreater.setTenantInfo(beans.getBean(TenantInfoProvider.BEAN_NAME));
            indexCreater.initialize();
            GatewayLicenseIndexCreator licenseIndexCreator = new GatewayLicenseIndexCreator();
            licenseIndexCreator.setEsClient(beans.getBean("elasticSearchClient"));
            licenseIndexCreator.setTenantInfo(beans.getBean(TenantInfoProvider.BEAN_NAME));
            licenseIndexCreator.initialize();
            for (Initializer initializer : startupInitializers()) {
                initializer.initialize();
            }
            initialized = true;
        }
    }

    static List<Initializer> startupInitializers() {
        BeanConfigUtil beans = BeanConfigUtil.getInstance();
        List<?> refs = (List<?>) beans.getBeanDefinition("startupHandler").getPropertyValues().get("initializers");
        List<Initializer> initializers = new ArrayList<>();
        for (Object ref : refs) {
            initializers.add(beans.getBean(((BeanReference) ref).getBeanName()));
        }
        return initializers;
    }
}
