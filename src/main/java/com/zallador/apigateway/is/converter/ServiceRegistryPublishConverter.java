/*
 * Turns pipeline documents into publish requests, and publish results back into pipeline
 * documents, using JSON between the two. On input, convertToObject reads either a single
 * publishInfo document or a publishInfos array from the cursor. readPublishInfo serializes each
 * document to JSON with the inherited documentToJsonString and binds it to a PublishPayload with
 * Jackson. On output, payloads or responses are serialized with Jackson and turned back into
 * documents with jsonStringToDocument before being put on the cursor. Failures while reading are
 * logged and rethrown as BadRequestException.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.publishApi.PublishPayload;
import com.zallador.apigateway.api.model.publishApi.PublishResponse;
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

public class ServiceRegistryPublishConverter extends AbstractConverter {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceRegistryPublishConverter.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    @Override
    public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
        // The result is a list even for one document, so callers handle both input shapes the same
        // way.
        List<PublishPayload> publishInfos = new ArrayList<PublishPayload>();
        // get a document of input
        IData publishInfoIdata = IDataUtil.getIData(pipelineCursor, "publishInfo");
        IData[] publishInfosIdata = IDataUtil.getIDataArray(pipelineCursor, "publishInfos");
        // Jackson's JsonParseException and JsonMappingException are subclasses of IOException, so
        // they must be caught before it. All four branches log the same message key with the
        // cause's text and wrap the cause in a BadRequestException.
        try {
            // Only a request that carries neither key is rejected here. An empty publishInfos
            // array passes this check and yields an empty list.
            if (publishInfoIdata == null && publishInfosIdata == null) {
                String msg = new LocalizedMessage("0001.0156", new Object[] { "", "Invalid payload. publishInfo not found" }, LOG_RES.bundleName(), getClass().getClassLoader()).getMessage();
                LOG_RES.logger().error("0001.9999", msg);
                throw new BadRequestException(msg);
            }
            // The single document takes precedence: when both keys are present, publishInfos is
            // ignored.
            if (publishInfoIdata != null) {
                PublishPayload publishInfo = readPublishInfo(publishInfoIdata);
                publishInfos.add(publishInfo);
                return publishInfos;
            }
            for (IData publishInfoDocument : publishInfosIdata) {
                PublishPayload publishInfo = readPublishInfo(publishInfoDocument);
                publishInfos.add(publishInfo);
            }
            return publishInfos;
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

    private PublishPayload readPublishInfo(IData publishInfoIdata) throws Exception {
        // turn the input document into JSON
        String publishInfoPayload = documentToJsonString(publishInfoIdata);
        LOG_RES.logger().traceString("Processing the publishInfo action create/update request for the payload" + publishInfoPayload);
        // convert the payload to POJO
        ObjectMapper mapper = new ObjectMapper();
        // A fresh ObjectMapper with default settings fails on properties that PublishPayload does
        // not declare. It raises a JsonMappingException, which convertToObject turns into a bad
        // request.
        PublishPayload publishInfo = mapper.readValue(publishInfoPayload, PublishPayload.class);
        return publishInfo;
    }

    @Override
    public void convertToIData(Object obj, IDataCursor pipelineCursor) throws Exception {
        // The object must be a single PublishPayload; anything else fails here with a
        // ClassCastException.
        PublishPayload publishInfo = (PublishPayload) obj;
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(publishInfo);
        IDataUtil.put(pipelineCursor, "publishInfo", jsonStringToDocument(json));
    }

    @Override
    public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
        // The runtime type of the array must be PublishResponse[], not merely an Object[] holding
        // responses, or this cast throws.
        PublishResponse[] publishResponses = (PublishResponse[]) objects;
        int size = publishResponses.length;
        // Exactly one response goes out as a single publishResponse document. Any other count,
        // zero included, is serialized as a JSON array and put under publishResponses.
        if (size == 1) {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(publishResponses[0]);
            IDataUtil.put(pipelineCursor, "publishResponse", jsonStringToDocument(json));
        } else {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(publishResponses);
            IDataUtil.put(pipelineCursor, "publishResponses", jsonStringToDocument(json));
        }

    }

}
