/*
 * Converts gateway request parameters into portal parameter objects. parameterMapper is the entry
 * point. Body parameters take a short builder path. Every other parameter is treated as an OpenAPI
 * parameter: any $ref on it is replaced through the lookup functions in
 * PortalOpenAPIObjectMappers, and then its name, description, required flag, location, data type,
 * default and allowed values are copied over. A schema's default and enum values take precedence
 * over the ones set on the parameter itself.
 */
package com.zallador.apigateway.acdl.rest.mappers;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.acdl.rest.builder.ParameterBuilder;
import com.zallador.apigateway.api.model.rest.AbstractSerializableParameter;
import com.zallador.apigateway.api.model.rest.BodyParameter;
import com.zallador.apigateway.api.model.rest.Parameter;
import com.zallador.apigateway.api.model.rest.openapi.schema.ArraySchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.apigateway.api.model.rest.openapi.schema.StringSchema;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PortalRESTParameterMapper extends PortalRESTObjectMappers{


	public static final Function<Parameter, com.zallador.apigateway.model.api.Parameter> parameterMapper =
			new Function<Parameter, com.zallador.apigateway.model.api.Parameter>() {
				@Override
				public com.zallador.apigateway.model.api.Parameter apply(Parameter parameter) {
					// Body parameters are checked first; any other Parameter must be an OpenAPI
					// parameter, or the cast below throws ClassCastException.
					if (parameter instanceof BodyParameter) {
						return bodyParameterMapper.apply((BodyParameter)parameter);
					}
					return simpleParameterMapper.apply((com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) parameter);
				}
			};

	private static final Function<AbstractSerializableParameter, com.zallador.apigateway.model.api.Parameter> simpleParameterMapper =
			gatewayParameter -> {
				com.zallador.apigateway.model.api.Parameter p = new com.zallador.apigateway.model.api.Parameter();
				// Each mapped parameter gets a fresh random key, parsed into a UUID from the
				// generator's string.
				p.setCentraSiteKey(UUID.fromString(PGUuidStringGenerator.generate()));
				// Reassigning the lambda argument here means that, when a $ref is present, every
				// later getter reads the referenced parameter.
				gatewayParameter = resolve((com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) gatewayParameter);
				p.setName(AbstractBuilder.createI18NString(gatewayParameter.getName()));
				p.setShortDescription(AbstractBuilder.createI18NString(gatewayParameter.getDescription()));
				p.setLongDescription(AbstractBuilder.createI18NString(gatewayParameter.getDescription()));
				p.setMandatory(gatewayParameter.getRequired());
				p.setDefaultValue(gatewayParameter.getDefault());
				p.setParamType(getParameterType((com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) gatewayParameter));
				// A schema $ref is resolved first, and a missing schema falls back to a new
				// StringSchema.
				Schema schema =
						Optional.ofNullable(((com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter) gatewayParameter).getSchema())
								.map(s -> resolve(s)).orElse(new StringSchema());
				if (schema != null) {
					p.setDataType(schema.getType());
					p.setMultivalue(schema instanceof ArraySchema);
					// A schema default overrides the parameter default copied above; a null schema
					// default keeps the earlier value.
					p.setDefaultValue(schema.getDefault() != null ? schema.getDefault().toString() : p.getDefaultValue());
					// Schema enum values are joined with commas, so [1, 2, 3] gives "1,2,3"; no
					// enum yields an empty string.
					List<Object> possibles = schema.getEnum() != null ? schema.getEnum() : new ArrayList<>();
					p.setPossibleValues(possibles.stream().map(Object::toString).collect(Collectors.joining(",")));
				}
				// The parameter's own enum is used only when the schema left the possible values
				// blank, so a schema without an enum plus a parameter enum [asc, desc] gives
				// "asc,desc".
				if(gatewayParameter.getEnum() !=null && (p.getPossibleValues() == null || "".equals(p.getPossibleValues().trim()))) {
					p.setPossibleValues(gatewayParameter.getEnum().stream().collect(Collectors.joining(",")));
				}
				return p;

			};

	// Follows a $ref to the referenced schema.
	private static Schema resolve(Schema s) {
		// Only one level of reference is followed; a schema returned by the lookup is not checked
		// for its own $ref.
		if (s.get$ref() != null) {
			return PortalOpenAPIObjectMappers.schemaLookup.apply(s.get$ref());
		}
		return s;
	}

	private static String getParameterType(
			com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter p) {
		// Matching ignores case, and known locations come back capitalised, so "QUERY" gives
		// "Query". An unrecognised location is returned as given, and a null one makes toLowerCase
		// throw NullPointerException.
		switch (p.getIn().toLowerCase()) {
			case "path":
				return "Path";
			case "query":
				return "Query";
			case "header":
				return "Header";
			case "cookie":
				return "Cookie";
			default:
				return p.getIn();
		}
	}

	// Follows a $ref to the referenced parameter.
	private static com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter resolve(
			com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter p) {
		// As with schemas, a single $ref hop is followed, here through parameterLookup.
		if (p.get$ref() != null) {
			return PortalOpenAPIObjectMappers.parameterLookup.apply(p.get$ref());
		}
		return p;
	}

	/**
	 * Body parameters skip $ref and schema handling; the location value serves as both the name
	 * and the parameter type.
	 */
	private static final Function<BodyParameter, com.zallador.apigateway.model.api.Parameter> bodyParameterMapper =
			gatewayParameter -> {
				ParameterBuilder parameterBuilder = new ParameterBuilder()
						.withKey(PGUuidStringGenerator.generate())
						.withLongDescription(gatewayParameter.getDescription()).withName(gatewayParameter.getIn())
						.withShortDescription(gatewayParameter.getDescription()).withParamType(gatewayParameter.getIn())
						.withMandatory(gatewayParameter.getRequired());
				return parameterBuilder.createParameter();
			};


}
