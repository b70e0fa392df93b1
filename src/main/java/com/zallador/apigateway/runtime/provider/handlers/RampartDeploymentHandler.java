/*
 * Builds the Rampart security configuration for the gateway and engages the Axis2 rampart module
 * on services that ask for it. updateRampartElement drives the build. It first calls
 * createPropertyValues, which collects global settings and keystore and truststore data and sets
 * two flags. It then calls replacePropertyValues, which restores the XML template on the Spring
 * bean definition and fills its $(...) placeholders into rampartConfiguration. Finally it parses
 * that XML into rampartElement and strips the truststore properties if they were flagged.
 * getRampartAssertion runs this build and turns a copy of the result into a policy assertion.
 * handleDeploy relies on the preventCreation flag left by the most recent build.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.runtime.provider.service.soap.PGService;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.service.Service;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisService;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Assertion;
import org.apache.neethi.AssertionBuilderFactory;
import org.apache.neethi.PolicyBuilder;
import org.apache.rampart.policy.builders.RampartConfigBuilder;
import org.jaxen.JaxenException;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Handler to set properties in Rampart Configuration.
 */
public class RampartDeploymentHandler implements IDeploymentHandler<Service> {

   /**
    * Name under which the template's bean definition is looked up and re-registered in
    * replacePropertyValues.
    */
   public static final String BEAN_NAME = "rampartDeploymentHandler";

   private static final PGLoggingResources LOG_RES = new PGLoggingResources(RampartDeploymentHandler.class,
                                                                            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
   private static final PGLogger           logger  = LOG_RES.logger();

   /**
    * Rampart configuration
    *
    */
   protected String                        rampartConfiguration;


   /**
    * Property on the bean definition holding the Rampart XML; getRampartConfigXml reads it and
    * setRampartConfigXml writes it.
    */
   protected static final String RAMPART_CONFIGURATION_ELEMENT_NAME = "rampartConfiguration";

   /**
    * Unsubstituted template, captured on the first replacePropertyValues call and restored before
    * every later substitution, so placeholders can be filled again with new values.
    */
   protected String                        origRampartConfigXml;

   /**
    * Set by createTrustStorePropertyValues when the truststore handle, file, type or password is
    * missing; updateRampartElement then strips the truststore properties from the parsed XML.
    */
   private boolean                         shldDetachTrustStoreProperties = false;

   /**
    * Parsed result of the last updateRampartElement call, or null if parsing failed;
    * getRampartAssertion builds from a clone, so this tree stays as parsed.
    */
   protected OMElement                     rampartElement;

   /**
    * True when the last createPropertyValues call found keystore data missing or hit an exception;
    * handleDeploy then throws instead of engaging Rampart.
    */
   protected boolean                       preventCreation                = false;

   /**
    * Constructor for RampartDeploymentHandler.
    */
   public RampartDeploymentHandler() {
   }

   public void init() {
   }

   /**
    * Handles Deploy.
    */
   @Override
   public boolean handleDeploy(Service service) {
      // Only PGService instances carry the engage flag; any other service passes through, and
      // deployment still reports success.
      if (service instanceof PGService) {

         PGService internalService = (PGService) service;
         boolean shldEngageRampart = internalService.shldEngageRampart();

         if (shldEngageRampart) {
            // preventCreation only reflects the most recent createPropertyValues run, so it is
            // current only after updateRampartElement or getRampartAssertion has run.
            if (preventCreation) {
               throw new PGException(RampartDeploymentHandler.class, "0300.0113", new Object[] {});
            } else {
               engageModule(internalService.getAxisService());
            }
         }
      }
      return true;

   }

   /**
    * Handles Undeploy.
    */
   @Override
   public void handleUndeploy(Service service, boolean shuttingDown) {
   }


   /**
    * Builds the Rampart config Assertion from the updated Rampart Configuration.
    * 
    * @return {Assertion}
    */
   public Assertion getRampartAssertion() {
      Assertion rampartConfigAssertion = null;

      // The keystore settings are read again and the XML is rebuilt on every call, so the
      // assertion follows the current keystore configuration.
      updateRampartElement();

      // rampartElement is null when the substituted XML could not be parsed; the method then
      // returns null instead of an assertion.
      if (rampartElement != null) {
         OMElement clonedRampEl = rampartElement.cloneOMElement();

         AssertionBuilderFactory assertFac = new PolicyBuilder().getAssertionBuilderFactory();
         RampartConfigBuilder rampartConfigBuilder = new RampartConfigBuilder();
         rampartConfigAssertion = rampartConfigBuilder.build(clonedRampEl, assertFac);
      }

      return rampartConfigAssertion;
   }

   /**
    * Collects the global settings and keystore information into a Properties map
    */
   protected Properties createPropertyValues() {

      // Both flags are cleared first, so a failed earlier run does not block deployment once the
      // keystore data is complete.
      preventCreation = false;
      shldDetachTrustStoreProperties = false;
      Properties props = new Properties();
      String signingCertAlias = null;
      // When a lookup returns null the key is left out, and the matching $(...) placeholder stays
      // in the XML as written.
      signingCertAlias =
         (String) BeanConfigUtil.getGlobalErrorProperty("signingAlias", "keystore");
      if (signingCertAlias != null) {
         props.put("pg.RampartDeploymentConfigurator.signingCertAlias", signingCertAlias);
      }

      String usernameTokenUser =
         (String) BeanConfigUtil.getGlobalErrorProperty("usernameTokenUser", "extended");
      if (usernameTokenUser != null) {
         props.put("pg.RampartDeploymentConfigurator.usernameTokenUser", usernameTokenUser);
      }

      String responseTTL =
         (String) BeanConfigUtil.getGlobalErrorProperty("responseTimeToLive", "extended");
      // Without a configured value, the time-to-live defaults to "300", so
      // $(pg.RampartDeploymentConfigurator.responseTimeToLive) becomes 300.
      if (responseTTL == null) {
         props.put("pg.RampartDeploymentConfigurator.responseTimeToLive", "300");
      } else {
         props.put("pg.RampartDeploymentConfigurator.responseTimeToLive", responseTTL);
      }

      IKeystoreManager pgKMgr = null;
      try {
         BeanConfigUtil configUtil = BeanConfigUtil.getInstance();
         pgKMgr = (IKeystoreManager) configUtil.getBean("keystore");

         // Each missing item (type, file, password, or the manager itself) sets preventCreation,
         // but collection goes on, so every gap is logged in one pass.
         if (pgKMgr != null) {
            if (pgKMgr.getKeyStoreType() != null) {
               props.put("pg.RampartDeploymentConfigurator.keystoreType", pgKMgr.getKeyStoreType());
            } else {
               preventCreation = true;
               logger.debugString("Unable to generate Rampart Configuration. "
                                  + "Missing information type for Keystore.");

            }

            File file = pgKMgr.getKeyStoreFile();
            if (file != null) {
               // An absolute path is stored, so the substituted value does not depend on the
               // process working directory.
               props.put("pg.RampartDeploymentConfigurator.keystoreFile", file.getAbsolutePath());
            } else {
               preventCreation = true;
               logger.debugString("Unable to generate Rampart Configuration. " + "Missing information file for Keystore.");
            }

            if (pgKMgr.getKeyStorePwd() != null) {
               props.put("pg.RampartDeploymentConfigurator.keystorePassword", pgKMgr.getKeyStorePwd());
            } else {
               preventCreation = true;
               logger.debugString("Unable to generate Rampart Configuration. "
                                  + "Missing information password for Keystore.");
            }
            // Truststore gaps never set preventCreation; they only mark the truststore properties
            // for removal.
            createTrustStorePropertyValues(props, pgKMgr);
         } else {
            preventCreation = true;
            logger.debugString("Unable to generate Rampart Configuration. "
                               + "Missing information Keystore Manager for Keystore");
         }

      } catch (Throwable t) {
         // Any exception or error while reading the keystore bean blocks Rampart creation; the
         // properties gathered so far are still returned.
         preventCreation = true;
         logger.error("0300.0114", t.getMessage(), t);
      }

      return props;
   }

   /**
    * A missing handle or file stops early and marks removal. A missing type or password also marks
    * removal, but only after the file entry has been added to props.
    */
   private void createTrustStorePropertyValues(Properties props, IKeystoreManager pgKMgr) {

      try {
         String tstHandle = pgKMgr.getTrustStoreHandle();

         // if there is no trust store handle, this means that there is no trust store
         if (StringUtils.isEmpty(tstHandle)) {
            shldDetachTrustStoreProperties = true;
            return;
         }

         File file = pgKMgr.getTrustStoreFile();
         if (file != null) {
            props.put("pg.RampartDeploymentConfigurator.truststoreFile", file.getAbsolutePath());
         } else {
            shldDetachTrustStoreProperties = true;
            return;
         }

         if (pgKMgr.getTrustStoreType() != null) {
            props.put("pg.RampartDeploymentConfigurator.truststoreType", pgKMgr.getTrustStoreType());
         } else {
            shldDetachTrustStoreProperties = true;
            logger.debugString("Unable to generate Rampart Configuration. "
                               + "Missing information trustore-type for Truststore.");
         }

         if (pgKMgr.getTrustStorePwd() != null) {
            props.put("pg.RampartDeploymentConfigurator.truststorePassword", pgKMgr.getTrustStorePwd());
         } else {
            shldDetachTrustStoreProperties = true;
            logger.debug("Unable to generate Rampart Configuration. "
                         + "Missing information trustore-password for Truststore");
         }
      } catch (Throwable t) {
         // Failures are only logged; the detach flag keeps whatever value it held before the
         // exception.
         logger.error("0050.0002", t.getMessage(), t);

      }
   }

   /**
    * Replaces the $(...) placeholders of the original Rampart configuration with the given
    * properties and stores the result in rampartConfiguration.
    * 
    * @param props
    */
   protected void replacePropertyValues(Properties props) {
      BeanConfigUtil config = BeanConfigUtil.getInstance();
      BeanDefinition bDef = config.getBeanDefinition(BEAN_NAME);

      // Without a bean definition named BEAN_NAME, nothing is substituted and rampartConfiguration
      // keeps its injected or previous value.
      if (bDef != null) {
         // The first call captures the template while it still holds its placeholders.
         if (origRampartConfigXml == null) {
            origRampartConfigXml = getRampartConfigXml(bDef);
         }

         try {
            // always reset to the original after which actual replacement happens
            setRampartConfigXml(origRampartConfigXml, (AbstractBeanDefinition) bDef);

            // A throwaway context gives the placeholder configurer a bean factory that contains
            // only this definition.
            GenericApplicationContext ctx = new GenericApplicationContext();
            ctx.registerBeanDefinition(BEAN_NAME, bDef);

            PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();

            // placeholders without a matching property are left untouched
            cfg.setIgnoreUnresolvablePlaceholders(true);
            cfg.setProperties(props);
            // With prefix $( and suffix ), a value written as
            // $(pg.RampartDeploymentConfigurator.keystoreType) is replaced by that property, for
            // instance JKS.
            cfg.setPlaceholderPrefix("$(");
            cfg.setPlaceholderSuffix(")");
            cfg.postProcessBeanFactory(ctx.getBeanFactory());

            // The definition is read back from the context after processing to pick up the
            // substituted XML.
            bDef = ctx.getBeanDefinition(BEAN_NAME);

            rampartConfiguration = getRampartConfigXml(bDef);

         } catch (BeansException be) {
            // On failure rampartConfiguration keeps its previous value, while the bean definition
            // has already been reset to the template.
            logger.error("0300.0115", be.getMessage(), be);
         }
      }
   }

   /**
    * Detaches every ramp:property element that names the merlin truststore type, file or password,
    * wherever it sits in the tree. The ramp prefix is bound to the Rampart policy namespace for
    * each expression.
    */
   protected void removeTrustStorePropertyValues(OMElement rampartConfigElement) {

      if (rampartConfigElement != null) {
         try {
            AXIOMXPath tsType =
               new AXIOMXPath(
                     "//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.type']");
            tsType.addNamespace("ramp", "http://ws.apache.org/rampart/policy");

            AXIOMXPath tsFile =
               new AXIOMXPath(
                     "//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.file']");
            tsFile.addNamespace("ramp", "http://ws.apache.org/rampart/policy");

            AXIOMXPath tsPassword =
               new AXIOMXPath(
                     "//ramp:property[@name='org.apache.ws.security.crypto.merlin.truststore.password']");
            tsPassword.addNamespace("ramp", "http://ws.apache.org/rampart/policy");


            // Matches are collected first and detached afterwards; an empty result leaves the tree
            // unchanged.
            List tsTypeElement = tsType.selectNodes(rampartConfigElement);
            if (tsTypeElement != null && tsTypeElement.size() > 0) {
               Iterator it = tsTypeElement.iterator();
               while (it.hasNext()) {
                  OMElement property = (OMElement) it.next();
                  property.detach();
               }
            }

            List tsFileElements = tsFile.selectNodes(rampartConfigElement);
            if (tsFileElements != null && tsFileElements.size() > 0) {
               Iterator it = tsFileElements.iterator();
               while (it.hasNext()) {
                  OMElement property = (OMElement) it.next();
                  property.detach();
               }
            }

            List tsPasswordElements = tsPassword.selectNodes(rampartConfigElement);
            if (tsPasswordElements != null && tsPasswordElements.size() > 0) {
               Iterator it = tsPasswordElements.iterator();
               while (it.hasNext()) {
                  OMElement property = (OMElement) it.next();
                  property.detach();
               }
            }
         } catch (JaxenException e) {
            // An XPath error is logged, and any properties not yet detached stay in the element.
            logger.error("0300.0116", e.getMessage(), e);
         }
      }
   }



   /**
    * Takes the rampart module from the shared Axis configuration and engages it unless the service
    * already has it, so repeated deploys do not engage it twice.
    */
   protected void engageModule(AxisService inSvc) {
      BeanConfigUtil configUtil = BeanConfigUtil.getInstance();
      PGConfiguration pgConfiguration = (PGConfiguration) configUtil.getBean("pgconfiguration");
      if (!inSvc.isEngaged("rampart")) {
         try {
            AxisModule mod = pgConfiguration.getAxisConfiguration().getModule("rampart");
            // A missing module is only logged; the service deploys without Rampart, and
            // handleDeploy still returns true.
            if (mod == null) {
               logger.fatalString("Axis was unable to load module {0}rampart");
            } else {
               inSvc.engageModule(mod);
            }
         } catch (AxisFault axisFault) {
            // An engage failure fails the deployment, so the service never runs without Rampart.
            throw new PGException(RampartDeploymentHandler.class, axisFault, "0001.0062", new Object[] { "rampart" });
         }
      }
   }

   /**
    * Sets the rampartConfiguration.
    * 
    * @param rampartConfig The rampartConfiguration to set
    */
   public void setRampartConfiguration(String rampartConfig) {
      // Null or empty input is ignored, and the previous configuration is kept.
      if (rampartConfig != null && rampartConfig.length() > 0) this.rampartConfiguration = rampartConfig;
   }

   /**
    * Returns the rampartConfiguration.
    * 
    * @return String
    */
   public String getRampartConfiguration() {
      return rampartConfiguration;
   }

   /**
    * Returns the empty string when the definition has no such property; the cast requires the
    * value to be a TypedStringValue, which is how setRampartConfigXml stores it.
    */
   protected String getRampartConfigXml(BeanDefinition beanDef) {
      String rampCfg = "";

      MutablePropertyValues pValues = beanDef.getPropertyValues();
      if (pValues != null) {
         PropertyValue pValue = pValues.getPropertyValue(RAMPART_CONFIGURATION_ELEMENT_NAME);
         if (pValue != null) {
            rampCfg = ((TypedStringValue) pValue.getValue()).getValue();
         }
      }
      return rampCfg;
   }

   protected void setRampartConfigXml(String rampCfgXml, AbstractBeanDefinition beanDef) {
      MutablePropertyValues propVal = beanDef.getPropertyValues();
      // addPropertyValue replaces any existing entry with the same name, so the template
      // overwrites the substituted XML.
      propVal.addPropertyValue(new PropertyValue(RAMPART_CONFIGURATION_ELEMENT_NAME, new TypedStringValue(
                  rampCfgXml)));
   }

   public boolean shldPreventCreation() {
      return preventCreation;
   }

   public void updateRampartElement() {
      Properties props = createPropertyValues();

      // createPropertyValues always adds at least the response time-to-live, so substitution runs
      // on every call.
      if (props != null && props.size() > 0) {
         replacePropertyValues(props);
      }
      try {

         // Parses whatever rampartConfiguration now holds; if substitution was skipped or failed,
         // this is the injected or previous XML.
         rampartElement = AXIOMUtil.stringToOM(rampartConfiguration);
         // Truststore properties are removed from the parsed tree only; the rampartConfiguration
         // string still contains them.
         if (shldDetachTrustStoreProperties) {
            removeTrustStorePropertyValues(rampartElement);
         }

      } catch (XMLStreamException e) {
         // A parse failure clears rampartElement, which makes getRampartAssertion return null.
         rampartElement = null;
         logger.error("0300.0112", e.getMessage(), e);
      }

   }
}
