package com.zallador.apigateway.is.validator;

import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IDataCursor;

/**
 * The interface IInputValidator is used for validation of input parameters
 * for different services that are exposed in IS
 * Any custom validators for input data must be defined by implementing this 
 * interface and setting these validators to applicable IS service 
 *
 */
public interface IInputValidator {

	/**
	 * validates input data values for required ones
	 * 
	 * @param pipelineCursor - Pipeline input data cursor
	 * @throws BadRequestException if the input data is missing a required key or holds an invalid value
	 */
	void validate(IDataCursor pipelineCursor) throws BadRequestException ;
}
