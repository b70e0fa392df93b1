/*
 * Converts unpublish requests and results between pipeline documents and model objects via JSON.
 * convertToObject reads a single unpublishInfo document or an unpublishInfos array from the
 * pipeline. readUnpublishInfo turns each document into JSON and binds it to an UnpublishInfo with
 * Jackson. Results come back through convertToIData as a list of UnpublishResponse objects,
 * written as one document or as an array depending on the count. Input errors are logged and
 * rethrown as BadRequestException.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.publishApi.UnpublishInfo;
import com.zallador.apigateway.api.model.publishApi.UnpublishResponse;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServiceRegistryUnpublishConverter extends AbstractConverter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceRegistryUnpublishConverter.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {

        // A list is returned for both input shapes; an empty unpublishInfos array gives an empty
        // list.
        List<UnpublishInfo> unpublishInfos = new ArrayList<UnpublishInfo>();
        // get a document of input
        IData unpublishInfoIdata = IDataUtil.getIData(pipelineCursor, "unpublishInfo");
        IData[] unpublishInfosIdata = IDataUtil.getIDataArray(pipelineCursor, "unpublishInfos");
        // Jackson's parse and mapping exceptions extend IOException, so their catches must come
        // before the IOException one. Every branch logs under the same key and wraps the cause.
        try {
            if (unpublishInfoIdata == null && unpublishInfosIdata == null) {
                String msg = new LocalizedMessage("0001.0156", new Object[] { "", "Invalid payload. unpublishInfo not found" }, LOG_RES.bundleName(), getClass().getClassLoader()).getMessage();
                LOG_RES.logger().error("0001.9999", msg);
                throw new BadRequestException(msg);
            }
            // When both keys are present, the single unpublishInfo document is used and the array
            // is ignored.
            if (unpublishInfoIdata != null) {
                UnpublishInfo unpublishInfo = readUnpublishInfo(unpublishInfoIdata);
                unpublishInfos.add(unpublishInfo);
                return unpublishInfos;
            }
            for (IData publishInfoDocument : unpublishInfosIdata) {
                UnpublishInfo unpublishInfo = readUnpublishInfo(publishInfoDocument);
                unpublishInfos.add(unpublishInfo);
            }
            return unpublishInfos;
        } catch (JsonParseException e) {
            LocalizedMessage msg = new LocalizedMessage("0001.0156", new Object[] { "", e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().error("0001.9999", msg.getMessage());
            throw new BadRequestException(e);
        } catch (JsonMappingException e) {
            LocalizedMessage msg = new LocalizedMessage("0001.0156", new Object[] { "", e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().error("0001.9999", msg.getMessage());
            throw new BadRequestException(e);
        } catch (IOException e) {
            LocalizedMessage msg = new LocalizedMessage("0001.0156", new Object[] { "", e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().error("0001.9999", msg.getMessage());
            throw new BadRequestException(e);
        } catch (Exception e) {
            LocalizedMessage msg = new LocalizedMessage("0001.0156", new Object[] { "", e.getMessage() }, LOG_RES.bundleName(), getClass().getClassLoader());
            LOG_RES.logger().error("0001.9999", msg.getMessage());
            throw new BadRequestException(e);
        }
    }

    @Override
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

        // This is an unchecked cast: a non-List object fails here, but the element type is not
        // checked at this point.
        List<UnpublishResponse> unpublishResponses = (List<UnpublishResponse>) object;
        int size = unpublishResponses.size();
        // One response becomes a single unpublishResponse document. Zero or several are serialized
        // as a JSON array under unpublishResponses.
        if (size == 1) {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(unpublishResponses.get(0));
            IDataUtil.put(pipelineCursor, "unpublishResponse", jsonStringToDocument(json));
        } else {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(unpublishResponses);
            IDataUtil.put(pipelineCursor, "unpublishResponses", jsonStringToDocument(json));
        }

    }

    /**
     * Writes nothing to the pipeline; an Object[] of responses passed here produces no output.
     */
    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

    }

    private UnpublishInfo readUnpublishInfo(IData unpublishInfoIdata) throws Exception {
        // turn the input document into JSON
        String unpublishInfoPayload = documentToJsonString(unpublishInfoIdata);
        LOG_RES.logger().traceString("Processing the unpublishInfo action create/update request for the payload" + unpublishInfoPayload);
        // convert the payload to POJO
        ObjectMapper mapper = new ObjectMapper();
        // Default ObjectMapper settings reject properties that UnpublishInfo does not declare.
        // That rejection ends as a bad request in convertToObject.
        UnpublishInfo unpublishInfo = mapper.readValue(unpublishInfoPayload, UnpublishInfo.class);
        return unpublishInfo;
    }

}
