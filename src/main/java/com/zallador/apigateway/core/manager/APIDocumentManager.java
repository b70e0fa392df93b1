/*
 * Stores API documents through the persistence handler inherited from BaseManager. After each
 * create, update, patch or delete it sends a cluster notification, while the reads in get and
 * getAll send none. Delete also searches, through the searchManager bean, for one API whose
 * apiDocuments contain the document id. It removes the id from that list and pushes the changed
 * API through the gateway engine before sending the delete notification.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.APIDocument;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.SearchField;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.List;
import java.util.Map;

public class APIDocumentManager extends BaseManager<APIDocument> {

	public static final String BEAN_NAME = "apiDocumentManager";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIDocumentManager.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final PGLogger logger = LOG_RES.logger();

	public APIDocumentManager() {
		super(NotifierType.API_DOCUEMNT, GatewayEntityType.API_DOCUMENT);
	}

	/**
	 * Same steps as update apart from the notification kind. Nothing here checks whether an entity
	 * with this id already exists.
	 */
	public void create(APIDocument _data) {
		logger.traceString("Creating Document Data");
		getPersistenceHandler().saveEntity(_data.getEntityId(), _data);
		sendCreateNotification(_data.getEntityId());
		logger.traceString("Succesfully created document data");
	}

	public void update(APIDocument _data) {
		logger.traceString("Updating Document data");
		getPersistenceHandler().saveEntity(_data.getEntityId(), _data);
		sendUpdateNotification(_data.getEntityId());
	}

	/**
	 * Merge update: only a non-null, non-empty display name, file name or content in the input
	 * replaces the stored value. The stored document is read by getId and saved under getEntityId.
	 * Throws NotFoundException when no document has the id.
	 */
	public void patch(APIDocument _data) throws NotFoundException {
		logger.traceString("Patching Document data");
		APIDocument document = get(_data.getId());
		if (document == null) {
			throw new NotFoundException("Unable to find object with ID " + _data.getId());
		}
		// Only null and "" are skipped, so a blank string such as " " still replaces the stored
		// display name, and the same holds for file name and content.
		if (_data.getDisplayName() != null && !_data.getDisplayName().isEmpty()) {
			document.setDisplayName(_data.getDisplayName());
		}
		if (_data.getFileName() != null && !_data.getFileName().isEmpty()) {
			document.setFileName(_data.getFileName());
		}
		if (_data.getFileContent() != null && !_data.getFileContent().isEmpty()) {
			document.setFileContent(_data.getFileContent());
		}
		getPersistenceHandler().saveEntity(_data.getEntityId(), document);
		sendUpdateNotification(_data.getEntityId());
	}

	/**
	 * Returns null rather than throwing when nothing is stored. The trace flag is read once, so
	 * the messages are not built when tracing is off.
	 */
	public APIDocument get(String Id) {
		boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled) {
			logger.traceString("read document - " + Id);
		}
		APIDocument _data = getPersistenceHandler().getEntity(Id);
		if (_data == null && isTraceEnabled) {
			logger.traceString("could not able to locate the document - " + Id);
		}
		return _data;
	}

	public List<APIDocument> getAll() {
		logger.traceString("read all available documents");
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}

	/**
	 * Logs error 0600.0011 and throws NotFoundException when get finds nothing. Otherwise the
	 * entity is deleted first, and if an API lists the id, that API is updated through the engine.
	 * The delete notification is sent in both cases, and in the API case only after the update.
	 */
	public void delete(String Id) throws NotFoundException {
		boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled) {
			logger.traceString("delete document - " + Id);
		}

		String message = "Unable to find object with ID " + Id;

		APIDocument _data = get(Id);
		if (_data != null) {
			getPersistenceHandler().deleteEntity(Id);
			// This lookup runs after the entity is already deleted, so if the search or the engine
			// update throws, the entity stays deleted and no delete notification is sent.
			BaseGatewayAPI api = getAPIId(Id);
			if (api == null) {
				sendDeleteNotification(Id);
				return;
			}
			// The list from getApiDocuments is changed and then set back. remove(Object) drops
			// only the first entry equal to the id.
			List<String> apiDocuments = api.getApiDocuments();
			apiDocuments.remove(Id);
			api.setApiDocuments(apiDocuments);

			DefaultAPIGatewayEngine.getInstance().updateAPIAndNotify(api);
			sendDeleteNotification(Id);
			return;
		}
		if (isTraceEnabled) {
			logger.traceString("delete document - Could not locate document - " + Id);
		}
		LOG_RES.logger().error("0600.0011", Id);
		throw new NotFoundException(message);
	}

	/**
	 * Searches only the API type, asking for all fields and at most one hit, with apiDocuments
	 * matching the document id. It returns the first element of the result's "api" list, or null
	 * when the result is null or empty or that list is empty.
	 */
	private BaseGatewayAPI getAPIId(String documentId) {

		SearchManager mgr = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");

		SearchContext searchContext = new SearchContext();
		searchContext.setTypes(new SearchFactory.TYPES[] { SearchFactory.TYPES.API });
		searchContext.setFields(new String[] { "*" });
		searchContext.setSize(1);

		SearchField searchField = new SearchField();
		searchField.setFieldKey("apiDocuments");
		searchField.setFieldValue(documentId);

		searchContext.setInput(new SearchField[] { searchField });

		Map<String, Object> searchResult = mgr.search(searchContext);

		if (searchResult != null && !searchResult.isEmpty()) {

			List<Object> apis = (List<Object>) searchResult.get("api");

			if (apis.isEmpty()) {
				return null;
			}
			return (BaseGatewayAPI) apis.get(0);
		}
		return null;
	}

}
