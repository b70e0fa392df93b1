/*
 * Keeps one process-wide instance holding the logging provider, bean provider and supplier
 * context, plus a deployment handlers provider that can be swapped later. The first getInstance
 * builds the defaults lazily with double-checked locking on a volatile field. Each init builds a
 * new instance and replaces the current one under the class lock, keeping the deployment handlers
 * provider of the one it replaces. Code that reads these providers should go through getInstance
 * each time rather than keep an old instance, since a later init swaps it.
 */
package com.zallador.pg.config;

import java.util.List;

import java.util.ArrayList;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.pg.config.beans.IBeanProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

/**
 * Holds the providers the runtime looks up everywhere: logging, beans, the supplier context and the
 * deployment handlers. A command line tool may call {@link #init} with its own providers; otherwise
 * the first {@link #getInstance} sets up the defaults: {@link PGLoggingResources} for logging, the
 * {@link BeanConfigUtil} context for beans, {@link DefaultSupplierContext} for suppliers, and the
 * {@link IDeploymentHandler} beans of that context as deployment handlers.
 */
public final class ConfigProvider {

    /**
     * Gives the handlers told about service deployment and undeployment.
     */
    public interface DeploymentHandlersProvider {
        List<IDeploymentHandler> getDeploymentHandlers();
    }

    /**
     * Volatile so that a thread passing the unlocked check in getInstance sees a fully built
     * instance.
     */
    private static volatile ConfigProvider instance;

    private final ILoggerProvider loggingProvider;

    private final IBeanProvider beanProvider;

    private final SupplierContext supplierContext;

    /**
     * Not final because it is set after construction: by createDefault, by the carry-over in init,
     * or by the setter. It stays null when init runs before any instance exists and no setter call
     * follows.
     */
    private volatile DeploymentHandlersProvider deploymentHandlersProvider;

    private ConfigProvider(ILoggerProvider loggingProvider, IBeanProvider beanProvider,
            SupplierContext supplierContext) {
        this.loggingProvider = loggingProvider;
        this.beanProvider = beanProvider;
        this.supplierContext = supplierContext;
    }

    public static synchronized void init(ILoggerProvider loggingProvider, IBeanProvider beanProvider,
            SupplierContext supplierContext) throws Exception {
        ConfigProvider provider = new ConfigProvider(loggingProvider, beanProvider, supplierContext);
        // Carries over the handlers provider of the replaced instance (the default lookup or one
        // set through the setter), so calling init again does not drop deployment handlers.
        if (instance != null) {
            provider.deploymentHandlersProvider = instance.deploymentHandlersProvider;
        }
        instance = provider;
    }

    public static void init(ILoggerProvider loggingProvider, IBeanProvider beanProvider) throws Exception {
        // The supplier context stays null here, so getSupplierContext returns null on this
        // instance.
        init(loggingProvider, beanProvider, null);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static ConfigProvider getInstance() {
        // Reads the volatile field once; once an instance exists, callers return without taking
        // the lock.
        ConfigProvider provider = instance;
        if (provider == null) {
            synchronized (ConfigProvider.class) {
                // Checks again under the lock, since another thread may have run init or created
                // the defaults after the unlocked check.
                if (instance == null) {
                    instance = createDefault();
                }
                provider = instance;
            }
        }
        return provider;
    }

    private static ConfigProvider createDefault() {
        ConfigProvider provider = new ConfigProvider(new DefaultLoggerProvider(), new DefaultBeanProvider(),
                DefaultSupplierContext.getInstance());
        // The lambda queries the bean context on every call, so handlers are looked up fresh each
        // time, and the result is copied into a new list.
        provider.deploymentHandlersProvider = () -> new ArrayList<>(
                BeanConfigUtil.getInstance().getBeansOfType(IDeploymentHandler.class).values());
        return provider;
    }

    /**
     * Logging through {@link PGLoggingResources}.
     */
    public static class DefaultLoggerProvider implements ILoggerProvider {

        @Override
        public ILoggingResources getLoggingResources(LoggingFacility facility) {
            // Builds new logging resources on each call; nothing is cached.
            return new PGLoggingResources(facility);
        }

        @Override
        public ILoggingResources getLoggingResources(Class c, LoggingFacility facility) {
            return new PGLoggingResources(c, facility);
        }
    }

    /**
     * Beans of the {@link BeanConfigUtil} context.
     */
    public static class DefaultBeanProvider implements IBeanProvider {

        @Override
        public void init() throws Exception {
            // Each method hands off to the BeanConfigUtil singleton, so this provider keeps no
            // state of its own.
            BeanConfigUtil.getInstance().init();
        }

        @Override
        public Object getBean(String beanName) {
            return BeanConfigUtil.getInstance().getBean(beanName);
        }

        @Override
        public String getResourceByPath(String pathToResource) throws Exception {
            return BeanConfigUtil.getInstance().getResourceByPath(pathToResource);
        }

        @Override
        public boolean isContextLoaded() {
            return BeanConfigUtil.getInstance().isContextLoaded();
        }
    }

    public ILoggerProvider getLoggingProvider() {
        return loggingProvider;
    }

    public IBeanProvider getBeanProvider() {
        return beanProvider;
    }

    public SupplierContext getSupplierContext() {
        return supplierContext;
    }

    public DeploymentHandlersProvider getDeploymentHandlersProvider() {
        return deploymentHandlersProvider;
    }

    public void setDeploymentHandlersProvider(DeploymentHandlersProvider deploymentHandlersProvider) {
        this.deploymentHandlersProvider = deploymentHandlersProvider;
    }
}
