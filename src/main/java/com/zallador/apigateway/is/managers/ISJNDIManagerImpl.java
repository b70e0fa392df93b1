/*
 * Maps JNDI provider alias objects to and from Integration Server pipelines and runs the
 * wm.server.jndi services that store, read, delete and test those aliases and list their
 * templates. Each public method builds an IData input, calls Service.doInvoke and converts the
 * reply. create and update share createOrUpdateISJNDIObj, while get and getAll share
 * convertIDatatoJNDI. Service failures are rethrown as ISJNDIException with a fixed message,
 * except in get, which returns null, and testJNDI, which reports them inside its result. No state
 * is kept between calls beyond the static constants and the logger.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.api.model.jms.JNDITemplate;
import com.zallador.apigateway.api.model.jms.JNDITestLookup;
import com.zallador.apigateway.core.jms.ISJNDIManager;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ISJNDIManagerImpl implements ISJNDIManager {
    
    /**
     * Checked exception carrying only a fixed text; the service error is not attached as a cause,
     * so where it is needed it is logged before the throw.
     */
    public static class ISJNDIException extends Exception {

        public ISJNDIException(String s) {
            super(s);
        }
    }
    
    /**
     * Key under which the reply of the read service, called with no alias name, holds the array of
     * alias records walked by getAll.
     */
    private final static String ALIAS_DATA_ARY = "aliasDataAry";
    
    /**
     * Replies name the alias under aliasName, while requests send it under jndiAliasName, so
     * reading and writing use different constants.
     */
    private static final String ALIAS_NAME = "aliasName";
    
    private static final String CONTEXT = "context";
    
    private static final String DELETE_JNDI_ALIAS_DATA = "deleteJNDIAliasData";
    
    private static final String DESCRIPTION = "description";
    
    private static final String GET_JNDI_ALIAS_DATA = "getJNDIAliasData";
    
    private static final String GET_JNDI_ALIAS_TEMPLATES = "getJNDIAliasTemplates";
    
    private final static String INITIAL_CONTEXT_FACTORY = "initialContextFactory";
    
    private static final String JNDI_ALIAS_NAME = "jndiAliasName";
    
    private static final String JNDI_LOOKUP_DATA = "jndiLookupData";
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISJNDIManagerImpl.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    
    private static final String MESSAGES = "messages";
    
    private static final String NAME = "name";
    
    private static final String NAME_CLASS_PAIR = "nameClassPair";
    
    private static final String OTHER_PROPS = "otherProps";
    
    private final static String PROVIDER_URL = "providerURL";
    
    private final static String PROVIDER_URL_FAILOVER_LIST = "providerURLFailoverList";
    
    private final static String SECURITY_CREDENTIALS = "securityCredentials";
    
    private final static String SECURITY_PRINCIPAL = "securityPrincipal";
    
    /**
     * isNew and passwordChanged go to the set service as strings, not booleans, and are not part
     * of the alias model.
     */
    private final static String IS_NEW  = "isNew";
    
    private final static String PASSWORD_CHANGED  = "passwordChanged";
    
    private final static String TRUST_STORE_ALIAS = "trustStoreAlias";
    
    private final static String KEY_STORE_ALIAS = "keyStoreAlias";
    
    private final static String KEY_ALIAS = "keyAlias";
    
    private final static String TRUST_STORE_PROP = "trustStoreProp";
    
    private final static String TRUST_STORE_PWD_PROP = "trustStorePwdProp";
    
    private final static String KEY_STORE_PROP = "keyStoreProp";
    
    private final static String KEY_STORE_FORMAT_PROP = "keyStoreFormatProp";
    
    private final static String KEY_STORE_PWD_PROP = "keyStorePwdProp";
    
    private final static String PRIVATE_KEY_PROP = "privateKeyProp";
    
    private final static String IS_SSL = "isSSL";
    
    private static final String SET_JNDI_ALIAS_DATA = "setJNDIAliasData";
    
    private static final String TEMPLATES = "templates";
    
    private static final String TEST = "test";
    
    private static final String TEST_JNDI_LOOKUP = "testJNDILookup";
    
    private static final String URL = "url";
    
    /**
     * Service folder that every call in this class invokes; the constants ending in DATA,
     * TEMPLATES and LOOKUP name services in it, and the others name pipeline keys.
     */
    private final static String WM_SERVER_JNDI = "wm.server.jndi";
    
    
    private static final PGLogger logger = LOG_RES.logger();
    
    /**
     * Marks the alias as new with the string "true" and passes null as the password-changed flag.
     */
    @Override
    public void create(JNDIProviderAlias jndiConfiguration) throws Exception {

        createOrUpdateISJNDIObj(jndiConfiguration, "true", null);
    }

    /**
     * Marks the alias as existing with "false" and forwards isPasswordChanged unchanged to the
     * passwordChanged key.
     */
    @Override
    public void update(JNDIProviderAlias jndiConfiguration, String isPasswordChanged) throws Exception {

        createOrUpdateISJNDIObj(jndiConfiguration, "false", isPasswordChanged);

       
    }
    
    /**
     * Only the alias name is sent, so the other fields of the argument have no effect on what is
     * deleted.
     */
    public void delete(JNDIProviderAlias jndiConfiguration) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, JNDI_ALIAS_NAME, jndiConfiguration.getJndiAliasName());
        // Destroying the cursor only releases it; the value already put stays in input, which is
        // what the service receives.
        inputCursor.destroy();
        try {
            Service.doInvoke(WM_SERVER_JNDI, DELETE_JNDI_ALIAS_DATA, input);
        } catch (Exception e) {
            logger.errorString(e.getMessage());
            throw new ISJNDIException("Unable to delete JNDI settings");
        }
    }

    /**
     * Returns null, after logging, when the call or the conversion fails, so callers must check
     * for null.
     */
    @Override
    public JNDIProviderAlias get(String jndiAliasName) {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, JNDI_ALIAS_NAME, jndiAliasName);
        inputCursor.destroy();
        IData output = IDataFactory.create();
        try {
            output = Service.doInvoke(WM_SERVER_JNDI, GET_JNDI_ALIAS_DATA, input);
            // With a name given, the reply's top-level keys are read as a single alias record.
            JNDIProviderAlias jndiProviderAlias = convertIDatatoJNDI(output);
            return jndiProviderAlias;
        } catch (Exception e) {
            logger.errorString(e.getMessage());
            return null;
        }
        
    }

    @Override
    public List<JNDIProviderAlias> getAll() throws Exception {
        IData output = IDataFactory.create();
        List<JNDIProviderAlias> jndiList = new ArrayList<>();
        try {
            // The same read service is called with an empty input; the result is then read as an
            // array under aliasDataAry.
            output = Service.doInvoke(WM_SERVER_JNDI, GET_JNDI_ALIAS_DATA, IDataFactory.create());
        } catch (Exception e) {
            logger.errorString(e.getMessage());
            throw new ISJNDIException("Unable to get all the JNDI settings");
        }
        IData[] jndiIdataList = IDataUtil.getIDataArray(output.getCursor(), ALIAS_DATA_ARY);
        // Records are converted in reply order, so the list keeps the order the service returned.
        for (IData jndi : jndiIdataList) {
            JNDIProviderAlias jndiProviderAlias = convertIDatatoJNDI(jndi);
            jndiList.add(jndiProviderAlias);
        }
        return jndiList;

    }
    
    /**
     * Copies each known key as a String; a key absent from the record leaves that property null,
     * and a value of another type fails the cast with ClassCastException.
     */
    private JNDIProviderAlias convertIDatatoJNDI(IData jndi) {

        JNDIProviderAlias jndiProviderAlias = new JNDIProviderAlias();
        IDataCursor jndiCursor = jndi.getCursor();
        jndiProviderAlias.setJndiAliasName((String) IDataUtil.get(jndiCursor, ALIAS_NAME));
        jndiProviderAlias.setDescription((String) IDataUtil.get(jndiCursor, DESCRIPTION));
        jndiProviderAlias.setInitialContextFactory((String) IDataUtil.get(jndiCursor, INITIAL_CONTEXT_FACTORY));
        jndiProviderAlias.setOtherProps((String) IDataUtil.get(jndiCursor, OTHER_PROPS));
        jndiProviderAlias.setProviderURL((String) IDataUtil.get(jndiCursor, PROVIDER_URL));
        jndiProviderAlias.setProviderURLFailoverList((String) IDataUtil.get(jndiCursor, PROVIDER_URL_FAILOVER_LIST));
        jndiProviderAlias.setSecurityCredentials((String) IDataUtil.get(jndiCursor, SECURITY_CREDENTIALS));
        jndiProviderAlias.setSecurityPrincipal((String) IDataUtil.get(jndiCursor, SECURITY_PRINCIPAL));
        jndiProviderAlias.setTrustStoreAlias((String) IDataUtil.get(jndiCursor, TRUST_STORE_ALIAS));
        jndiProviderAlias.setKeyStoreAlias((String) IDataUtil.get(jndiCursor, KEY_STORE_ALIAS));
        jndiProviderAlias.setKeyAlias((String) IDataUtil.get(jndiCursor, KEY_ALIAS));
        jndiProviderAlias.setTrustStoreProp((String) IDataUtil.get(jndiCursor, TRUST_STORE_PROP));
        jndiProviderAlias.setTrustStorePwdProp((String) IDataUtil.get(jndiCursor, TRUST_STORE_PWD_PROP));
        jndiProviderAlias.setKeyStoreProp((String) IDataUtil.get(jndiCursor, KEY_STORE_PROP));
        jndiProviderAlias.setKeyStoreFormatProp((String) IDataUtil.get(jndiCursor, KEY_STORE_FORMAT_PROP));
        jndiProviderAlias.setKeyStorePwdProp((String) IDataUtil.get(jndiCursor, KEY_STORE_PWD_PROP));
        jndiProviderAlias.setPrivateKeyProp((String) IDataUtil.get(jndiCursor, PRIVATE_KEY_PROP));
        jndiProviderAlias.setIsSSL((String) IDataUtil.get(jndiCursor, IS_SSL));

        return jndiProviderAlias;
    }
    
    /**
     * Does not throw for a failed test: any exception from the call or from reading the reply
     * becomes a result with test set to "Failure".
     */
    @Override
    public  JNDITestLookup testJNDI(String jndiId) throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, JNDI_ALIAS_NAME, jndiId);
        inputCursor.destroy();
        JNDITestLookup jndiTestLookup = new JNDITestLookup();
        IData output = IDataFactory.create();
        try {
            output = Service.doInvoke(WM_SERVER_JNDI, TEST_JNDI_LOOKUP, input);
            IDataCursor outputCursor = output.getCursor();
            jndiTestLookup.setJndiAliasName((String) IDataUtil.get(outputCursor, JNDI_ALIAS_NAME));
            // Only the first message is kept; if the messages array is absent this throws and the
            // catch below builds the failure result instead.
            jndiTestLookup.setMessages(((String[]) IDataUtil.get(outputCursor, MESSAGES))[0]);
            jndiTestLookup.setTest((String) IDataUtil.get(outputCursor, TEST));
            
            IData[] jndiLookupDataArray = (IData[]) IDataUtil.get(outputCursor, JNDI_LOOKUP_DATA);
            // A reply without lookup data leaves the result's list as JNDITestLookup created it.
            if (jndiLookupDataArray != null) {
                for (IData jndiLookupData : jndiLookupDataArray) {
                    IDataCursor cursor = jndiLookupData.getCursor();
                    // Each entry adds its nameClassPair string, in reply order.
                    jndiTestLookup.getJndiLookupData().add((String) IDataUtil.get(cursor, NAME_CLASS_PAIR));
                    cursor.destroy();
                }
            }
            outputCursor.destroy();
        } catch (Exception e) {
            // Overwrites messages, test and alias name, but entries already added to the lookup
            // list stay; for example an exception with a null message and id "a1" yields the
            // message "Test has been failed for a1".
            jndiTestLookup.setMessages(
                    (e.getMessage() != null) ? e.getMessage() : "Test has been failed for " + jndiId);
            jndiTestLookup.setTest("Failure");
            jndiTestLookup.setJndiAliasName(jndiId);
        }

        return jndiTestLookup;
    }

    @Override
    public List<JNDITemplate> getJNDITemplates() throws Exception {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        // The input is sent with no keys.
        inputCursor.destroy();
        List<JNDITemplate> templatesList = new ArrayList<>();

        IData output = IDataFactory.create();
        try {
            output = Service.doInvoke(WM_SERVER_JNDI, GET_JNDI_ALIAS_TEMPLATES, input);
            IDataCursor outputCursor = output.getCursor();
            IData[] templatesArray = (IData[]) IDataUtil.get(outputCursor, TEMPLATES);


            // A missing templates array makes this loop throw, and the catch turns that into
            // ISJNDIException like any other failure.
            for (IData template : templatesArray) {
                IDataCursor cursor = template.getCursor();
                JNDITemplate jndiTemplate = new JNDITemplate();
                jndiTemplate.setName((String) IDataUtil.get(cursor, NAME));
                jndiTemplate.setContext((String) IDataUtil.get(cursor, CONTEXT));
                jndiTemplate.setUrl((String) IDataUtil.get(cursor, URL));
                jndiTemplate.setOtherProps((String) IDataUtil.get(cursor, OTHER_PROPS));
                templatesList.add(jndiTemplate);
                cursor.destroy();
            }
            outputCursor.destroy();
        } catch (Exception e) {
            // Unlike the other failing paths, nothing is logged here before the rethrow.
            throw new ISJNDIException("Unable to get JNDI templates");
        }

        return templatesList;

    }
    
    /**
     * Copies the alias fields onto the same pipeline keys that convertIDatatoJNDI reads, adds the
     * isNew and passwordChanged flags, and sends all of it to the set service in one call.
     */
    private void createOrUpdateISJNDIObj(JNDIProviderAlias jndiProviderAlias , String isNew , String isPasswordChanged) throws Exception
    {
        IData input = IDataFactory.create();
        IDataCursor inputCursor = input.getCursor();
        IDataUtil.put(inputCursor, JNDI_ALIAS_NAME, jndiProviderAlias.getJndiAliasName());
        IDataUtil.put(inputCursor, DESCRIPTION, jndiProviderAlias.getDescription());
        IDataUtil.put(inputCursor, INITIAL_CONTEXT_FACTORY, jndiProviderAlias.getInitialContextFactory());
        IDataUtil.put(inputCursor, PROVIDER_URL, jndiProviderAlias.getProviderURL());
        String providerURLFailover = jndiProviderAlias.getOtherProps();
        if(providerURLFailover != null)
        {
            String[] providerURLFailoverArr = providerURLFailover.split(",");
            IDataUtil.put(inputCursor, PROVIDER_URL_FAILOVER_LIST, providerURLFailoverArr);
        }
        IDataUtil.put(inputCursor, PROVIDER_URL_FAILOVER_LIST, jndiProviderAlias.getProviderURLFailoverList());
        IDataUtil.put(inputCursor, SECURITY_PRINCIPAL, jndiProviderAlias.getSecurityPrincipal());
        IDataUtil.put(inputCursor, SECURITY_CREDENTIALS, jndiProviderAlias.getSecurityCredentials());
        
        String otherProps = jndiProviderAlias.getOtherProps();
        // Parses otherProps as comma-separated key=value pairs placed directly as top-level
        // pipeline keys; for "a=1,b=2,c,x=y=z" only a and b are put, since "c" splits into one
        // part and "x=y=z" into three. Parts are not trimmed, so " b=2" gives the key " b".
        if (otherProps != null && !otherProps.trim().isEmpty()) {
            String[] otherPropsArray = otherProps.split(",");
            Arrays.stream(otherPropsArray).forEach(eachProperty -> {
                String[] keyValuePair = eachProperty.split("=");
                if (keyValuePair.length == 2) {
                    // IDataUtil.put replaces an existing key, so a pair named like one of the
                    // fixed keys put after this loop, such as keyAlias, is overwritten by that
                    // later put.
                    IDataUtil.put(inputCursor, keyValuePair[0], keyValuePair[1]);
                }
            });
        }
        IDataUtil.put(inputCursor, TRUST_STORE_ALIAS, jndiProviderAlias.getTrustStoreAlias());
        IDataUtil.put(inputCursor, KEY_STORE_ALIAS, jndiProviderAlias.getKeyStoreAlias());
        IDataUtil.put(inputCursor, KEY_ALIAS, jndiProviderAlias.getKeyAlias());
        IDataUtil.put(inputCursor, TRUST_STORE_PROP, jndiProviderAlias.getTrustStoreProp());
        IDataUtil.put(inputCursor, TRUST_STORE_PWD_PROP, jndiProviderAlias.getTrustStorePwdProp());
        IDataUtil.put(inputCursor, KEY_STORE_PROP, jndiProviderAlias.getKeyStoreProp());
        IDataUtil.put(inputCursor, KEY_STORE_FORMAT_PROP, jndiProviderAlias.getKeyStoreFormatProp());
        IDataUtil.put(inputCursor, KEY_STORE_PWD_PROP, jndiProviderAlias.getKeyStorePwdProp());
        IDataUtil.put(inputCursor, PRIVATE_KEY_PROP, jndiProviderAlias.getPrivateKeyProp());
        IDataUtil.put(inputCursor, IS_SSL, jndiProviderAlias.getIsSSL());
        IDataUtil.put(inputCursor, IS_NEW, isNew);
        IDataUtil.put(inputCursor, PASSWORD_CHANGED, isPasswordChanged);
        // The cursor is released before the invoke; the values already put remain in input.
        inputCursor.destroy();
        try {
            Service.doInvoke(WM_SERVER_JNDI, SET_JNDI_ALIAS_DATA, input);
        } catch (Exception e) {
            logger.errorString(e.getMessage());
            throw new ISJNDIException("Unable to create or update JNDI settings");
        }
    }

}
