package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.is.util.CommonUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the pipeline entry named by documentId and turns it into transformer input. A single
 * document becomes one TransformationInputPayload, and a document list becomes an array with one
 * payload per element, in order. Each document is serialized to JSON, and getOtherValues supplies
 * its extra values. A missing entry, or one that is neither a document nor a document list, gives
 * null so that conversion is skipped. Subclasses call build on the whole pipeline to fall back
 * when the named entry is absent.
 */
public class DefaultPayloadGetter implements BaseResourceHandler.PayloadGetter {

	/**
	 * Key of the pipeline entry to read. CommonPayloadSetter also uses it as the key to write to.
	 */
	protected String documentId;

	public DefaultPayloadGetter(String documentId) {
		this.documentId = documentId;
	}

	@Override
	public Object getPayload(IData pipeline, String sequence) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		Object document = IDataUtil.get(cursor, this.documentId);
		if (document == null) {
			return null;
		}
		if (document instanceof IData) {
			return build((IData) document, sequence);
		} else if (document instanceof IData[]) {
			return build((IData[]) document, sequence);
		} else {
			return null;
		}
	}

	protected Map<String, Object> getOtherValues(IData pipeline, String sequence) {
		// no extra values by default; subclasses may override to supply them
		return Collections.emptyMap();
	}

	protected BaseResourceHandler.TransformationInputPayload build(IData document, String sequence) throws Exception {
		String jsonString = CommonUtils.documentToJsonString(document);
		BaseResourceHandler.TransformationInputPayload.Builder builder = new BaseResourceHandler.TransformationInputPayload.Builder();
		// Although its parameter is named pipeline, getOtherValues receives the document that is
		// being built here.
		return builder.withPayload(jsonString).withOtherValues(getOtherValues(document, sequence)).build();
	}

	/**
	 * An empty array gives an empty array rather than null. BaseResourceHandler then collects no
	 * strings and passes null to the setter.
	 */
	protected BaseResourceHandler.TransformationInputPayload[] build(IData[] document, String sequence)
			throws Exception {
		List<BaseResourceHandler.TransformationInputPayload> payloads = new ArrayList<>();
		for (IData iData : document) {
			String jsonString = CommonUtils.documentToJsonString(iData);
			BaseResourceHandler.TransformationInputPayload.Builder builder = new BaseResourceHandler.TransformationInputPayload.Builder();
			payloads.add(builder.withPayload(jsonString).withOtherValues(getOtherValues(iData, sequence)).build());
		}
		return payloads.toArray(new BaseResourceHandler.TransformationInputPayload[0]);
	}
}
