/*
 * Converts gateway aliases between IData and the Alias model, using Jackson JSON as the bridge.
 * Inbound, the whole document is serialized to JSON, bound to Alias and finished with
 * updateInternals. Any failure is logged under message key 0004.0001 and rethrown as
 * BadRequestException. Outbound serialization runs while a PassmanSecret.SecretsStoreSetter over
 * PassmanStore.maskedStore is open. A single alias is enriched with stageName and isAssociated,
 * while the array form is plain serialization.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.stage.Stage;
import com.zallador.apigateway.core.manager.StageManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.pg.alias.IAliasReplacementController;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AliasConverter extends AbstractConverter {
	public static final String BEAN_NAME = "aliasConverter";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasConverter.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

	@Override
	public Object convertToObject(IData idoc) throws BadRequestException {
		String aliasPayload = null;
		Alias alias = null;
		try {
			// The payload is declared outside the try so the error message can include it. If
			// documentToJsonString itself fails, the message shows null.
			aliasPayload = documentToJsonString(idoc);
			// A default ObjectMapper fails on unknown properties with a JsonMappingException,
			// which ends up as a BadRequestException below.
			ObjectMapper mapper = new ObjectMapper();

			alias = mapper.readValue(aliasPayload, Alias.class);

			// updateInternals runs after binding and before the alias is returned.
			alias.updateInternals();
			return alias;
		} catch (JsonParseException e) {
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", aliasPayload, e.getMessage() },
					LOG_RES.bundleName(), this.getClass().getClassLoader());
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);

		} catch (JsonMappingException e) {
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", aliasPayload, e.getMessage() },
					LOG_RES.bundleName(), this.getClass().getClassLoader());
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);

		} catch (IOException e) {
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", aliasPayload, e.getMessage() },
					LOG_RES.bundleName(), this.getClass().getClassLoader());
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);

		} catch (Exception e) {
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", aliasPayload, e.getMessage() },
					LOG_RES.bundleName(), this.getClass().getClassLoader());
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);
		}
	}

	/**
	 * This overload returns null, so callers that need an Alias must pass the whole IData.
	 */
	@Override
	public Object convertToObject(IDataCursor idc) throws BadRequestException {
		return null;
	}

	@Override
	public void convertToIData(Object object, IDataCursor idc) throws Exception {
		// The setter is closed on every exit, including the early return for null and any
		// exception.
		try (PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
			if (object == null) {
				return;
			}

			Alias alias = (Alias) object;

			ObjectMapper mapper = new ObjectMapper();

			String aliasResponsePayload = null;
			IData aliasData = null;
			IDataCursor aliasCursor = null;
			try {
				// Field visibility ANY with getters NONE makes Jackson read fields directly,
				// including private ones, and ignore getters. convertToIDataArray uses a default
				// mapper instead, so its output can differ in shape.
				mapper.setVisibility(
						mapper.getSerializationConfig().getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY)
								.withGetterVisibility(JsonAutoDetect.Visibility.NONE));

				aliasResponsePayload = mapper.writeValueAsString(alias);
				aliasData = jsonStringToDocument(aliasResponsePayload);
				aliasCursor = aliasData.getCursor();

				// Both beans are looked up from BeanConfigUtil on each call.
				IAliasReplacementController arc = (IAliasReplacementController) BeanConfigUtil.getInstance()
						.getBean("aliasReplacementController");

				StageManager stageManager = (StageManager) BeanConfigUtil.getInstance().getBean("stageManager");
				// A null or blank stage skips the lookup, and stageName is added only when the
				// stage resolves.
				if (alias.getStage() != null && !"".equals(alias.getStage().trim())) {
					Stage stage = stageManager.getStage(alias.getStage());
					if (stage != null) {
						IDataUtil.put(aliasCursor, "stageName", stage.getName());
					}
				}

				// isAssociated is always added, computed by the replacement controller from the
				// alias name.
				IDataUtil.put(aliasCursor, "isAssociated", arc.isAssociated(alias.getName()));

				IDataUtil.put(idc, "alias", aliasData);

			} catch (JsonGenerationException e) {
				LocalizedMessage msg = new LocalizedMessage("0004.0001",
						new Object[] { "", aliasResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
						this.getClass().getClassLoader());
				LOG_RES.logger().errorString(msg);
				throw new BadRequestException(e);

			} catch (JsonMappingException e) {
				LocalizedMessage msg = new LocalizedMessage("0004.0001",
						new Object[] { "", aliasResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
						this.getClass().getClassLoader());
				LOG_RES.logger().errorString(msg);
				throw new BadRequestException(e);

			} catch (IOException e) {
				LocalizedMessage msg = new LocalizedMessage("0004.0001",
						new Object[] { "", aliasResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
						this.getClass().getClassLoader());
				LOG_RES.logger().errorString(msg);
				throw new BadRequestException(e);

			}
		}
	}


	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor idc) throws Exception {
		// The result goes under the same "alias" key as the single form, but as an IData array. An
		// empty input yields an empty array.
		try (PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
			List<IData> aliasesIData = new ArrayList<>();

			ObjectMapper mapper = new ObjectMapper();

			for (Object object : objects) {

				Alias alias = (Alias) object;

				// Serialization errors here propagate unwrapped and unlogged.
				String aliasResponsePayload = mapper.writeValueAsString(alias);
				IData aliasIData = jsonStringToDocument(aliasResponsePayload);
				aliasesIData.add(aliasIData);
			}
			IDataUtil.put(idc, "alias", aliasesIData.toArray(new IData[aliasesIData.size()]));
		}
	}

}
