package com.zallador.apigateway.archiveimport.acdl;

import com.zallador.apigateway.api.model.stage.AssetObject;
import com.zallador.apigateway.api.model.stage.PrintArchiveResult;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Collects the result of archive import.
 */
public class ArchiveLog {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ArchiveLog.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

	/**
	 * A subtype is stored among the asset's others as "subtype=<value>", and getAssetType reads it
	 * back.
	 */
	private static final String SUB_TYPE_IDENTIFIER = "subtype=";

	/**
	 * Holds the import result for one Asset.
	 */
	public static class ArchiveResult {
		private final String name;
		private final boolean importedOK;
		private String explanation;
		private final Boolean overwritten;
		private final Boolean dependencyFailed;
		private final Boolean warning;

		/**
		 * Creates an archive result.
		 * @param name the display name of the asset/object.
		 * @param importedOK true if import attempt succeeded, false otherwise.
		 * @param explanation optional message to be displayed/ printed in the end import result.
		 */
		public ArchiveResult( String name, boolean importedOK, String explanation ) {
			// overwritten, dependencyFailed and warning all default to FALSE here. The
			// four-argument constructor leaves dependencyFailed null, so getters may return null.
			this( name, importedOK, explanation, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
		}

		/**
		 * Creates an archive result.
		 * @param name the display name of the asset/object.
		 * @param importedOK true if import attempt succeeded, false otherwise.
		 * @param explanation optional message to be displayed/ printed in the end import result.
		 * @param overwritten Whether the asset is overwritten or not.
		 */
		public ArchiveResult( String name, boolean importedOK, String explanation, Boolean overwritten ) {
			this( name, importedOK, explanation, overwritten, null, Boolean.FALSE);
		}

		/**
		 * Creates an archive result.
		 * @param name the display name of the asset/object.
		 * @param importedOK true if import attempt succeeded, false otherwise.
		 * @param explanation optional message to be displayed/ printed in the end import result.
		 * @param overwritten Whether the asset is overwritten or not.
		 * @param dependencyFailed Whether the asset dependency failed ( only set when asset import failed )
		 * @param warning If warning occurred while importing that should be indicated in report.
		 */
		public ArchiveResult( String name, boolean importedOK, String explanation, Boolean overwritten, Boolean dependencyFailed, Boolean warning) {
			this.name = name;
			this.importedOK = importedOK;
			// The explanation is trimmed, and null stays null.
			if( explanation != null ) {
				this.explanation = explanation.trim();
			} else {
				this.explanation = null;
			}
			this.overwritten = overwritten;
			this.dependencyFailed = dependencyFailed;
			this.warning = warning;
		}

		public Boolean getDependencyFailed() {
			return dependencyFailed;
		}

		public boolean isImportedOK() {
			return importedOK;
		}

		public Boolean isWarning() {
			return warning;
		}

		public String getExplanation() {
			return explanation;
		}

		public void appendExplanation( String append ) {
			// A null explanation is concatenated as the text "null".
			explanation = explanation + append;
		}

		public String getName() {
			return name;
		}

		public Boolean getOverwritten() {
			return overwritten;
		}
	}

	/**
	 * A later result for an equal asset replaces the earlier one.
	 */
	private Map<AcdlAsset, ArchiveResult> archiveResults = new HashMap<AcdlAsset, ArchiveResult>();
	private Set<PrintArchiveResult> printArchiveResults = new HashSet<>();

	public void addPrintArchiveResultSet(Set<PrintArchiveResult> newArchiveResults) {
		printArchiveResults.addAll(newArchiveResults);
	}

	public void addArchiveResultSuccess( AcdlAsset asset, String name, Boolean overwrite ) {
		String message = LOG_RES.getLocalizedMessage("0601.0005");
		ArchiveResult archiveResult = new ArchiveResult( name, true, message, overwrite );
		archiveResults.put( asset, archiveResult );
	}

	public void addArchiveResultSuccessChangePassword( AcdlAsset asset, String name, Boolean overwrite ) {
		String message = LOG_RES.getLocalizedMessage("0601.0006");
		ArchiveResult archiveResult = new ArchiveResult( name, true, message, overwrite );
		archiveResults.put( asset, archiveResult );
	}

	public void addArchiveResultFailed( AcdlAsset asset, String name, String explanation ) {
		ArchiveResult archiveResult = new ArchiveResult( name, false, explanation );
		archiveResults.put( asset, archiveResult );
	}

	public void addArchiveResultFailed( AcdlAsset asset, String name, String explanation, boolean dependencyFailed ) {
		addArchiveResultFailed(asset , name, explanation, dependencyFailed, Boolean.FALSE );
	}

	public void addArchiveResultFailed( AcdlAsset asset, String name, String explanation, boolean dependencyFailed, Boolean overwritten ) {
		ArchiveResult archiveResult = new ArchiveResult( name, false, explanation, overwritten, Boolean.valueOf(dependencyFailed), Boolean.FALSE);
		archiveResults.put( asset, archiveResult );
	}

	public void addArchiveResultWarning( AcdlAsset asset, String name, String explanation, Boolean overwritten ){
		ArchiveResult archiveResult = new ArchiveResult( name, true, explanation, overwritten, null, Boolean.TRUE);
		archiveResults.put( asset, archiveResult );
	}

	public void addImportResult( AcdlAsset asset, String name, boolean imported, String status, String explanation ) {
		ArchiveResult archiveResult = new ArchiveResult( name, imported, explanation );
		archiveResults.put( asset, archiveResult );
	}

	public Set<PrintArchiveResult> getArchiveResult(){
		Iterator<Map.Entry<AcdlAsset, ArchiveResult>> it = archiveResults.entrySet().iterator();
		String messageFailed = LOG_RES.getLocalizedMessage("0601.0008");
		String messageSuccess = LOG_RES.getLocalizedMessage("0601.0007");

		while( it.hasNext() ) {
			Map.Entry<AcdlAsset, ArchiveResult> archiveResult = it.next();
			AcdlAsset acdlAsset = archiveResult.getKey();
			ArchiveResult resultValue = archiveResult.getValue();
			String type = getAssetType(acdlAsset);
			String fullName = acdlAsset.getName();
			String name = acdlAsset.getDisplayName();
			// The asset's display name is preferred, falling back to the name given with the
			// result.
			if( name == null ) {
				name = resultValue.getName();
			}
			// The id is the text after the first '.', so "x.1234" gives "1234". Without a '.',
			// indexOf returns -1 and the whole name is kept.
			String id = fullName.substring(fullName.indexOf('.')+1);
			String status = messageSuccess.trim();
			if( ! resultValue.isImportedOK() ){
				status = messageFailed.trim();
			}
			String explanation = resultValue.getExplanation();
			Boolean overwritten = resultValue.getOverwritten();
			Boolean dependencyFailed = resultValue.getDependencyFailed();
			Boolean warning = resultValue.isWarning();

			// AccessProfile assets are reported under the type "Team".
			if("AccessProfile".equals(type)){
				type = "Team";
			}
			PrintArchiveResult printResult = new PrintArchiveResult(type, new AssetObject(name,id,status,explanation, overwritten, dependencyFailed,warning));
			printArchiveResults.add(printResult);
		}
		// Results from every call accumulate in printArchiveResults, and callers get a copy.
		return new HashSet<>(printArchiveResults);
	}

	public static void putSubtype( AcdlAsset acdlAsset, String subType ) {
		// A null or empty subtype adds nothing.
		if(subType == null || subType.isEmpty()){
			return;
		}
		acdlAsset.addOther ( SUB_TYPE_IDENTIFIER + subType.toString() );
	}

	private String getAssetType(AcdlAsset acdlAsset) {
		String type = acdlAsset.getImplementation().getType();
		if(acdlAsset.getOthers() != null){
			for (Object other : acdlAsset.getOthers()) {
				// If several subtype markers exist, the last one wins.
				if(other instanceof String && ((String) other).startsWith(SUB_TYPE_IDENTIFIER)){
					type = ((String) other).substring(SUB_TYPE_IDENTIFIER.length());
				}
			}
		}
		return type;
	}

	public Map<AcdlAsset, ArchiveResult> getArchivResults() {
		return archiveResults;
	}

	public void add( ArchiveLog log ) {
		// Only the per-asset results are merged, and the other log's results replace those for
		// equal assets.
		this.archiveResults.putAll( log.archiveResults );
	}
}
