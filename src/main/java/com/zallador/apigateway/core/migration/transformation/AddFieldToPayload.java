/*
 * Template method that merges extra fields into a document map. The single argument is a sequence
 * whose first element wraps the document and whose later elements are JSON object strings. Each
 * string is parsed and put into the document in order, so later keys overwrite earlier ones: doc
 * {a:1} with {"b":2} and {"a":3} yields {a:3, b:2}.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AddFieldToPayload implements TemplateMethodModelEx {

	@Override
	public Object exec(List arguments) throws TemplateModelException {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		if (arguments != null && !arguments.isEmpty()) {
			TemplateSequenceModel model = (TemplateSequenceModel) arguments.get(0);

			DefaultMapAdapter mapAdapter = (DefaultMapAdapter) model.get(0);
			Map<String, Object> doc = (Map) mapAdapter.getAdaptedObject(Map.class);

			// A one-element sequence has nothing to merge and returns the document unchanged.
			if (model.size() == 1) {
				return doc;
			}

			try {
				// Only a SimpleSequence is merged; any other sequence type falls through to an
				// empty map.
				if (model instanceof SimpleSequence) {
					// Here take index = 1 as doc is always at index = 0
					for (int numOfModels = 1; numOfModels < model.size(); numOfModels++) {
						doc.putAll(mapper.readValue(model.get(numOfModels).toString(), Map.class));
					}
					return doc;
				}
			} catch (IOException e) {
				// An extra element that is not parsable JSON is wrapped in a
				// TemplateModelException.
				throw new TemplateModelException(e);
			}
			return Collections.emptyMap();
		}

		// With no arguments an empty string is returned instead of a map.
		return "";
	}
}
