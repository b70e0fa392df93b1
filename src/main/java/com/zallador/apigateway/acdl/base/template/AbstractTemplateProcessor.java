/*
 * Renders a policy's HTML through FreeMarker by loading "template.html" from a folder named by the
 * subclass's template key, inside the policy templates store location. It then fills the template
 * with the subclass's token map. getHTML asks for the key before the token map, and it swallows
 * every failure after printing the stack trace.
 */
package com.zallador.apigateway.acdl.base.template;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.IPolicyTemplatesStore;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

public abstract class AbstractTemplateProcessor implements PolicyHTMLTemplateProcessor {

    @Override
    public String getHTML() {
        StringWriter buffer = new StringWriter();
        try {
            IPolicyTemplatesStore templateStore = (IPolicyTemplatesStore)BeanConfigUtil.getInstance().getBean("policyTemplatesStore");
            Configuration cfg = new Configuration();
            File f = templateStore.getPolicyTemplatesStoreLocation();
            cfg.setDirectoryForTemplateLoading(new File(f.getAbsolutePath()+"/"+getTemplateKey()));

            cfg.setDefaultEncoding("UTF-8");
            // With the rethrow handler, template errors become exceptions instead of inline error
            // text, so they land in the catch below.
            cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);

            Template template = cfg.getTemplate("template.html");

            Map<String, Object> tokenMap = getTokenMap();

            template.process(tokenMap, buffer);

        } catch (Throwable t) {
            t.printStackTrace();
        }
        // After a failure this returns whatever was written so far, which can be an empty string.
        return buffer.toString();
    }

    protected abstract Map<String, Object> getTokenMap();

    protected abstract String getTemplateKey();
}
