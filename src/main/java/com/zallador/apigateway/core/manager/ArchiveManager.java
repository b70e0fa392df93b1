package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.stage.Rollback;
import com.zallador.apigateway.api.model.umc.User;
import com.zallador.apigateway.archiveimport.acdl.ACDLImporter;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.archiveimport.acdl.ArchiveLog;
import com.zallador.apigateway.archiveimport.select.ImportAssetSelector;
import com.zallador.apigateway.core.acdl.ACDLGenerator;
import com.zallador.apigateway.core.acdl.AssetImportHelper;
import com.zallador.apigateway.core.deployer.DeployerSearchHelper;
import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.APIGatewayVersion;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * Holds one importer at a time. Each createACDLImporter call replaces the acdlImporter field, and
 * importArchive() and createRollbackExportData always act on the most recent one.
 */
public class ArchiveManager {
	public static final String BEAN_NAME = "archiveManager";
	private static final LogUtils log = new LogUtils(ArchiveManager.class,
			ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
	private static final PGLogger logger = log.getLogger();
	private final ObjectMapper mapper = new ObjectMapper();
	private SearchManager searchManager = null;
	private ACDLImporter acdlImporter = null;

	public ArchiveManager() {
	}

	/**
	 * Each call builds a new generator and returns it after generation, so callers read the zip
	 * from the returned generator. The per-object listing walks every object, so it runs only when
	 * trace logging is on.
	 */
	public ACDLGenerator getACDLZipFile(Collection<? extends ModelAcceptVisitor> objects,
			ACDLGenerator.IncludeOptions includeOptions) throws Exception {
		final ACDLGenerator acdlGenerator = new ACDLGenerator();
		if (logger.isTraceEnabled()) {
			traceObjectsForACDL(objects);
		}
		/* generate ACDL file */
		acdlGenerator.generate(objects, includeOptions);
		return acdlGenerator;
	}

	/**
	 * The bean is looked up lazily and cached once found. A null lookup is not cached and is
	 * retried on the next call.
	 */
	private SearchManager getSearchManager() {
		if (searchManager == null) {
			searchManager = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");
		}
		return searchManager;
	}

	/**
	 * Exports the gateway objects that match the assets of the current import, and hands the bytes
	 * to both the rollback builder and the importer. It needs createACDLImporter to have run
	 * first. If there is no import map it returns early and sets no exported data.
	 */
	private void createRollbackExportData(final Rollback.Builder rollbackBuilder,
			final Map<String, List<Object>> allEntitiesMap, final boolean canOverwriteUsersWithLoginID)
			throws Exception {
		final Collection<ModelAcceptVisitor> apiGwObjects = new HashSet<>();
		final Map<String, AcdlAsset> importAssetMap = acdlImporter.getImportAssetMap();

		if (importAssetMap == null) {
			log.getLogger().warnString("No import data found!");
			return;
		}
		logger.traceString(() -> "createRollbackExportData start" + " with " + importAssetMap.size() + " entries");
		for (final Map.Entry<String, AcdlAsset> importAsset : importAssetMap.entrySet()) {
			final String assetKey = importAsset.getKey();
			/* key is like Alias.id or User.loginID */
			final String assetKeyMain = assetKey.substring(0, assetKey.indexOf('.'));
			final String assetKeySub = assetKey.substring(assetKey.indexOf('.') + 1);
			/* get list of entries from map Alias.id = List * */
			final List<Object> entryValList = getValueListFromEntityMap(allEntitiesMap, assetKeyMain);
			/* assetKey like Api or Alias or User */
			if (entryValList != null) {
				logger.traceString(
						() -> "createRollbackExportData processing key " + assetKeyMain + ", assetKeySub: " + assetKeySub);
				// Element 0 is the type name used to fetch all objects when the id is "*". Element
				// 1 is the SearchFactory.TYPES used to fetch by id.
				final Collection<? extends ModelAcceptVisitor> entities = getEntities(assetKeySub,
						(String) entryValList.get(0), (SearchFactory.TYPES) entryValList.get(1));
				logger.traceString(() -> "createRollbackExportData entities: "
						+ (entities == null ? "null" : entities.size()));
				// The loginID fallback applies only to users, and only when overwriting by loginID
				// is allowed. Other types with no match add nothing.
				if (entities == null || entities.isEmpty()) {
					/*
					 * If there is no user found, check whether the same loginID exists.
					 * Try to backup users that possibly would be overwritten during import of the
					 * promoted asset
					 */
					if (canOverwriteUsersWithLoginID && "User".equalsIgnoreCase(assetKeyMain)) {
						final JsonNode jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(importAsset.getValue(),
								acdlImporter.getAssetObjectsList());

						final User user = mapper.readValue(jsonObject.toString(), User.class);
						final String loginId = user.getLoginId();
						/*
						 * first check whether a user with this loginID already exists. In this case,
						 * create the rollback asset for this user, so it will be restored later on.
						 */
						final SearchContext searchContext = new SearchContext();
						searchContext.setTypes(new SearchFactory.TYPES[] {SearchFactory.TYPES.USERS});
						final SearchField field = new SearchField();
						field.setFieldKey("loginId");
						field.setFieldValue(loginId);
						searchContext.setInput(new SearchField[] { field });
						searchContext.setFrom(0);
						searchContext.setSize(-1);
						searchContext.setCondition("and");

						final SearchManager mySearchManager = getSearchManager();
						if (mySearchManager != null) {
							final Map<String, Object> search = mySearchManager.search(searchContext, true);
							// if user found, add it to the apiGwObjects list
							@SuppressWarnings("unchecked")
							final Collection<? extends ModelAcceptVisitor> users = (Collection<? extends ModelAcceptVisitor>) search
									.get(SearchFactory.TYPES.USERS.toString().toLowerCase(Locale.ENGLISH));
							if (users != null && !users.isEmpty()) {
								apiGwObjects.addAll(users);
							}
						} else {
							logger.warnString("Backup of user '" + loginId + "' failed, because SearchManager is null!");
						}
					}
				} else {
					apiGwObjects.addAll(entities);
				}
			}
		}

		// This runs even when no existing objects were collected.
		final ACDLGenerator.IncludeOptions includeOptions = new ACDLGenerator.IncludeOptions();
		final ACDLGenerator acdlGenerator = getACDLZipFile(apiGwObjects, includeOptions);
		final ACDLZipFile acdlZipFile = acdlGenerator.getZipFile();
		final byte[] zipFileDataAsByteArray = acdlZipFile.getZipFileDataAsByteArray();
		logger.traceString(() -> "createRollbackExportData create export stream: " + zipFileDataAsByteArray.length
				+ " with " + apiGwObjects.size() + " objects");
		rollbackBuilder.withExportedData(zipFileDataAsByteArray);
		acdlImporter.setExportedData(zipFileDataAsByteArray);
		logger.traceString("createRollbackExportData done");
	}

	/**
	 * Returns the first entry whose element 0 equals the key, so among duplicates the map's
	 * iteration order decides. Every value list needs a String at index 0, or a ClassCastException
	 * or IndexOutOfBoundsException follows.
	 */
	private List<Object> getValueListFromEntityMap(final Map<String, List<Object>> allEntitiesMap, final String key) {
		/* get list of entries from map Alias.id = List */
		for (final Map.Entry<String, List<Object>> entry : allEntitiesMap.entrySet()) {
			final List<Object> entryValList = entry.getValue();
			final String entryval1 = (String) entryValList.get(0);
			if (key.equals(entryval1)) {
				return entryValList;
			}
		}
		return null;
	}

	/**
	 * Import the archive to the gateway manager
	 * 
	 * @param zipInputStream
	 *            data stream of the archive that need to be imported
	 * @param overwrite
	 *            flag to determine whether the artifacts within the zip stream need
	 *            to be overwritten
	 * @param overwriteAssetState
	 *            flag to determine whether the state of the artifacts within the
	 *            zip stream need to be overwritten
	 * @param user
	 *            the username of the user who is importing
	 * @return import log of the import trace
	 */
	public ArchiveLog importArchive(final ZipInputStream zipInputStream, final String overwrite, final boolean overwriteAssetState,
			final String user) throws Exception {
		/* promotion = false */
		createACDLImporter(zipInputStream, null, overwrite, overwriteAssetState, user, false, false);
		return importArchive();
	}

	/**
	 * Issue the call to acdlImporter to Import the archive to the gateway manager
	 */
	public ArchiveLog importArchive() {
		acdlImporter.importAssets();
		return acdlImporter.getImportLog();
	}

	/**
	 * Import the archive to the gateway manager
	 * 
	 * @param zipInputStream
	 *            data stream of the archive that need to be imported
	 * @param overwrite
	 *            flag to determine whether the artifacts within the zip stream need
	 *            to be overwritten
	 * @param user
	 *            username of the user who is importing
	 * @return import log of the import trace
	 */
	public ArchiveLog importArchive(final InputStream zipInputStream, final String overwrite, final String user,
			final boolean closeVersionGaps) throws Exception {
		return importArchive(zipInputStream, overwrite, true, user, closeVersionGaps);
	}

	public ArchiveLog importArchive(final InputStream zipInputStream, final String overwrite,
			final boolean overwriteAssetState, final String user, final boolean closeVersionGaps) throws Exception {
		return importArchive(zipInputStream, overwrite, overwriteAssetState, null, user, closeVersionGaps);
	}

	public ArchiveLog importArchive(final InputStream zipInputStream, final String overwrite,
			final boolean overwriteAssetState, final AcdlCompositeAsset acdlFile, final String user,
			final boolean closeVersionGaps) {

		// The zip stream, and the caller's stream under it, is closed once the importer is built
		// and before importAssets runs. An IOException is logged and not rethrown.
		// BadRequestException from the version check is unchecked and passes through.
		try (final ZipInputStream zipStream = new ZipInputStream(zipInputStream);) {
			/* promotion = false */
			createACDLImporter(zipStream, acdlFile, overwrite, overwriteAssetState, user, false, closeVersionGaps);
		} catch (final IOException ex) {
			log.getLogger().error("0600.9999", "Exception in importArchive() ", ex);
		}

		return importArchive();
	}

	/**
	 * Used to import assets, export and then import
	 * 
	 * @param zipInputStream
	 *            - the input stream with the archive
	 * @param rollbackBuilder
	 *            - builder creates object which contains rollback information
	 * @param closeVersionGaps
	 *            - if true then we close gaps in versioning while importing API's
	 * @param importAssetsMap
	 *            - selected assets that will be imported
	 */
	public ArchiveLog importArchive(final ZipInputStream zipInputStream, final String overwrite, final boolean overwriteAssetState,
			final String user, final boolean promotion, final Rollback.Builder rollbackBuilder,
			final boolean closeVersionGaps, final Map<String, List<String>> importAssetsMap,
			final Map<String, List<Object>> allEntitiesMap) throws Exception {
		// Order matters: build the importer, export the current state for rollback before anything
		// is overwritten, then import. With promotion and import data present, rollbackBuilder
		// must not be null.
		logger.traceString(() -> "importArchive, promotion: " + promotion);
		createACDLImporter(zipInputStream, null, overwrite, overwriteAssetState, user, promotion, closeVersionGaps);
		if (promotion) {
			final boolean canOverwriteUsersWithLoginID = AssetImportHelper.canOverwriteUsersWithLoginID();
			createRollbackExportData(rollbackBuilder, allEntitiesMap, canOverwriteUsersWithLoginID);
		}
		// The rollback flag follows the presence of a builder, not the promotion flag.
		acdlImporter.setIsRollback(rollbackBuilder != null);
		final ImportAssetSelector importAssetGenerator = new ImportAssetSelector(acdlImporter.getAssetObjects());
		importAssetGenerator.readImportAssets(importAssetsMap);
		logger.traceString(() -> "importArchive, issue importAssets, isAssetsRead: " + importAssetGenerator.isAssetsRead());
		// When the selector reports no assets read, the whole archive is imported rather than
		// nothing.
		if (importAssetGenerator.isAssetsRead()) {
			return acdlImporter
					.importAssets(new ArrayList<AcdlAsset>(importAssetGenerator.getAcdlAssetImportSet()));
		} else {
			return acdlImporter.importAssets();
		}
	}

	/**
	 * The field is replaced before the version check, so after a rejected archive it still holds
	 * the new importer.
	 */
	private ACDLImporter createACDLImporter(final ZipInputStream zipInputStream, final AcdlCompositeAsset acdlFile,
			final String overwrite, final boolean overwriteAssetState, final String user, final boolean promotion,
			final boolean closeVersionGaps) {
		acdlImporter = new ACDLImporter(zipInputStream, acdlFile);
		verifyImportVersion(acdlImporter.getImportVersion());
		acdlImporter.setIsPromotion(promotion);
		acdlImporter.setOverwrite(overwrite);
		acdlImporter.setUser(user);
		acdlImporter.setCloseVersionGaps(closeVersionGaps);
		acdlImporter.setOverwriteAssetState(overwriteAssetState);
		return acdlImporter;
	}

	/**
	 * Returns the current API Gateway version, or null if the version bean is not
	 * available.
	 */
	private static final APIGatewayVersion getCurrentApiGwVersion() {
		APIGatewayVersion apiGwVersion = null;

		final APIGatewayVersionUtils apiGwVersionutilBean = (APIGatewayVersionUtils) BeanConfigUtil
				.getInstance().getBean("apiGatewayVersionUtils");

		if (apiGwVersionutilBean == null) {
			return null;
		}

		apiGwVersion = apiGwVersionutilBean.getCurrentVersion();

		return apiGwVersion;
	}

	/**
	 * check that this import archive version is supported.
	 * 
	 * @throws BadRequestException
	 *             in case archive version is newer than current API Gateway
	 *             version.
	 */
	private static void verifyImportVersion(final String archiveVersion) throws BadRequestException {
		// Expects "major.minor", so "10.7" gives 10 and 7. With no dot, substring throws
		// StringIndexOutOfBoundsException. "10.7.1" makes parseInt("7.1") throw
		// NumberFormatException.
		final int versionSeparatorPos = archiveVersion.indexOf('.');

		final int archiveMajorVersion = Integer.parseInt(archiveVersion.substring(0, versionSeparatorPos));

		final int archiveMinorVersion = Integer.parseInt(archiveVersion.substring(versionSeparatorPos + 1));

		final APIGatewayVersion apiGwArchiveVersion = new APIGatewayVersion(archiveMajorVersion, archiveMinorVersion);

		final APIGatewayVersion currentApiGwVersion = getCurrentApiGwVersion();

		// Archives of an equal or older version pass. If the version bean is unavailable, the
		// check is skipped and any archive is accepted.
		if (currentApiGwVersion != null && currentApiGwVersion.compareTo(apiGwArchiveVersion) < 0) {
			// Exception indicating API gateway version is newer and the archive is not
			// supported.
			final String localizedMessage = log.getLOG_RES().getLocalizedMessage("0601.0028",
					new Object[] { archiveVersion });
			throw new BadRequestException(localizedMessage);
		}
	}

	public static <T> Collection<? extends ModelAcceptVisitor> getEntities(final String ids, final String typeToFetchAll,
			final SearchFactory.TYPES typeToFetchAnEntity) throws Exception {

		logger.traceString(() -> "getEntities for id: " + ids + ", typeToFetchAnEntity: "
				+ typeToFetchAnEntity.getSagAssetType());
		// "*" fetches every object of typeToFetchAll. Any other value is passed on as ids for the
		// typed lookup.
		if ("*".equals(ids)) {
			return DeployerSearchHelper.getObjects(typeToFetchAll);
		} else {
			return DeployerSearchHelper.getGatewayObjects(typeToFetchAnEntity, ids);
		}
	}

	// Trace only method
	private void traceObjectsForACDL(Collection<? extends ModelAcceptVisitor> objects) {
		logger.traceString("Number of ACDL objects for zip file: " + objects.size());
		for (ModelAcceptVisitor obj : objects) {
			logger.traceString("- obj: " + obj);
		}
	}
}
