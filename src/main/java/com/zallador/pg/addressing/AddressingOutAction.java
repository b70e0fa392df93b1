/*
 * Reads WS-Addressing values from the "addrDoc" sub-document of a pipeline and writes them to the
 * message context as To, Action and From. It then sets the addressing properties and runs Axis2's
 * addressing out handler so those headers go out on the message. processPipeline hands the
 * sub-document to the base class, reads the version flag, then fills To, Action and From in that
 * order. The version flag is kept in an instance field because processTo and
 * invokeAddressingHandler both branch on it. process turns any failure into a PGException with
 * code "0103.0030".
 */
package com.zallador.pg.addressing;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.security.ws.BaseMessageAction;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.handlers.addressing.AddressingOutHandler;
import org.apache.commons.lang.StringUtils;

public class AddressingOutAction extends BaseMessageAction  {

	
	public static final String ADDR_DOC = "addrDoc";
	public static final String KEY_TO = "To"; 
	public static final String KEY_ACTION = "Action"; 	
	public static final String KEY_FROM = "From"; 	
	public static final String KEY_VER_SUBMISSION = "isVersionSubmission";
	public static final String ADDR_MODULE = "addressing";
	/**
	 * Overwritten on each call that has an addrDoc, before processTo runs. It selects the 2004/08
	 * submission namespaces when true and the 2005/08 namespaces when false.
	 */
	private boolean isVerSubmission= false;	
	/**
	 * Named as a string so getOutHandler can load it through the addressing module's own class
	 * loader.
	 */
	public static final String ADDR_OUT_CLASS =  "org.apache.axis2.handlers.addressing.AddressingOutHandler";
	
	public void process(IData pipeline) {
		
		try {
			processPipeline(pipeline);
		} catch (Exception e)  {
			String errMsg = e.getMessage();
			if(e.getCause() != null) {
				// For a message "x" with cause message "y", the text logged and thrown is "x;
				// caused by: y".
				errMsg += "; caused by: " + e.getCause().getMessage();
			}
			
			logger.error("0103.0030", errMsg, e);
			
			throw new PGException(getClass(), e, "0103.0030", new Object[]{errMsg, e});
		}
	}
	
	@Override
	protected void processPipeline(IData pipeline) throws Exception {
			
			if(pipeline != null) {
				
				IDataCursor cursor = pipeline.getCursor();
				// When addrDoc is absent, or the pipeline is null, the method returns without
				// touching the message context or raising an error.
				IData idata = (IData) IDataUtil.get(cursor, ADDR_DOC); 
				// The outer cursor is only needed for this one lookup. The sub-document gets its
				// own cursor below.
				cursor.destroy();
				if(idata != null) {
				  super.processPipeline(idata);
				  IDataCursor cur = idata.getCursor();
				  try {
				  // This must be read before processTo, because the anonymous To address depends
				  // on it.
				  isVerSubmission = IDataUtil.getBoolean(cur, KEY_VER_SUBMISSION); 
				  processTo(cur);
				  processAction(cur);
				  processFrom(cur);
				  
				  // Invoke Addressing OUT handlers to send the correct SOAP headers out.
				  invokeAddressingHandler(msgCtx);
				  } finally {
					  // The cursor is destroyed here even when the handler invocation throws.
					  cur.destroy();
				  }
				}	
			}	
	}
	
	private void processFrom(IDataCursor cur) {
		
		String from = IDataUtil.getString(cur, KEY_FROM);
		if(StringUtils.isNotEmpty(from)) {
			msgCtx.setFrom(new EndpointReference(from));
		}
	}
	
	
	
	private void processAction(IDataCursor cur) {
		
		String action = IDataUtil.getString(cur, KEY_ACTION);
		if(StringUtils.isNotEmpty(action)) {
			msgCtx.setWSAAction(action);
		}
	}
	
	
	private void processTo(IDataCursor cur) {

		String toEpr = IDataUtil.getString(cur, KEY_TO);
		// StringUtils.isNotEmpty treats null and "" the same, so both fall through to the
		// anonymous address.
		if (StringUtils.isNotEmpty(toEpr)) {
		    msgCtx.setTo(new EndpointReference(toEpr));
		} else {
			// If TO is null or empty, set it to the anonymous
			EndpointReference anonEPR = new EndpointReference();
			if(isVerSubmission) {
				anonEPR.setAddress("http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
			} else {
				anonEPR.setAddress("http://www.w3.org/2005/08/addressing/anonymous");
			}
			msgCtx.setTo(anonEPR);
		}
	}
	
	
	
	private void invokeAddressingHandler(MessageContext msgCtx) throws Exception {
		
		
		// Makes sure addressing output is enabled for this message before the handler runs.
		msgCtx.setProperty("disableAddressingForOutMessages", Boolean.FALSE);
		if(actor != null) {
			msgCtx.setProperty("wsaddressingRole", actor);
		}
		
		if(mustUnderstand) {
			msgCtx.setProperty("addMustUnderstandToAddressingHeaders", Boolean.TRUE);	
		}
		
		// Asks the handler to replace existing addressing headers and to include the optional
		// ones.
		msgCtx.setProperty("ReplaceAddressingHeaders", Boolean.TRUE);		
		msgCtx.setProperty("includeOptionalHeaders", Boolean.TRUE);
		
		// Versions of addressing
		if(isVerSubmission) {
			msgCtx.setProperty("WSAddressingVersion", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
		} else {
			msgCtx.setProperty("WSAddressingVersion", "http://www.w3.org/2005/08/addressing");
		}
		
		// Its important to engage the addressing module, else it will not act on the addressing properties.
		if(!msgCtx.isEngaged(ADDR_MODULE)) {
			engageAddressingModule();
		}
		
		AddressingOutHandler outHandler = getOutHandler();
		if(outHandler != null) {
			outHandler.invoke(msgCtx);	
		}
		
		// Set even when no handler was found and none was invoked.
		msgCtx.setProperty("isAddressingHeadersAddedByESB", true);		
		
	}
	
	private void engageAddressingModule() throws AxisFault {
		AxisConfiguration axisCfg = msgCtx.getConfigurationContext().getAxisConfiguration();
		AxisModule module = axisCfg.getModule(ADDR_MODULE);
		
		if(module != null) {
			// If the configuration has no addressing module, nothing is engaged and no error is
			// raised.
			msgCtx.getAxisService().engageModule(module);
		}
	}
	
	/**
	 * Loads the addressing out handler through the class loader of the addressing module.
	 * 
	 * @return the handler, or null if the addressing module is not available
	 * @throws Exception
	 */
	private AddressingOutHandler getOutHandler() throws Exception {
       AddressingOutHandler handler = null;
       
        AxisConfiguration axisCfg = msgCtx.getConfigurationContext().getAxisConfiguration();
		AxisModule module = axisCfg.getModule(ADDR_MODULE);
		if(module != null) {
			ClassLoader moduleCL = module.getModuleClassLoader();
			// loadClass throws when the class is missing rather than returning null. Each call
			// creates a new handler instance.
			Class<?> claz = moduleCL.loadClass(ADDR_OUT_CLASS);
			if(claz != null) {
				handler = (AddressingOutHandler)claz.newInstance();
			}			
		}		
		return handler;
	}
	

}
