/*
 * Starts and finishes the ACDL export for the API Portal. initializeCompositeAsset creates a
 * composite asset with fixed names, the portal namespace and a build timestamp. createACDLPackage
 * hands that asset and the APIs to an ACDLZipCreator, whose packagers add community assets to it,
 * and returns the filled archive. So the asset built by the first method is the one the second
 * expects.
 */
package com.zallador.apigateway.acdl;

import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.portalgateway.model.PortalAPI;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Converts the PortalAPI objects into AcdlCompositeAsset instance.
 */
public class AcdlConverter
{
    
    /** The Logging Resources */
    private static final PGLoggingResources LOG_RES         = new PGLoggingResources ( AcdlConverter.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION );
    
    /**
     * Second-precision local time with a literal T separator, and no zone or fractional seconds.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    
    /**
     * @return a new composite asset for the API Portal, stamped with the build time
     */
    public AcdlCompositeAsset initializeCompositeAsset()
    {
        final AcdlCompositeAsset    compositeAsset  = new AcdlCompositeAsset ();
        compositeAsset.setName ( "APIPortalAssets" ); //$NON-NLS-1$
        compositeAsset.setDisplayName ( "Assets for API Portal" ); //$NON-NLS-1$
        compositeAsset.setRuntimeVersion( "apiv1.0" ); //$NON-NLS-1$
        compositeAsset.setTargetNamespace ( AcdlConstants.SAGApplicationNs.APIPORTAL );
        // Locale.US fixes the output format whatever the default locale is, and a new formatter is
        // made on each call.
        final SimpleDateFormat  dateFormat      = new SimpleDateFormat(DATE_FORMAT_PATTERN,Locale.US);
        final String            date            = dateFormat.format(new Date(System.currentTimeMillis()));
        compositeAsset.applyBuildDatum ( "BuildTimestamp", date );  //$NON-NLS-1$
        return compositeAsset;
    }
    
    /**
     * @param apis
     * @param compositeAsset
     * @return the ACDL archive built for the given apis
     * @throws Exception
     */
    public ACDLZipFile createACDLPackage(final List<PortalAPI> apis,final AcdlCompositeAsset compositeAsset) throws Exception
    {
        final ACDLZipCreator    acdlCreator     = new ACDLZipCreator();
        acdlCreator.setApisToPublish(apis);
        try
        {
            LOG_RES.logger().debug("0007.0024","Create ACDL package");
            // Exceptions, including the one for a null API list, reach the caller unchanged.
            return acdlCreator.constructACDL(compositeAsset);
    	}catch(Exception ex)
    	{
            throw ex;
    	}
    }
    
   

}
