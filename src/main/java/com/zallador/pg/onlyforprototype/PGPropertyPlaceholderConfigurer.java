package com.zallador.pg.onlyforprototype;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * The property placeholder configurer of the gateway's Spring context. Besides resolving
 * placeholders it keeps the merged properties, so code outside the context can read them through
 * {@link #getInstance()}.
 */
public class PGPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    private static volatile PGPropertyPlaceholderConfigurer instance;

    private volatile Properties allProperties = new Properties();

    public PGPropertyPlaceholderConfigurer() {
        instance = this;
    }

    /**
     * @return the configurer of the running context (an empty one before the context is built).
     */
    public static PGPropertyPlaceholderConfigurer getInstance() {
        PGPropertyPlaceholderConfigurer current = instance;
        if (current == null) {
            synchronized (PGPropertyPlaceholderConfigurer.class) {
                if (instance == null) {
                    instance = new PGPropertyPlaceholderConfigurer();
                }
                current = instance;
            }
        }
        return current;
    }

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
            throws BeansException {
        Properties copy = new Properties();
        copy.putAll(props);
        allProperties = copy;
        super.processProperties(beanFactoryToProcess, props);
    }

    /**
     * @return the merged properties the context was configured with.
     */
    public Properties getAllProperties() {
        return allProperties;
    }
}
