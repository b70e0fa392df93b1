package com.zallador.apigateway.deployer;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlException;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.PartialComposite;
import com.wm.app.b2b.server.Server;
import com.wm.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds a partial composite from a full one: a new ACDL with only the selected assets and
 * everything they depend on, plus a zip holding that ACDL and the matching entries of the full
 * zip.
 */
public class APIGatewayPartialComposite implements PartialComposite {

	// ***************************************************************************
	// ATTRIBUTES
	// ***************************************************************************
	private static final String API_GATEWAY_ASSETS_ACDL_NAME = "APIGatewayAssets.acdl";
	/**
	 * Set by createPartialComposite; cleanup and the getters expect that method to have run first.
	 */
	private File partialBinary = null;
	private File partialAcdl = null;
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String BUILD_TIMESTAMP = "BuildTimestamp";
	private boolean isReplace = false;
	/**
	 * Assets of the full composite keyed by name, so a duplicate name keeps the last one; the
	 * dependency walk looks assets up here.
	 */
	private Map<String, AcdlAsset> allAssets = new HashMap<>();
	// ***************************************************************************
	// PUBLIC
	// ***************************************************************************
	/**
	 * Clean up the partial composite's resources. For example, remove temporary
	 * files created during partial composite creation.
	 * 
	 * @return true if all resources were successfully cleaned up
	 */
	@Override
	public boolean cleanup() {
		// A file that is already gone counts as cleaned up.
		boolean deleteACDL = true;
		if (partialAcdl.exists()) {
			deleteACDL = partialAcdl.delete();
		}
		boolean deletePartialBinary = true;
		if (partialBinary.exists()) {
			deletePartialBinary = partialBinary.delete();
		}
		return deleteACDL && deletePartialBinary;

	}

	/**
	 * Return the partial composite ACDL file
	 * 
	 * @return partial composite ACDL file
	 */
	@Override
	public File getPartialAcdl() {
		return partialAcdl;
	}

	/**
	 * Return the zip file that represents partial composite binaries
	 * 
	 * @return Partial composite binary file in zip format
	 */
	@Override
	public File getPartialBinary() {
		return partialBinary;
	}

	/**
	 * Return a list of issues detected during partial composite creation
	 * 
	 * @return list of issues detected during partial composite creation
	 */
	@Override
	public List<AcdlReportMessage> getReportMessages() {
		return null;
	}

	/**
	 * Returns whether this should be treated as a replacement patch
	 * 
	 * @return true if the patch contains assets for complete replacement
	 */
	@Override
	public boolean isReplace() {
		return isReplace;
	}

	/**
	 * Sets patch identifier to be used while packaging the patch. This is applicable
	 * only in patch scenarios
	 * 
	 * @param patchIdentifier Patch identifier
	 */
	@Override
	public void setPatchId(String patchIdentifier) { //Not used

	}

	/**
	 * Set whether this should be treated as a replacement patch This is applicable
	 * only in patch scenarios
	 * 
	 * @param isReplace true if the patch contains assets for complete
	 *                  replacement/overwrite
	 */
	@Override
	public void setReplace(boolean isReplace) {
		this.isReplace = isReplace;

	}

	/**
	 * Creates a partial composite associated with input full composite. The method
	 * specifies the assets in full composite for partial composite creation using
	 * selectedAssets parameter
	 * 
	 * @param fullCompositeAcdl Full composite ACDL metadata file that holds the
	 *                          references of the dependent assets
	 * @param fullCompositeZip  Full composite ZIP file that holds the definition
	 *                          content of the dependent assets
	 * @param selectedAssets    Names of the assets participating in partial
	 *                          composite creation
	 * 
	 * @return boolean true if partial composite is created successfully
	 * @throws AcdlException in case of any error during partial composite creation
	 */
	public boolean createPartialComposite(File fullCompositeAcdl, File fullCompositeZip, List<String> selectedAssets)
			throws AcdlException {
		try (InputStream acdlInputStream = new FileInputStream(fullCompositeAcdl);
				InputStream zipInputStream = new FileInputStream(fullCompositeZip);) {

			// Create the acdl Manager
			AcdlManager acdlMgr = new AcdlManager();

			AcdlCompositeAsset acdlCompositeAsset = acdlMgr.loadFromInputStream(acdlInputStream);

			// Setup the output directory for the partial composite
			File deployerDir = Server.getResources().getReplicateDeployerDir();
			File outDir = new File(deployerDir, "out");
			boolean isSuccess = true;
			if (!outDir.exists()) {
				isSuccess = outDir.mkdirs();
			}

			// The random UUID keeps files from separate runs apart in the shared "out" directory,
			// e.g. "<composite>-<uuid>.acdl" and "<composite>-<uuid>.zip".
			String uuid = UUID.randomUUID().toString();

			String acdlFileName = acdlCompositeAsset.getName() + "-" + uuid + ".acdl";

			partialAcdl = new File(outDir, acdlFileName);

			String zipFileName = acdlCompositeAsset.getName() + "-" + uuid + ".zip";

			partialBinary = new File(outDir, zipFileName);

			// Starts with no assets; only the selected ones and their dependencies are added
			// below.
			AcdlCompositeAsset newACDLComposite = copyACDLComposite(acdlCompositeAsset);

			List<AcdlAsset> assets = acdlCompositeAsset.getAssets();
			for (AcdlAsset asset : assets) {

				allAssets.put(asset.getName(), asset);
			}

			// Names of the assets taken in so far. This list picks the zip entries to copy, and
			// the dependency walk also uses it to stop on names it has already seen.
			List<String> zipEntriesToBeAdded = new ArrayList<>();
			selectedAssets.forEach(x -> {
				// Selected names that are not in the full composite are skipped without error.
				AcdlAsset asset = allAssets.get(x);
				if (asset != null && !newACDLComposite.hasAsset(x)) {

					newACDLComposite.addAsset(asset);
					// continue to export ACDL
					addDependenciesIntoACDL(zipEntriesToBeAdded, asset, newACDLComposite);

				}
			});

			// write new acdl to file
			InternalAcdlMarshaller acdlMarshaller = new InternalAcdlMarshaller();
			StringWriter writer = new StringWriter();
			acdlMarshaller.marshal(newACDLComposite, writer);
			// The same bytes go to the standalone ACDL file and into the zip.
			byte[] acdlBytes = writer.toString().getBytes(Charset.forName("UTF-8"));

			InputStream acdlInStream = new ByteArrayInputStream(acdlBytes);
			OutputStream acdlOutStream = new FileOutputStream(partialAcdl);

			try {
				Streams.pipe(acdlInStream, acdlOutStream);
			} finally {
				acdlInStream.close();
				acdlOutStream.close();
			}

			// Copy from selected composite to partial composite
			ZipInputStream oldZip = new ZipInputStream(zipInputStream);
			ZipOutputStream newZip = new ZipOutputStream(new FileOutputStream(partialBinary));

			try {
				InputStream newAcdl = new ByteArrayInputStream(acdlBytes);
				// The new ACDL is written first under the fixed name, and the one in the full zip is
				// skipped below, so the zip holds exactly one ACDL.
				ZipEntry newACDLEntry = new ZipEntry(API_GATEWAY_ASSETS_ACDL_NAME);

				writeZipEntry(newACDLEntry, newAcdl, newZip);
				newAcdl.close();

				ZipEntry entry = null;
				while ((entry = oldZip.getNextEntry()) != null) {
					// Only file entries are copied whose last path segment, once URL-decoded, is a
					// kept asset name; entries at the zip root give no name and are dropped.
					if (!entry.isDirectory() && !API_GATEWAY_ASSETS_ACDL_NAME.equalsIgnoreCase(entry.getName())) {

						String nameFromEntry = getNameFromEntry(entry.getName());
						if (nameFromEntry != null) {
							String decodedEntryName = URLDecoder.decode(nameFromEntry, "UTF-8");
							if (zipEntriesToBeAdded.contains(decodedEntryName)) {
								writeZipEntry(entry, oldZip, newZip);
							}
						}
					}

					oldZip.closeEntry();
				}
			} catch (IOException e) {
				throw new AcdlException(e);
			} finally {
				oldZip.close();
				newZip.close();
			}

			return true;

		} catch (Exception e) {
			throw new AcdlException(e);
		}
	}

	/**
	 * Copies until the current entry of the input ends; the output entry stays open until the next
	 * putNextEntry or close.
	 */
	private void writeZipEntry(ZipEntry entry, InputStream inputStream, ZipOutputStream outputStream)
			throws IOException {
		outputStream.putNextEntry(entry);
		int length;
		byte[] data = new byte[1024];
		while ((length = inputStream.read(data)) >= 0) {
			outputStream.write(data, 0, length);
		}
	}

	/**
	 * Returns the part after the last slash, or null when there is no slash, e.g. "assets/api1"
	 * gives "api1" and "api1" gives null.
	 */
	private String getNameFromEntry(String name) {

		String returnName = null;
		if (name != null) {
			String[] folderPaths = name.split("/");
			if (folderPaths != null && folderPaths.length > 1) {
				returnName = folderPaths[folderPaths.length - 1];
			}
		}

		return returnName;
	}

	private AcdlCompositeAsset copyACDLComposite(AcdlCompositeAsset inACDLComposite) {
		AcdlCompositeAsset assetToReturn = new AcdlCompositeAsset();
		assetToReturn.setName(inACDLComposite.getName());
		assetToReturn.setDisplayName(inACDLComposite.getDisplayName());
		assetToReturn.setTargetNamespace(AcdlConstants.SAGApplicationNs.APIGateway);
		assetToReturn.setRuntimeVersion(inACDLComposite.getRuntimeVersion());

		// US locale keeps the digits ASCII. A new formatter is made per call because
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
		String date = df.format(new Date(System.currentTimeMillis()));
		assetToReturn.applyBuildDatum(BUILD_TIMESTAMP, date);

		return assetToReturn;
	}

	/**
	 * Depth-first walk: records the asset's name, then adds each dependency not yet in the
	 * composite and walks it in turn. The "APIGateway:" prefix is removed to get the asset name,
	 * e.g. "APIGateway:API.abc" gives "API.abc".
	 */
	private void addDependenciesIntoACDL(List<String> allZipEntriesToBeAdded, AcdlAsset asset,
			AcdlCompositeAsset assetToReturn) {

		List<AcdlAssetDependency> dependencies = asset.getDependencies();
		String name = asset.getName();
		// Ends the recursion for shared or cyclic dependencies.
		if (allZipEntriesToBeAdded.contains(name)) {
			return;
		} else {
			allZipEntriesToBeAdded.add(name);
			for (AcdlAssetDependency dependency : dependencies) {
				String depString = dependency.getDependency();
				String dependencyObject = depString.replace("APIGateway:", "");
				// Keeps an asset from being added to the composite twice.
				if (!assetToReturn.hasAsset(dependencyObject) && allAssets.containsKey(dependencyObject)) {
					AcdlAsset acdlAsset = allAssets.get(dependencyObject);
					assetToReturn.addAsset(acdlAsset);
					addDependenciesIntoACDL(allZipEntriesToBeAdded, acdlAsset, assetToReturn);
				}
			}

		}

	}

}
