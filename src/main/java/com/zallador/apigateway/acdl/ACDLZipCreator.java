/*
 * Builds one ACDL archive for a list of APIs. setApisToPublish must be called first; constructACDL
 * then creates a fresh archive and runs one ACDLPackager per API against it, so every API writes
 * into the same archive and the same composite asset.
 */
package com.zallador.apigateway.acdl;

import com.zallador.apigateway.acdl.base.ACDLPackager;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.portalgateway.model.PortalAPI;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;

import java.util.List;

public class ACDLZipCreator 
{
    /** The Logging Resources */
    private static final PGLoggingResources LOG_RES         = new PGLoggingResources ( ACDLZipCreator.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION );
    private List<PortalAPI>    apisToPublish;
        
    public void setApisToPublish(List<PortalAPI> apisToPublish) {
		this.apisToPublish = apisToPublish;
	}

	/**
     * Construct the ACDL Archive object
     * 
     * @param compositeAsset {@link AcdlCompositeAsset}
     * @return {@link ACDLZipFile}
     * @throws Exception
     */
    public ACDLZipFile constructACDL(AcdlCompositeAsset compositeAsset) throws Exception
    {
        // A null list fails fast. An empty list passes and returns an archive that no packager has
        // written to.
        if(apisToPublish == null)
        {
            throw new Exception("no api to publish");
        }
    	ACDLZipFile acdlArchive = new ACDLZipFile();
        for(PortalAPI api : apisToPublish)
        {
            LOG_RES.logger().debug("0007.0024", String.format("Construct ACDL Package for API : %s", api.getGatewayAPI().getApiName()));
            // Each API gets its own packager, but all of them share this archive, so
            // ACDLVisitor.add skips a later entry whose name already exists.
            final ACDLPackager    apiPackager = new ACDLPackager(acdlArchive,api.getGatewayAPI(),api.getPubSOAPMethods());
            apiPackager.process(compositeAsset,api.getGatewayEndPoints(),api.getCommunities());
            
        }
        return acdlArchive;
    }
}
