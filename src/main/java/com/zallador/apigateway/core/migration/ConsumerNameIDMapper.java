/*
 * A FreeMarker template method that maps an application name to its application ID. The text of
 * all node arguments is joined into one name. It is looked up first with a query on the name
 * field, then with a plain name search. The ID of the first match is returned, and no match ends
 * in an IllegalArgumentException.
 */
package com.zallador.apigateway.core.migration;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.w3c.dom.Node;

public class ConsumerNameIDMapper implements TemplateMethodModelEx {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConsumerNameIDMapper.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        StringBuilder buf = new StringBuilder();
        for (Object arg : arguments) {
            Node node = ((NodeModel) arg).getNode();
            buf.append(node.getTextContent());
        }

        String name = buf.toString();

        // Backslashes are doubled for the query, so a name such as a\b is queried as a\\b. The
        // fallback lookup below passes the name unchanged.
        List<Application> applicationList = getApplicationManager()
                .getApplicationByQuery(new String[]{"name", "applicationID"}, "name", name.replace("\\", "\\\\"));

        //if application not found, try to find by name
        if (CollectionUtils.eitherNullOrEmpty(applicationList)) {
            applicationList = getApplicationManager().getApplicationsByName(name);
        }

        if (CollectionUtils.eitherNullOrEmpty(applicationList)) {
            throw new IllegalArgumentException("Invalid Application - " + buf.toString());
        }


        // When several applications match, only the first one's ID is returned.
        String applicationID = applicationList.get(0).getApplicationID();
        LOG_RES.logger().trace("0003.8888", "Application name - " + name + ", application id - " + applicationID);
        return applicationID;
    }

    private ApplicationManager getApplicationManager() {
        // The manager is fetched from the bean registry on every call instead of being held in a
        // field.
        return (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
    }
}
