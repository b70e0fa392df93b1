/*
 * Serves REST calls on search queries. Each request method reads the pipeline, converts between it
 * and a SearchQuery with the converter for ResourceType.SEARCH_QUERY, and hands storage to the
 * searchQueryManager bean. The target id arrives as $resourceID: PUT and DELETE require it, and
 * GET without it lists all queries. POST, PUT and GET clear the pipeline through
 * pub.flow:clearPipeline before writing the converted result, so the response carries that result
 * instead of the request fields. Beans are fetched from BeanConfigUtil on each call, not kept in
 * fields.
 */
package com.zallador.apigateway.is.rest.resource.handler.searchQuery;

import com.zallador.apigateway.api.model.searchQuery.SearchQuery;
import com.zallador.apigateway.core.manager.SearchQueryManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collection;

public class SearchQueryResourceHandler implements IResourceHandler {

	/**
	 * LOG_RES builds the localized messages for codes such as 0011.0004 and 0011.0006, and
	 * supplies the logger each handler writes to.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(SearchQueryResourceHandler.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	
	@Override
    public void handlePostRequest(IData pipeline) throws Exception {
		// Fetched before the try so the same converter can write the result after the pipeline has
		// been cleared.
		Converter converter = getSearchConverter();
		
		SearchQuery searchQuery = null;
		try {
			// The returned object replaces the input, so the response carries what
			// createSearchQuery gives back rather than the request body.
			searchQuery = (SearchQuery) converter.convertToObject(pipeline);
			
			SearchQueryManager manager = (SearchQueryManager) BeanConfigUtil.getInstance().getBean("searchQueryManager");
			searchQuery = manager.createSearchQuery(searchQuery);
			
		} catch (BadRequestException e) {
			// A BadRequestException passes through unchanged so the caller still sees a client
			// error. Any other failure is logged under 0011.0001 with the method and its message,
			// then wrapped in a plain Exception.
			throw e;
		} catch (Exception e) {
			LOG_RES.logger().error("0011.0001", new Object[]{MethodType.POST, e.getMessage()}, e);
			throw new Exception(e);
		} finally {
         	// Runs on success and on failure, so the request fields never stay in the pipeline. On
         	// failure the pipeline is left empty.
         	Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		}
		
		// The cursor is opened on the cleared pipeline, so the query is the only content written.
		// A null result leaves the pipeline empty.
		IDataCursor cursor = pipeline.getCursor();
		if (searchQuery != null) {
			converter.convertToIData(searchQuery, cursor);
		}
		
		cursor.destroy();
   }

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		Converter converter  = getSearchConverter();
		
        // The cursor is closed at once because the converter reads the whole pipeline itself. A
        // fresh cursor is opened for the response.
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		pipelineCursor.destroy();
		// Without an id the PUT targets the collection, which is rejected with code 0011.0006.
		if (id == null) {
			LocalizedMessage msg =  LOG_RES.newMessage("0011.0006", new Object[]{MethodType.PUT});
			LOG_RES.logger().errorString(msg);
            throw new MethodNotAllowedException(msg.getMessage());
		}
		
		SearchQuery searchQuery = null;
		try {
			searchQuery = (SearchQuery) converter.convertToObject(pipeline);
			
			// A body without an id is accepted, and only the path id is passed to the manager. A
			// differing id fails with 0011.0005: for example, path "a1" with body "b2".
			if (searchQuery.getId() != null && (!id.equals(searchQuery.getId()))) {
				LocalizedMessage msg =  LOG_RES.newMessage("0011.0005", new Object[0]);
				LOG_RES.logger().errorString(msg);
                throw new BadRequestException(msg.getMessage());
			}
			
			SearchQueryManager manager = (SearchQueryManager) BeanConfigUtil.getInstance().getBean("searchQueryManager");
			SearchQuery newQuery = manager.updateSearchQuery(searchQuery, id);
			searchQuery = newQuery;
			
			// A null from updateSearchQuery means no query has that id. The 0011.0004 message
			// names the type and the id, is logged at info level, and becomes a NotFoundException.
			if (newQuery == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0011.0004",
						new Object[]{"searchQuery", id});
				LOG_RES.logger().info("0011.0004",
						new Object[]{"searchQuery", id});
                throw new NotFoundException(msg.getMessage());
			} 
			
		} catch (BadRequestException e) {
			// BadRequestException and NotFoundException pass through as they are. Only other
			// exceptions are logged with 0011.0001 and wrapped.
			throw e;
		} catch (NotFoundException e) {
			throw e;
		} catch (Exception e) {
			LOG_RES.logger().error("0011.0001", new Object[]{MethodType.PUT, e.getMessage()}, e);
			throw new Exception(e);
		} finally {
         	Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		}
		
		// Reached only when the update returned a query, so searchQuery is non-null here.
		pipelineCursor = pipeline.getCursor();
		converter.convertToIData(searchQuery, pipelineCursor);
		pipelineCursor.destroy();
		
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		// The manager and converter are fetched before branching because both paths use them.
		SearchQueryManager manager = (SearchQueryManager) BeanConfigUtil.getInstance().getBean("searchQueryManager");
		
		String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		Converter converter = getSearchConverter();
		
		if (id == null) {
			// No ID, get all
			Collection<SearchQuery> searchQueries = manager.getAllSearchQueries();
			// A null or empty collection skips both the clear and the write, so the request fields
			// stay in the pipeline.
			if (searchQueries != null && !searchQueries.isEmpty()) {
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				// All queries are written as one array through the cursor opened before clearing.
				converter.convertToIDataArray(searchQueries.toArray(), pipelineCursor);
			}
		} else {
			SearchQuery searchQuery = manager.getSearchQuery(id);
			// The cursor is destroyed before the throw because the throw skips the destroy at the
			// end.
			if (searchQuery == null) {
				LocalizedMessage msg = LOG_RES.newMessage("0011.0004",
						new Object[]{"searchQuery", id});
				LOG_RES.logger().info("0011.0004",
						new Object[]{"searchQuery", id});
				pipelineCursor.destroy();
                throw new NotFoundException(msg.getMessage());
			} else {
	         	Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				converter.convertToIData(searchQuery, pipelineCursor);
			}
		}
		
		pipelineCursor.destroy();
	}

	@Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        
        // Deleting requires a single id. A missing one fails with 0011.0006 naming DELETE.
        String id = IDataUtil.getString(pipelineCursor, "$resourceID");
		if (id == null) {
			LocalizedMessage msg = LOG_RES.newMessage("0011.0006", new Object[]{MethodType.DELETE});
			LOG_RES.logger().errorString(msg);
			throw new MethodNotAllowedException(msg.getMessage());
		}
		
		SearchQueryManager manager = (SearchQueryManager) BeanConfigUtil.getInstance().getBean("searchQueryManager");
		
		// The lookup comes first so that an unknown id raises NotFoundException instead of
		// reaching deleteSearchQuery. The delete then uses the id stored on the query that was
		// found.
		SearchQuery searchQuery = manager.getSearchQuery(id);
		
		if (searchQuery == null) {
			LocalizedMessage msg = LOG_RES.newMessage("0011.0004",
					new Object[]{"searchQuery", id});
			LOG_RES.logger().info("0011.0004",
					new Object[]{"searchQuery", id});
			// Destroyed here since the throw skips the later destroy.
			pipelineCursor.destroy();
            throw new NotFoundException(msg.getMessage());
		} else {
			LOG_RES.logger().trace("0011.8888", "Processing the delete request for searchQuery "+id);
			manager.deleteSearchQuery(searchQuery.getId());
		}
		
		pipelineCursor.destroy();
		// 204 is the HTTP No Content status. This handler neither clears nor writes to the
		// pipeline.
		return 204;

	}

   /**
    * Looks up the converterFactory bean on every call and returns its converter for SEARCH_QUERY.
    * The POST, PUT and GET handlers use it to map between the pipeline and SearchQuery objects.
    */
   private Converter getSearchConverter() {
   	ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
      return convFactory.getConverter(ResourceType.SEARCH_QUERY);
   }

}
