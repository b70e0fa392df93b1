package com.zallador.apigateway.is.init;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanReference;

import com.wm.app.b2b.server.PackageState;
import com.zallador.apigateway.core.init.DelayedRefresher;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.pg.init.BeanConfigUtil;

import stubs.host.Host;

/**
 * Starts the package once per test JVM, as the host does. The start stops at the licence check; tests that work behind it
 * then run the initializers that StartupHandler would run, in the order springbeans.xml gives them, and the delayed
 * refresher that a licensed start runs after them.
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
            for (Initializer initializer : startupInitializers()) {
                initializer.initialize();
            }
            // Then the deferred start work, as ISPackageManager.postStartupProcessing starts it after the check.
            DelayedRefresher refresher = BeanConfigUtil.getInstance().getBean(DelayedRefresher.BEAN_ID);
            refresher.refresh();
            for (int i = 0; i < 600 && !refresher.isRefreshDone(); i++) {
                Thread.sleep(100);
            }
            if (!refresher.isRefreshDone()) {
                throw new IllegalStateException("The delayed refresh did not end");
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
