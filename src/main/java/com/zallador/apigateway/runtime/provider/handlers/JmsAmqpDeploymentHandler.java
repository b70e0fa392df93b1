/*
 * Hands deploy and undeploy of a service to the bean registered under
 * ISJmsAmqpDeploymentHandler.BEAN_NAME. The bean is looked up once, when this handler is built,
 * and kept for its lifetime. The deploy result and the shutdown flag pass through unchanged.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.service.Service;

/**
 * Deployment handler to handle JMSRouting and AMQPRouting native policy
 * deployment. This class delegates the deployment/undeployment to the
 * ISJmsAmqpDeploymentHandler bean.
 */
public class JmsAmqpDeploymentHandler implements
        IDeploymentHandler<Service>{
    
    /**
     * Raw-typed delegate, set only in the constructor.
     */
    private ISJmsAmqpDeploymentHandler isJmsAmqpDeploymentHandler = null;
    
    /**
     * The bean must be resolvable through BeanConfigUtil at the time this handler is created,
     * because the lookup is not repeated later.
     */
    public JmsAmqpDeploymentHandler() {
        isJmsAmqpDeploymentHandler = (ISJmsAmqpDeploymentHandler) BeanConfigUtil
                .getInstance().getBean(ISJmsAmqpDeploymentHandler.BEAN_NAME);
    }

    @Override
    public boolean handleDeploy(Service service) {
       return isJmsAmqpDeploymentHandler.handleDeploy(service);
    }

    @Override
    public void handleUndeploy(Service service, boolean shuttingDown) {
        isJmsAmqpDeploymentHandler.handleUndeploy( service, shuttingDown);
    }
}
