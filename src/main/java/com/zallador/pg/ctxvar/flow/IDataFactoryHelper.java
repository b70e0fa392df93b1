package com.zallador.pg.ctxvar.flow;

import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorConfigurationFacade;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.ctxvar.MediatorFacade;
import com.zallador.pg.ctxvar.SoapEnvelopeWrapper;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.synapse.MessageContext;

/**
 * A collection of IData utility methods, used to convert IData objects
 */
public final class IDataFactoryHelper {
	/**
	 * The logging resources.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(IDataFactoryHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	/**
	 * The instance is created lazily. inst() is synchronized, so only one instance is ever built.
	 */
	private static IDataFactoryHelper _me = null;

	private IDataFactoryHelper() {
	}

	/**
	 * This is the Singleton instance method
	 */
	public static synchronized IDataFactoryHelper inst() {
		if (_me == null) {
			_me = new IDataFactoryHelper();
		}

		return _me;
	}
	
	/**
	 * Creates an IData type context variable using JAVA objects
	 */
	public Serializable createIDataContextVariableValue( Serializable serValue, QName varNameQ) {
		Object values[][] = null; 
		// IData values and element references are returned unchanged. SOAP headers, maps and lists
		// become an IData with one entry per item.
		if (!(serValue instanceof IData) && !ContextVariableManager.isElementReference(varNameQ)) {
			if (serValue instanceof SoapEnvelopeWrapper ) {
				// Store the SOAP Header as a IData: key='idx' (as a String), value=Object (SOAP Header block)
				SoapEnvelopeWrapper soapWrapper = (SoapEnvelopeWrapper) serValue;
				List<SOAPHeaderBlock> headers = soapWrapper.getHeaderBlocks();
				values = new Object[headers.size()][2];
				int idx = 0;
				for (SOAPHeaderBlock header : headers) {
					// Keys are list positions as strings, so three header blocks give keys "0",
					// "1" and "2" in header order.
					values[idx][0] = String.valueOf(idx);
					values[idx][1] = header;
					idx++;
				}
				IData wmData = IDataFactory.create(values);
				serValue = (Serializable) wmData;
			} else if (serValue instanceof Map) {
				// Protocol headers... store them as an IData
				Map iDataMap = (Map) serValue;
				values = new Object[iDataMap.size()][2];
				Object key = null;
				Object value = null;
				// Map keys and values are copied as they are, in the map's iteration order.
				Iterator<Map.Entry<Object,Object>> mapIter = iDataMap.entrySet().iterator();
				int idx = 0;
				while (mapIter.hasNext()) {
					Map.Entry<Object,Object> next = mapIter.next();
					key = next.getKey();
					value = next.getValue();
					values[idx][0] = key;
					values[idx][1] = value;
					idx++;
				}
				IData wmData = IDataFactory.create(values);
				serValue = (Serializable) wmData;
			} else if (serValue instanceof List) {
				List iDataList = (List) serValue;
				int sz = iDataList.size();
				values = new Object[sz][2];
				for (int idx = 0; idx < sz; idx++) {
					// The same position keys are used here: a list of two items gives "0" and "1".
					values[idx][0] = String.valueOf(idx);
					values[idx][1] = iDataList.get(idx);
				}
				IData wmData = IDataFactory.create(values);
				serValue = (Serializable) wmData;
			} else if (serValue != null) {
				// Any other type is logged and rejected with ContextVariableException. A null
				// value, as of a variable declared without one, is returned as null.
				String name = serValue.getClass().getName();
				LOG_RES.logger().error("0050.0347", varNameQ, name);
				throw new ContextVariableException(IDataFactoryHelper.class, "0050.0347", varNameQ, name);
			}
		}
		
		return serValue;
	}
	
	/**
	 * Extracts the Java object from an IData object. For SOAP headers, we'll
	 * generate a list of SOAPHeaderBlock objects. For protocol headers, we'll
	 * generate a java Map
	 */
	public Serializable extractIDataContextVariableValue(QName varNameQ, Serializable serValue) throws ContextVariableException {
		// Element references pass through untouched. Any other value must already be IData or it
		// is rejected.
		if (!ContextVariableManager.isElementReference(varNameQ)) {
			if (serValue instanceof IData) {
				IData wmData = (IData) serValue;
				// Only the SOAP header and protocol header variables are converted. Other IData
				// values are returned as IData.
				if (MediatorContextVariableType.SOAP_HEADERS.toQName().equals(varNameQ)) {
					// IData ==> List<SOAPHeaderBlock>
					ArrayList<SOAPHeaderBlock> hdrKids = new ArrayList<SOAPHeaderBlock>();
					IDataCursor cursor = null;
					SOAPHeaderBlock hdrValue = null;
					Object obj = null;
					try {
						cursor = wmData.getCursor();
						while (cursor.next()) {
							obj = cursor.getValue();
							// Every entry must be a SOAPHeaderBlock. The first entry of another
							// type aborts the whole conversion.
							if (obj instanceof SOAPHeaderBlock) {
								hdrValue = (SOAPHeaderBlock) obj;
								hdrKids.add(hdrValue);
							} else {
								String serValueName = serValue.getClass().getName();
								String name = OMElement.class.getName();
								LOG_RES.logger().error("0050.0344", varNameQ, serValueName, name);
								throw new ContextVariableException(IDataFactoryHelper.class, "0050.0344", varNameQ, serValueName, name);
							}
						}
					} finally {
						// The cursor is released even when a bad entry throws.
						if (cursor != null) {
							cursor.destroy();
							cursor = null;
						}
					}
					serValue = hdrKids;
				} else if (MediatorContextVariableType.PROTOCOL_HEADERS.toQName().equals(varNameQ)) {
					// IData ==> Java Map
					Map<String, String> hdrsMap = new HashMap<String, String>();
					IDataCursor cursor = null;
					String hdrKey = null;
					String hdrValue = null;
					try {
						cursor = wmData.getCursor();
						while (cursor.next()) {
							hdrKey = cursor.getKey();
							// Each value is cast to String, so a non-string value throws
							// ClassCastException. A repeated key overwrites the earlier value.
							hdrValue = (String) cursor.getValue();
							hdrsMap.put(hdrKey, hdrValue);
						}
						serValue = (Serializable) hdrsMap;
					} finally {
						if (cursor != null) {
							cursor.destroy();
						}
					}
				}
			}else {
				String name = serValue.getClass().getName();
				LOG_RES.logger().error("0050.0343", varNameQ, name);
				throw new ContextVariableException(IDataFactoryHelper.class, "0050.0343", varNameQ, name);
			}
		}

		return serValue;
	}

	/**
	 * Creates a context variable based on the input IData. The pipeline must contain:
	 * <ul>
	 * <li>MessageContext or SynMessageContext -> JAVA Object -> MessageContext
	 * <li>ctxVar -> iData <IData -> [Key=>Type]>
	 * <ul>
	 * <li>name = context variable name (String)
	 * <li>schemaType = context variable schema type (String)
	 * <li>isReadOnly = context variable read-only flag (String)
	 * </ul>
	 * </ul>
	 * 
	 * @param pipeline - the input IData
	 * @return a QName that represents the context variable or element reference name (declared or not in the MessageContext)
	 */
	public QName createContextVariableFromiData(IData pipeline) {
		// Both cursors are destroyed in the finally block on every path, including the early
		// return for mx variables.
		IDataCursor csr = null;
		IDataCursor iCtxVarC = null;
		QName varNameQ = null;
		try {
			csr = pipeline.getCursor();
			csr.first();
			// This is null when the pipeline has no IData under ctxVar.
			iCtxVarC = getContextVariable(csr);
			// Get the context variable name
			String varName = IDataUtil.getString(iCtxVarC, "name");
			// Only the name is required. schemaType and isReadOnly may be absent.
			if (varName == null) {
				LOG_RES.logger().error("0050.0306");	
				throw new ContextVariableException(getClass(), "0050.0306");
			}

			// Get the context variable schema type
			String schemaType = IDataUtil.getString(iCtxVarC, "schemaType");

			// Get the context variable read-only flag
			String bool = IDataUtil.getString(iCtxVarC, "isReadOnly");
			
			varNameQ = MediatorFacade.getContextVariableName(varName);
			// Anything but a case-insensitive "true", including a missing flag, gives false.
			boolean isReadonly = Boolean.parseBoolean(bool);
			// Get the MessageContext instance
			MessageContext msgCtx = getMessageContext(csr);
			// Variables with the mx prefix are not declared here. They need a message context, and
			// only their read-only marking is applied.
			if (varNameQ != null && "mx".equals(varNameQ.getPrefix())) {
				validateMessageContext(msgCtx);
				if (isReadonly) {
					Variables variables = VariableFactory.createVariables(msgCtx);
					variables.markCustomVariableAsReadOnly(varName);
				}
				return varNameQ;
			}

			// Declare the custom context variable with an empty value
			Serializable serValue = null;
			csr.destroy();
			csr = pipeline.getCursor();
			// Other variables are declared with a null initial value.
			MediatorConfigurationFacade.declareCustomContextVariable(msgCtx, varNameQ, schemaType, isReadonly, serValue);
		} finally {
			if (csr != null) {
				csr.destroy();
			}
			
			if (iCtxVarC != null) {
				iCtxVarC.destroy();
			}
		}
		return varNameQ;
	}

	/**
	 * Returns an OS cursor on the context variable data <br>
	 * Format:<br>
	 * ctxVar -> IData <IData -> [Key=>Type] >
	 * <ul>
	 * <li>name = context variable name (String)
	 * <li>schemaType = context variable schema type (String)
	 * <li>isReadOnly = context variable read-only flag (String)
	 * </ul>
	 * 
	 * @param csr - an open OS cursor on the IData
	 * @return an OS cursor on the ctxVar IData or NULL in case the key is not found
	 */
	private IDataCursor getContextVariable(IDataCursor csr) {
		Object obj = null;
		IDataCursor iCsr = null;
		
		// Only the first ctxVar key is read. A value there that is not IData is treated as absent.
		if (csr.first("ctxVar")) {
			obj = csr.getValue(); // IData (cursor on ctxVar)
		}

		if (obj instanceof IData) {
			iCsr = ((IData) obj).getCursor();
		}
		return iCsr;
	}

	/**
	 * Extracts a MessageContext instance from the OS cursor
	 * @return null if none found
	 */
	public static MessageContext getMessageContext(IDataCursor csr) throws ContextVariableException {
		Object obj = null;

		// MessageContext is checked before SynMessageContext. A key holding another type falls
		// through to the next lookup.
		if (csr.first("MessageContext")) {
			obj = csr.getValue();
			if (obj instanceof MessageContext) {
				return (MessageContext) obj;
			}
		}
		
		if (csr.first("SynMessageContext")) {
			obj = csr.getValue();
			if (obj instanceof MessageContext) {
				return (MessageContext) obj;
			}
		}

		return null;
	}

	public static void validateMessageContext(MessageContext msgCtx) {
		// Throws a context variable exception when no message context is present, and does nothing
		// otherwise.
		if (msgCtx == null) {
			LOG_RES.logger().error("0300.0035");
			throw IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.CONTEXT_VARIABLE_EXCEPTION, IDataFactoryHelper.class, "0300.0035");
		}
	}
}
