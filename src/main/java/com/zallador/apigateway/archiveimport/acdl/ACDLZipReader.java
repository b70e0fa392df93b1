package com.zallador.apigateway.archiveimport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Takes a ZipInputStream as input and then reads all the zip entries from the input stream.
 * Json nodes are retrieved from all the json zip entries and created as a list of json node objects.
 * If a APIGatewayAssets.acdl file exists in the zip and no acdl was passed in, that file is read and used.
 */
public class ACDLZipReader {

    /**
     * The ACDL name is matched exactly, while the export report name is matched ignoring case.
     */
    public static final String ACDL_FILE_NAME = "APIGatewayAssets.acdl";
    public static final String EXPORT_REPORT_JSON = "ExportReport.json";

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

    private AcdlCompositeAsset acdlCompositeAsset = null;
    private List<JsonNode> assetObjectList = new ArrayList<>();
    private Map<String, List<String>> reverseDependencyMapping = new HashMap<>();


    /**
     * Takes a ZipInputStream and reads all the zip entries.
     *
     * @throws BadRequestException if the zip contents cannot be read
     */
    public ACDLZipReader(ZipInputStream zipInputStream, AcdlCompositeAsset acdlFromOutside) {

        // If the acdl file has been passed in then don't bother to read the zip file again to get it
        if (acdlFromOutside != null) {
            // Errors while mapping a passed-in ACDL are logged, as for the zip's own ACDL, and the
            // zip entries are still read.
            try {
                acdlCompositeAsset = acdlFromOutside;
                readACDLFile();
            } catch (Exception e) {
                LOG_RES.logger().error("0601.0018", new Object[]{e.getLocalizedMessage()}, e);
            }
        }

        // When an ACDL was passed in, the zip's own ACDL entry is skipped.
        readZipInputStreamEntires(zipInputStream);
    }

    public AcdlCompositeAsset getAcdlCompositeAsset() {
        return acdlCompositeAsset;
    }

    public List<JsonNode> getAssetObjectList() {
        return assetObjectList;
    }

    public Map<String, List<String>> getReverseDependencyMapping() {
        return reverseDependencyMapping;
    }

    private void readZipInputStreamEntires(ZipInputStream zipInputSteam) {
        ZipEntry entry;
        try {
            // Read the first entry from the input stream.
            entry = zipInputSteam.getNextEntry();
            // An empty zip is treated as corrupted.

            if(entry == null){
                // An empty zip raises FileNotFoundException, which the catch below turns into
                // BadRequestException.
                LOG_RES.logger().warn("0601.0031");
                throw new FileNotFoundException(LOG_RES.getLocalizedMessage("0601.0031"));
            }
            do {
                readZipEntry(entry, zipInputSteam);
                // The entry is closed here because readZipEntry never closes it.
                zipInputSteam.closeEntry();

            } while ((entry = zipInputSteam.getNextEntry()) != null);
        } catch (IOException e) {
            Object[] messageParm = {e.getMessage()};
            // When the exception has no message, the exception itself becomes the message
            // parameter.
            if (e.getMessage() == null) {
                messageParm = new Object[]{e};
            }
            LOG_RES.logger().error("0601.0018", new Object[]{e.getLocalizedMessage()}, e);
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0601.0018", messageParm),e);
        }
    }


    private void readZipEntry(ZipEntry entry, InputStream zipInputStream) {
        String entryName = "";
        try {
            entryName = entry.getName();
            // If the zip entry is the acdl file then process the acdl contained within it.
            if (ACDL_FILE_NAME.equals(entry.getName())) {
                if (acdlCompositeAsset == null) {
                    constructACDLFile(zipInputStream);
                }

            // every other entry except the export report is read as json
            } else if(!(EXPORT_REPORT_JSON.equalsIgnoreCase(entry.getName()))){
                // The reader is deliberately left open, because closing it would close the shared
                // ZipInputStream.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(zipInputStream, "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    // Lines are joined without separators. JSON keeps its meaning, since raw line
                    // breaks can only be whitespace between tokens.
                    responseStrBuilder.append(inputStr);
                }
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode jsonNode = objectMapper.readTree(responseStrBuilder.toString());
                if (jsonNode != null) {
                    assetObjectList.add(jsonNode);
                }
                // closeEntry should be called at the caller
            }
        } catch( Exception ex) {
            // A failing entry is logged and skipped, and the remaining entries are still read.
            LOG_RES.logger().error("0601.0018", new Object[]{ex.getLocalizedMessage() + " For entry  - " + entryName}, ex);
        }
    }

    private void constructACDLFile(InputStream stream) throws Exception {
        // The entry is copied to bytes so the loader reads its own stream, and the try block
        // closes that copy, not the zip stream.
        byte[] byteArray = IOUtils.toByteArray(stream);
        try (InputStream acdlFileInputStream = new ByteArrayInputStream(byteArray)) {
            AcdlManager mgr = new AcdlManager();
            acdlCompositeAsset = mgr.loadFromInputStream(acdlFileInputStream);
            readACDLFile();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Maps each dependency name to the names of the assets that depend on it.
     */
    private void readACDLFile() {
        if(acdlCompositeAsset != null){
            List<AcdlAsset> assets = acdlCompositeAsset.getAssets();
            if(assets != null){
                assets.stream().forEach(asset-> {
                    List<AcdlAssetDependency> dependencies = asset.getDependencies();
                    if(dependencies != null){
                        for(AcdlAssetDependency dependency : dependencies){
                            // This drops the first 11 characters of the dependency string. A
                            // string shorter than 11 throws StringIndexOutOfBoundsException.
                            String dependencyName = dependency.getDependency().substring(11); // sub string the dependsOn part
                            // The map goes from dependency name to the names of the assets
                            // depending on it. An asset listing a dependency twice appears twice.
                            List<String> parentList = reverseDependencyMapping.getOrDefault(dependencyName, new ArrayList<>());
                            parentList.add(asset.getName());
                            reverseDependencyMapping.put(dependencyName, parentList);
                        }
                    }
                });
            }
        }
    }
}
