package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 *  Converter interface is used to convert JSON document to Java object and Java object to Json document.
 * 
 *  To convert an IDataCursor pipeline object to a Java object convertToObject(IDataCursor pipelineCursor) is used.
 *  To return back the result in IDataCursor, convertToIData(Object, IDataCursor) is used.
 *
 */
public interface Converter <T, K extends ConverterContext> {
    /**
     * There are two read overloads: one reads from a cursor on the pipeline, the other from an
     * IData document.
     */
    T convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception;
    T convertToObject(IData pipelineCursor) throws BadRequestException, Exception;
    void convertToIData(T object, IDataCursor pipelineCursor) throws Exception;
    /**
     * Same as the two-argument form, with a SearchContext added.
     */
    void convertToIData(T object, IDataCursor pipelineCursor, SearchContext searchContext) throws Exception;
    void convertToIDataArray(T[] objects, IDataCursor pipelineCursor) throws Exception;
    /**
     *  Converts IData to an object and validates it.
     *  Validation is outlined in validateObject(Object object).
     *  @param pipeline
     *  @throws BadRequestException
     *  @throws Exception
     *  @return object of the type T
     */
    T convertAndValidate(IData pipeline) throws BadRequestException, Exception;
    /**
     *  Converts IDataCursor which was received from IS pipelineCursor object to an object and
     *  validates it.
     *  Validation is outlined in validateObject(Object object).
     *  @param pipelineCursor
     *  @throws BadRequestException
     *  @throws Exception
     *  @return object of the type T
     */
    T convertAndValidate(IDataCursor pipelineCursor) throws BadRequestException, Exception;
    /**
     *  Validates object
     *
     *  @param object.
     *  @throws Exception if there is a validation issue
     */
    void validateObject(Object object) throws Exception;
    /**
     * Helpers for the JSON round trip the implementations rely on: document to JSON string, and
     * JSON string back to document.
     */
    String documentToJsonString(IData document) throws Exception;
    IData jsonStringToDocument(String jsonPayload) throws Exception;
    /**
     * Context-typed variants. K lets a converter accept its own context type, for example
     * GatewayScopeConverterContext for GatewayScopeConverter.
     */
    public void convertToIData(T object, IDataCursor pipelineCursor, K context) throws Exception;
    public void convertToIDataArray(T[] objects, IDataCursor pipelineCursor, K context) throws Exception;
}
