package com.zallador.pg.init;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.Resource;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;

/**
 * Holds the gateway's Spring context. The host sets the package config folder
 * ("&lt;package&gt;/config") and the bean file path relative to it ("resources/springbeans.xml"),
 * then calls {@link #init()}.
 */
public final class BeanConfigUtil {

    public static final String DEFAULT_BEAN_CONFIG_RELATIVE_PATH = "resources/springbeans.xml";

    private static final String CONFIGURATION_MANAGER_BEAN = "configManager";

    private static final BeanConfigUtil INSTANCE = new BeanConfigUtil();

    private volatile String packageConfigPath;

    private volatile String beanConfigRelativePath = DEFAULT_BEAN_CONFIG_RELATIVE_PATH;

    private volatile FileSystemXmlApplicationContext context;

    private BeanConfigUtil() {
    }

    public static BeanConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Sets up {@link ConfigProvider} with the default providers: logging through PGLoggingResources
     * and beans from this context.
     */
    public static void initConfigProvider() throws Exception {
        ConfigProvider.init(new ConfigProvider.DefaultLoggerProvider(), new ConfigProvider.DefaultBeanProvider(),
                DefaultSupplierContext.getInstance());
    }

    public String getPackageConfigPath() {
        return packageConfigPath;
    }

    public void setPackageConfigPath(String packageConfigPath) {
        this.packageConfigPath = packageConfigPath;
    }

    public String getBeanConfigRelativePath() {
        return beanConfigRelativePath;
    }

    public void setBeanConfigRelativePath(String beanConfigRelativePath) {
        this.beanConfigRelativePath = beanConfigRelativePath;
    }

    /**
     * Loads the bean file of the package config folder. A context already loaded is closed first.
     */
    public synchronized void init() throws Exception {
        if (packageConfigPath == null) {
            throw new IllegalStateException("Package config path is not set");
        }
        File beanFile = new File(packageConfigPath, beanConfigRelativePath);
        if (!beanFile.isFile()) {
            throw new FileNotFoundException(beanFile.getAbsolutePath());
        }
        FileSystemXmlApplicationContext old = context;
        context = null;
        if (old != null) {
            old.close();
        }
        context = new FileSystemXmlApplicationContext("file:" + beanFile.getAbsolutePath());
    }

    public boolean isContextLoaded() {
        FileSystemXmlApplicationContext ctx = context;
        return ctx != null && ctx.isActive();
    }

    /**
     * @return the bean (typed as the caller expects), or null when the context is not loaded or has
     *         no bean of that name
     */
    @SuppressWarnings("unchecked")
    public <T> T getBean(String beanName) {
        FileSystemXmlApplicationContext ctx = context;
        if (ctx == null || beanName == null) {
            return null;
        }
        try {
            return (T) ctx.getBean(beanName);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    public <T> T getBean(String beanName, Class<T> type) {
        Object bean = getBean(beanName);
        return type.isInstance(bean) ? type.cast(bean) : null;
    }

    /**
     * @return the beans of the given type by name; empty when the context is not loaded
     */
    public <T> Map<String, T> getBeansOfType(Class<T> type) {
        FileSystemXmlApplicationContext ctx = context;
        if (ctx == null) {
            return Collections.emptyMap();
        }
        return ctx.getBeansOfType(type);
    }

    /**
     * @return the definition of the bean, or null when there is none
     */
    public BeanDefinition getBeanDefinition(String beanName) {
        FileSystemXmlApplicationContext ctx = context;
        if (ctx == null) {
            return null;
        }
        try {
            return ctx.getBeanFactory().getBeanDefinition(beanName);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    /**
     * Resolves a resource path: relative paths against the package config folder, then through the
     * context's resource loader (classpath: and file: locations).
     *
     * @return the absolute file path of the resource
     * @throws FileNotFoundException when no such file is found
     */
    public String getResourceByPath(String pathToResource) throws Exception {
        if (pathToResource == null) {
            throw new FileNotFoundException("null");
        }
        String base = packageConfigPath;
        if (base != null) {
            File file = new File(base, pathToResource);
            if (file.exists()) {
                return file.getAbsolutePath();
            }
        }
        FileSystemXmlApplicationContext ctx = context;
        if (ctx != null) {
            try {
                Resource resource = ctx.getResource(pathToResource);
                if (resource.exists()) {
                    return resource.getFile().getAbsolutePath();
                }
            } catch (BeansException | java.io.IOException e) {
                // not a file resource: reported below
            }
        }
        throw new FileNotFoundException(pathToResource);
    }

    /**
     * Closes the context; beans are no longer available afterwards.
     */
    public synchronized void shutdown() {
        FileSystemXmlApplicationContext ctx = context;
        context = null;
        if (ctx != null) {
            ctx.close();
        }
    }

    /**
     * Reads a property of a gateway configuration (e.g. "keystoreName" of the "keystore"
     * configuration, "gatewayClientInvokingToken" of the "extended" one).
     *
     * @return the property value, or null when the configuration or the property is missing
     */
    public static Object getGlobalErrorProperty(String propertyName, String configId) {
        Object manager = getInstance().getBean(CONFIGURATION_MANAGER_BEAN);
        if (!(manager instanceof IConfigurationManager)) {
            return null;
        }
        Configuration configuration = ((IConfigurationManager) manager).getConfiguration(configId);
        if (configuration == null || configuration.getProperties() == null) {
            return null;
        }
        return configuration.getProperties().get(propertyName);
    }
}
