/*
 * Finds a Locale for the user on the current invoke state. It looks up the gateway user whose
 * entry in the locale reverse index matches the IS user name and uses that user's language. A
 * missing user, a Default user, a server that is not running, or any failed lookup step falls back
 * to the default locale. The default follows the extended configuration's defaultLanguage once
 * initialize or onUpdate has set it, and is English before that. Locales built from languages are
 * cached in a map shared by all instances.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.core.init.ServerBean;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.apigateway.core.observer.ConfigurationObserver;
import com.zallador.apigateway.core.observer.ConfigurationUpdateEvent;
import com.zallador.apigateway.core.persistence.handlers.base.multi.ReverseMapFactory;
import com.zallador.pg.common.IUserLocaleFinder;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 *
 * This implementation of userLocaleFinder determines the locale of the current user from the user's language.
 * If no language is found, the defaultLanguage of the extended configuration is used, or English
 * when that is not set.
 */
public class UserLocaleFinder implements IUserLocaleFinder, ConfigurationObserver {

    /**
     * Looked up lazily from the bean container on the first call to getUserLocale.
     */
    ServerBean serverBean = null;

    private static final Locale locale = new Locale("en");

    private static final String STR_DEFAULT="default";
    private Locale extendedLocale =null;

    /**
     * Static and concurrent, so one Locale per language string is shared across instances and
     * threads; entries are only added.
     */
    private static final Map<String, Locale> userLocaleMap;

    static {
        userLocaleMap=new ConcurrentHashMap<>();
    }

    public void initialize() {
        // Until this runs or an update arrives, getDefaultLocale returns English.
        extendedLocale= new Locale((String)Utils.getConfigurationPropertyValue("extended","defaultLanguage"));
    }

    @Override
    public Locale getUserLocale() {
        User currentUser = InvokeState.getCurrentUser();
        if (serverBean == null) {
            // DO NOT MAKE THIS STATIC
            serverBean = (ServerBean) BeanConfigUtil.getInstance().getBean("serverBean");
        }
        if (currentUser==null ||
                STR_DEFAULT.equalsIgnoreCase(currentUser.getName()) ||
                !serverBean.isRunning()) {
            return getDefaultLocale();
        }

        // The locale reverse index maps the IS user name to gateway user ids; only the first id is
        // used.
        Collection<String> userIds = ReverseMapFactory.getInstance().getReverseMap(ReverseIndexType.locale).get(currentUser.getName());
        if (CollectionUtils.eitherNullOrEmpty(userIds)) {
            return getDefaultLocale();
        }

        UserManager userManager = (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
        com.zallador.apigateway.api.model.umc.User user = userManager.get(userIds.iterator().next());
        if (user == null) {
            return getDefaultLocale();
        }
        String language= user.getLanguage();
        if (StringUtils.isEmpty(language)) {
            return getDefaultLocale();

        }
        // For example, the language fr yields one cached Locale("fr"), which every later call for
        // fr returns.
        return userLocaleMap.computeIfAbsent(language, l->  new Locale(l));

    }

    Locale getDefaultLocale( ){
        if(extendedLocale==null){
            return locale;
        }
        return extendedLocale;
    }

    @Override
    public void onUpdate(ConfigurationUpdateEvent event) {
        String configName=event.getConfigId();
        // Events with no id or for any other configuration are ignored.
        if(configName==null || !"extended".equals(configName)){
            return;
        }
        Iterator<ConfigurationUpdateEvent.ConfigurationChange> keys= event.getChanges().iterator();
        while(keys.hasNext()) {
            ConfigurationUpdateEvent.ConfigurationChange changeObj=keys.next();
            String changedKey= changeObj.getProperty();
            // Only defaultLanguage changes replace the extended locale; when one event holds
            // several, the last one wins.
            if("defaultLanguage".equals(changedKey)){
                extendedLocale= new Locale((String)changeObj.getNewValue());
            }
        }
    }
}
