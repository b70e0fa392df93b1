package com.zallador.pg.config.beans;

/**
 * Gives the beans and resources of the gateway's bean context.
 */
public interface IBeanProvider {

    void init() throws Exception;

    Object getBean(String beanName);

    String getResourceByPath(String pathToResource) throws Exception;

    boolean isContextLoaded();
}
