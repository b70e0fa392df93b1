package com.zallador.apigateway.acdl;

import com.zallador.apigateway.acdl.base.ACDLPackager;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.model.api.ACDLConnectionType;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Writes one API's portal entries into a shared ACDL archive and owns a temp folder for export
 * attachments. Callers must call cleanup when done.
 */
public class ACDLVisitor {

    /** The compositeAsset */
    protected AcdlCompositeAsset compositeAsset = null;
    
    /** The ACDL archive the entries are written to */
    protected ACDLZipFile             acdlArchive   = null;
    
    /** The media type indicator for Json-formatted content */
    private static final String MEDIA_TYPE_JSON = "application/json";
    
    private String tempFolder = null;
    
    /** The api id */
    private String apiId;

    /**
     * Constructor
     *
     * @param compositeAsset
     * @param acdlArchive
     * @param apiId
     * @throws IOException 
     */
    public ACDLVisitor(AcdlCompositeAsset   compositeAsset,
                       ACDLZipFile          acdlArchive,
                       String apiId) throws IOException
    {
        this.compositeAsset = compositeAsset;
        this.acdlArchive    = acdlArchive;
        
        //Create temp folder for export attachments
        tempFolder = FileUtil.createTempFolder(); 
        // The folder may already exist; createDirectories then does nothing, and it also creates
        // any missing parent folders.
        Files.createDirectories(Paths.get(tempFolder));
        
        this.apiId = apiId;
    }
    
    /**
     * Link the given assets to each other by adding a dependency on the child
     * to the parent, using the given connection type.
     *
     * @param parent The parent asset.
     * @param child The child asset.
     * @param connectionType The type of the dependency.
     */
    public void createAssetDependency(AcdlAsset parent, AcdlAsset child, ACDLConnectionType connectionType)
    {
        // The child is referenced by name in the API Portal namespace, with the enum constant name
        // as the dependency type; this works for any connection type, not only policies.
        AcdlAssetDependency hasPolicyDependency = new AcdlAssetDependency(child.getName(), AcdlConstants.SAGApplicationNs.APIPORTAL,connectionType.name());
        parent.applyDependency(hasPolicyDependency);
    }
    
    public AcdlCompositeAsset getCompositeAsset()
    {
        return compositeAsset;
    }

    /**
     * Add a new Json ZipEntry to the archive, unless an entry with that name
     * already exists.
     * 
     * @param zipEntryName
     * @param valueJson
     * @throws IOException
     */
    public void add(String zipEntryName, String valueJson)
            throws IOException
    {
        // The first write wins. A later add with the same entry name is dropped without notice, so
        // content shared by several APIs is stored once.
        if (!acdlArchive.doesEntryExist(zipEntryName))
        {
            acdlArchive.addToZip(zipEntryName, MEDIA_TYPE_JSON, valueJson);
        }
    }
    
    /**
     * Add a new ZipEntry to the archive, unless an entry with that name
     * already exists.
     * 
     * @param zipEntryName
     * @param mimeType
     * @param iStream
     * @throws IOException
     */
    public void add(String zipEntryName, String mimeType, InputStream iStream)
            throws IOException
    {
        if (!acdlArchive.doesEntryExist(zipEntryName))
        {
            // Same first-write rule. When the entry already exists the stream is left unread, and
            // closing it stays with the caller.
            acdlArchive.addToZip(zipEntryName, mimeType, iStream);
        }
    } 
    
    /**
     * Deletes the temp folder and all its contents. Any failure, including Errors, is only traced,
     * so this never throws and is fit for a finally block.
     */
    public void cleanup ()
    {
        try
        {
            if (tempFolder!=null && Files.exists(Paths.get(tempFolder)))
            {
                FileUtils.deleteDirectory(new File(tempFolder));
                
            }
        }
        catch (Throwable t)
        {
            log(t.getMessage());
        }
    }
    
    public String getTempFolder()
    {
        return tempFolder;
    }
    
    public String getApiId()
    {
        return apiId;
    }
    
    /**
     * Logs under the ACDLPackager category, not this class.
     */
    private static final LogUtils              log            = new LogUtils ( ACDLPackager.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION );
    private static final PGLogger              logger         = log.getLogger ();

    private void log(String txt){
        logger.traceString(this.getClass().getName() + "." + txt);
    }

}
