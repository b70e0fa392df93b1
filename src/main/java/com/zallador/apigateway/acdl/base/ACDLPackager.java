/*
 * Turns one GatewayAPI into ACDL content. process picks a model generator for the API and
 * generates a repository object for the given endpoints. That object then visits an ACDLVisitor
 * that writes into the shared archive and composite asset, after which process adds one asset per
 * community. The archive comes from the constructor and the composite asset from process, so the
 * asset field stays null until process runs. Both phases are timed to the trace log.
 */
package com.zallador.apigateway.acdl.base;

import com.google.common.base.Stopwatch;
import com.zallador.apigateway.acdl.ACDLVisitor;
import com.zallador.apigateway.acdl.soap.PortalHybridModelGenerator;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.model.api.RepositoryObject;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ACDLPackager
{
    /** The Logging Resources */
    private static final PGLoggingResources LOG_RES             = new PGLoggingResources ( ACDLPackager.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION );
    
    protected ACDLZipFile           acdlArchive     = null;
    protected AcdlCompositeAsset    compositeAsset  = null;

    protected   GatewayAPI  api;
    private     String      pubSOAPMethods;
    /**
     * Used as the only community when none are given. Its asset is named
     * NoCommunities.NoCommunities, while a real community c is named Community.c.
     */
    private static final String NOCOMMUNITIES = "NoCommunities";
    private static final String NOCOMMUNITIES_NAME = NOCOMMUNITIES + "." + NOCOMMUNITIES;
    private static final String COMMUNITY_NAME     = "Community.%s";

    protected void setCompositeAsset(AcdlCompositeAsset compositeAsset)
    {
        this.compositeAsset = compositeAsset;
    }
    
    /**
     * Constructor
     *
     * @param acdlArchive
     * @param api
     * @param pubSOAPMethods
     */
    public ACDLPackager(final ACDLZipFile acdlArchive,final  GatewayAPI api,String pubSOAPMethods)
    {
        this.acdlArchive       = acdlArchive;
        this.api = api;
        this.pubSOAPMethods = pubSOAPMethods;
    }

    /**
     * Process the ACDL Data.
     *
     * @param compositeAsset {@link AcdlCompositeAsset}
     * @param endpointList
     * @param commmunities
     * @throws Exception
     */
    public void process(AcdlCompositeAsset compositeAsset,final List<String> endpointList,final List<String>commmunities) throws Exception
    {
    	Stopwatch watch = Stopwatch.createStarted();
        setCompositeAsset(compositeAsset);

        LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0024", new Object[]{"Adapting GatewayAPI to PortalAPI"}).getMessage());
        PortalModelGenerator modelGenerator = null;
            modelGenerator = PortalModelGenerator.getInstance(this.api);
        // Only the hybrid generator receives the published SOAP methods; with any other generator,
        // pubSOAPMethods is not used.
        if(modelGenerator instanceof PortalHybridModelGenerator){
            ((PortalHybridModelGenerator) modelGenerator).setPubSOAPMethods(pubSOAPMethods);
        }

        final RepositoryObject service = modelGenerator.generate(endpointList);
        LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0024", new Object[]{"Successfully adapted GatewayAPI to PortalAPI"}).getMessage());

        // Elapsed time is truncated to whole minutes, so a phase of 59 seconds logs 0mins.
        log( "Time taken to generate the API-Portal model : " + watch.elapsed(TimeUnit.MINUTES) + "mins");
        
  		// Resetting and restarting makes the second timing cover only the ACDL generation, not the
  		// model build.
  		watch.reset();
  		watch.start();
		
        LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0024", new Object[]{"Generate ACDL from the Portal API"}).getMessage());
        // Creating the visitor makes a temp folder, and the finally block deletes it even if the
        // visit throws.
        final ACDLVisitor   visitor     = new ACDLVisitor(compositeAsset,acdlArchive,api.getId());
        try
        {
            service.visit(visitor);
            LOG_RES.logger().debugString(LOG_RES.newMessage("0007.0024", new Object[]{"Successfully generated ACDL from the Portal API"}).getMessage());

            // Changes the caller's list: it must be non-null and mutable, since an empty list gets
            // NoCommunities added to it.
            if(commmunities.isEmpty()) {
                commmunities.add(NOCOMMUNITIES);
            }
            // createAsset does no de-duplication, so a community listed twice yields two assets.
            final List<AcdlAsset> communityAsset = commmunities.stream()
                    .map(c -> createAsset(c))
                    .collect(Collectors.toList());
            
            communityAsset.forEach(asset -> compositeAsset.addAsset(asset));
            
            log("Time taken to generate the ACDL from API-Portal model : " + watch.elapsed(TimeUnit.MINUTES) + "mins");
        }
        finally
        {
            visitor.cleanup();
        }
    }

    /**
     * setName replaces the name given to the constructor; for example, community Gold becomes
     * Community.Gold.
     */
    private AcdlAsset createAsset(String community) {
        AcdlAsset asset = new AcdlAsset(community,"",false);
        asset.setName(NOCOMMUNITIES.equals(community)?NOCOMMUNITIES_NAME:String.format(COMMUNITY_NAME,community));
        return asset;
    }


    private static final LogUtils              log            = new LogUtils ( ACDLPackager.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION );
    private static final PGLogger              logger         = log.getLogger ();

    /**
     * Uses the runtime class name as a prefix, so a subclass logs under its own name.
     */
    private void log(String txt){
        logger.traceString(this.getClass().getName() + "." + txt);
    }



}
