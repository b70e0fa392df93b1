/*
 * Brings up the gateway's Axis2 side at startup. It deploys every active package from the
 * persistence handler, then fetches the shared AxisConfiguration through the
 * configurationcontextsupplier bean. To that configuration it adds dispatchers on the inbound
 * phases, message builders and a formatter for binary and multipart content, an optional
 * attachments lifecycle manager, and finally a REST dispatcher. The persistence handler must be
 * set through its setter before initialize runs. Deployment failures never stop the later Axis2
 * setup, because deployer catches its own exceptions and the loop catches the rest.
 */
package com.zallador.apigateway.is.init.handler;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.persistence.handlers.PackagePersistanceHandler;
import com.zallador.apigateway.is.rest.resource.handler.GatewayBeanHolder;
import com.zallador.apigateway.packages.Package;
import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.axis2.PGLifeCycleManager;
import com.zallador.pg.axis2.builder.PGMultipartFormDataBuilder;
import com.zallador.pg.axis2.soap2rest.PGRestDispatcher;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.dispatch.PGVersionURLBasedDispatcher;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageState;
import com.wm.util.LocalizedException;

import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.dispatchers.SOAPMessageBodyBasedDispatcher;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.format.BinaryBuilder;
import org.apache.axis2.format.BinaryFormatter;

public class PackageInitializer implements Initializer {
    private PackagePersistanceHandler packagePersistenceHandler;
    
    @Override
    public void initialize() {
       // toList yields an immutable snapshot of the packages whose getActive is true;
       // getPackagePersistenceHandler returns null until the setter has run, so calling initialize
       // first fails here.
       List<Package> activePackages = FluentIterable.from(this.getPackagePersistenceHandler().getAll()).filter(activePackageFilter).toList();

       for (Package apackage: activePackages) 
       {
          try 
          {
              // The returned Boolean is ignored; each package is attempted in turn whatever
              // happened to the earlier ones.
              deployer.apply(apackage);
          }
          catch (Exception e) 
          {
             
          }
       }
       
       IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier) BeanConfigUtil.getInstance().getBean("configurationcontextsupplier");
       ConfigurationContext configurationContext = configContextSupplier.getConfigurationContext();
       AxisConfiguration axisConfiguration = configurationContext.getAxisConfiguration();
       List<Phase> inFlowPhases = axisConfiguration.getInFlowPhases();
       // Only a phase named exactly Transport is changed; if none matches, neither dispatcher is
       // added, and each matching phase gets its own pair.
       for (Phase inFlowPhase : inFlowPhases) 
       {
    	    if ("Transport".equals(inFlowPhase.getName())) 
    	    {
    	            /* 
    	             * Insert it at the start of Transport
    	             */
    	            inFlowPhase.addHandler(new PGVersionURLBasedDispatcher(),0);
    	            
    	            /* Append it at the end of Transport
    	             */
    	            inFlowPhase.addHandler(new SOAPMessageBodyBasedDispatcher());
    	    }
       }
       
       
       // Content of type application/octet-stream gets both a binary builder and a binary
       // formatter, while multipart/form-data gets only a builder here.
       axisConfiguration.addMessageBuilder("application/octet-stream"
               , new BinaryBuilder());
 
       axisConfiguration.addMessageFormatter("application/octet-stream"
               , new BinaryFormatter());

       axisConfiguration.addMessageBuilder("multipart/form-data"
               , new PGMultipartFormDataBuilder());
       
       String suppressISLCM = (String)Utils.getConfigurationPropertyValue("extended", "pg.suppress.IS.lcm");
       // Boolean.parseBoolean is true only for "true" in any letter case, so a missing (null) or
       // any other value leaves the attachments lifecycle manager unchanged.
       boolean isSupressISLCM = Boolean.parseBoolean(suppressISLCM);
       if (isSupressISLCM) 
       {
           try 
           {
               LOG_RES.logger().debugString("setting lifecyclemanager to axis2 lifecyclemanager!");
               axisConfiguration.addParameter("attachmentsLifecycleManager", new PGLifeCycleManager());
               LOG_RES.logger().debugString("Successfully set lifecyclemanager to axis2 lifecyclemanager!");
           }
           catch (AxisFault e) 
           {
               LOG_RES.logger().errorString("Error occurred while setting lifecyclemanager to axis2 lifecyclemanager! Exception:\n" + e.getMessage());
                // A failure to register the manager does not abort startup: the WmAPIGateway
                // package, when it and its state exist, is marked as loaded with a warning naming
                // the parameter, and the same warning is logged.
                com.wm.app.b2b.server.Package apigPkg = PackageManager.getPackage("WmAPIGateway");
                LocalizedException le = new LocalizedException(e);
                if (apigPkg != null) {
                    PackageState pkgState = apigPkg.getState();
                    if (pkgState != null) {
                        pkgState.setLoadedWithWarning("attachmentsLifecycleManager", le.getLocalizedMessage());
                    }
                }
                
               LOG_RES.logger().warn("0300.0220", new Object []{"attachmentsLifecycleManager", le.getMessage()});
           }
       }
           
	      // Runs after the Transport handlers are in place; it looks the configuration up again
	      // through the same bean rather than reusing the local one.
	      setRestDispatcher();
    }
    
    /**
     * Each call creates and inserts another PGRestDispatcher, since nothing checks whether one is
     * already present.
     */
    public void setRestDispatcher() {

        /*
         * Put the PG REST dispatcher in front of the existing dispatchers
         * 
         */
        IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier) BeanConfigUtil.getInstance().getBean("configurationcontextsupplier");
       ConfigurationContext configurationContext = configContextSupplier.getConfigurationContext();
       AxisConfiguration axisConfiguration = configurationContext.getAxisConfiguration();
        
        PGRestDispatcher  pgRESTDispatcher = new PGRestDispatcher();
        
        for (Phase inFlowPhase : axisConfiguration.getInFlowPhases()) {
            // This Axis2 release has no REST dispatcher list: REST messages go through the Dispatch phase's dispatchers.
            if ("Dispatch".equals(inFlowPhase.getName())) {
                // Index 0 puts it ahead of the dispatchers already in the Dispatch phase, so it
                // sees each inbound message before they do.
                inFlowPhase.addHandler(pgRESTDispatcher, 0);
            }
        }
    }

    public PackagePersistanceHandler getPackagePersistenceHandler() {
        return this.packagePersistenceHandler;
    }

    public void setPackagePersistenceHandler(PackagePersistanceHandler packagePersistenceHandler) {
        this.packagePersistenceHandler = packagePersistenceHandler;
    }
    /**
     * LOG_RES carries the error, warning and lifecycle messages; log is used only for the
     * per-package debug line in deployer.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PackageInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    
    private static LogUtils log = new LogUtils(PackageInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Used as a raw Predicate with FluentIterable.filter in initialize; it keeps the packages that
     * report themselves active.
     */
    private final static Predicate activePackageFilter = new Predicate<Package>() {

        @Override
        public boolean apply(Package pack) {
            return pack.getActive();
        }
    };
    
    /**
     * Always returns TRUE. Deploy errors are logged at error level, but the result does not
     * tell you whether the deploy worked.
     */
    private final static Function deployer = new Function<Package, Boolean>() {

        @Override
        public Boolean apply(Package pack) {
            try {
                log.getLogger().debugString("deploying package - " + pack.getName());
                // Deploys by id through the package manager held in GatewayBeanHolder; because any
                // exception is caught here, the loop in initialize goes on to the next package.
                GatewayBeanHolder.getPackageManager().deploy(pack.getId(), true, false);
            } catch (Exception e) {
                LOG_RES.logger().errorString("error deploying package - " + pack.getName() + " - " + e.getMessage());
            }
            return Boolean.TRUE;
        }

    };
}
