/*
 * Reflectively checks every field of a bean, including inherited ones, that carries a Validator
 * annotation with a type. Subclasses supply the actual checking and encoding through the three
 * abstract methods. Depending on the annotation, validate either writes an encoded value back into
 * the field or asks isValidInput to accept the value. Any failure becomes a BadRequestException
 * that uses the annotation's message code, or a default code when the annotation gives none.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.ValidatorType;
import com.zallador.apigateway.api.model.annotation.Validator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BeanValidator {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(BeanValidator.class,
			ILoggerProvider.LoggingFacility.GATEWAY_IS);

	public void validate(Object bean) throws BadRequestException {

		List<Field> fields = new ArrayList<>();
		// Declared fields of every visibility are gathered from the bean's class up through each
		// superclass.
		getAllFields(fields, bean.getClass());

		if (fields.isEmpty()) {
			return;
		}

		for (Field field : fields) {
			Validator valAnnotation = field.getAnnotation(Validator.class);
			if (valAnnotation == null || valAnnotation.type() == null) {
				continue;
			}
			try {
				// Needed so that private fields can be read and then overwritten with their
				// encoded value.
				field.setAccessible(true);
				Object fieldValue = field.get(bean);

				// Blank means null or an empty toString. A blank optional field is skipped, while
				// a blank mandatory field fails with the annotation's code or 0150.0400.
				if (!valAnnotation.mandate() && (fieldValue == null || fieldValue.toString().isEmpty())) {
					continue;
				} else if (valAnnotation.mandate() && (fieldValue == null || fieldValue.toString().isEmpty())) {
					throw new BadRequestException(LOG_RES.newMessage(
							valAnnotation.errMsgCode().isEmpty() ? "0150.0400" : valAnnotation.errMsgCode(),
							field.getName()).getMessage());
				}

				// The bean itself is changed here. GLOBAL fields are encoded only, while other
				// types are validated and encoded by the subclass in one call.
				if (valAnnotation.encode()) {
					if (valAnnotation.type() == ValidatorType.GLOBAL) {
						field.set(bean, encode(fieldValue));
					} else {
						field.set(bean, validateAndEncode(fieldValue, valAnnotation.type().toString()));
					}

				} else if (!isValidInput(fieldValue, valAnnotation.type().toString())) {
					throw new BadRequestException(LOG_RES.newMessage(
							valAnnotation.errMsgCode().isEmpty() ? "0150.0401" : valAnnotation.errMsgCode(),
							field.getName()).getMessage());
				}

			} catch (BadRequestException be) {
				// Reached for both the mandatory and the invalid-input failures above. The
				// exception is logged and rethrown as it is, while other exceptions are wrapped
				// using 0150.0401 or the annotation's code.
				LOG_RES.logger().error(be.getMessage());
				throw be;
			} catch (Exception e) {
				LOG_RES.logger().error("Bean Validator failed to validate", e);
				throw new BadRequestException(LOG_RES
						.newMessage(
								valAnnotation.errMsgCode().isEmpty() ? "0150.0401"
										: valAnnotation.errMsgCode(),
								field.getName())
						.getMessage(), e);
			}
		}
	}

	/**
	 * The recursion stops at Object, whose superclass is null.
	 */
	private List<Field> getAllFields(List<Field> fields, Class<?> type) {
		fields.addAll(Arrays.asList(type.getDeclaredFields()));

		if (type.getSuperclass() != null) {
			getAllFields(fields, type.getSuperclass());
		}

		return fields;
	}

	/**
	 * 
	 * @param value
	 *            Input value
	 * @param type
	 *            Validation type e.g GLOBAL
	 * @return Encoded value with respect to validation type.
	 * @throws Exception
	 */
	protected abstract String validateAndEncode(Object value, String type) throws Exception;

	/**
	 * 
	 * @param value
	 *            Input value
	 * @param type
	 *            Validation type e.g GLOBAL
	 * @return is valid or not
	 * @throws Exception
	 *             If validation failed.
	 */
	protected abstract boolean isValidInput(Object value, String type) throws Exception;

	/**
	 * 
	 * @param value
	 * @return encoded value.
	 */
	protected abstract String encode(Object value);
}
