/*
 * Defines the contract for a deployer task and the shared steps each task builds on: input checks
 * that throw ServiceException, error logging that picks a message by whether an id is given, and
 * success messages stamped with the current time. Implementations read their input from the
 * pipeline in process and report through these defaults, and getTaskName supplies the label that
 * goes into every logged and returned message.
 */
package com.zallador.apigateway.deployer.task;

import com.zallador.apigateway.deployer.DeployerConstants;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Interface representing a general task for API-Gateway deployment.
 *
 */
public interface DeployerTask extends DeployerConstants {
	void process(IData input) throws ServiceException;

	String getTaskName();
	
	/**
	 * Always throws: the cause is wrapped in a new ServiceException after logging 0600.0015 with
	 * task name, id and cause message, or 0600.0018 without the id when it is null or empty.
	 */
	default void logAndThrowException(Throwable e,String checkpointId) throws ServiceException{
		if(checkpointId != null && !checkpointId.isEmpty()) {
			logger.error("0600.0015",new Object[]{getTaskName(),checkpointId,e.getMessage()});
		}
		else {
			logger.error("0600.0018",new Object[]{getTaskName(),e.getMessage()});
		}
		throw new ServiceException(e);
	}
	
	default String getMessage(String id,Object[] args) {
		LocalizedMessage msg = logRes.newMessage(id, args);
		return msg.getMessage();
	}
	
	default IData[] createSuccessdata(IData pipeline,String checkpointID) {
		return createSuccessdata(pipeline, checkpointID, new ArrayList<IData>());
	}
	
	/**
	 * Appends the summary message to the end of msgList, which changes the caller's list, and
	 * returns the whole list as an array; with an empty list the result holds just that one
	 * message.
	 */
	default IData[] createSuccessdata(IData pipeline,String checkpointID,List<IData> msgList) {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String text = null;
		if(checkpointID != null && !checkpointID.isEmpty()) {
			text = getMessage("0600.0013", new Object[]{getTaskName(),checkpointID});
		}
		else {
			text = getMessage("0600.0019", new Object[]{getTaskName()});
		}
		msgList.add(createMessage(text,0));
		IData[] messageArray = new IData[msgList.size()];
		int i = 0;
		for (IData iData : msgList) {
			messageArray[i] = iData;
			i++;
		}
		pipelineCursor.destroy();
		return messageArray;
	}
	
	default IData createMessage(String text,int type){
		IData message = IDataFactory.create();
		IDataCursor msgCursor=message.getCursor();
		IDataUtil.put(msgCursor, "timestamp", getCurrentTimestamp());
		IDataUtil.put(msgCursor, "compositeName", "APIGatewayAssets");
		IDataUtil.put(msgCursor, "assetName", "APIGatewayAssets");
		IDataUtil.put(msgCursor, "text", text);
		IDataUtil.put(msgCursor, "type", type);
		msgCursor.destroy();
		return message;	
	}
	
	/**
	 * Checks whether the product namespace is valid
	 */
		default boolean isValidNamespace(String namespace) throws ServiceException{
		// Returns true only for exactly "APIGateway", compared case-sensitively and without
		// trimming; any other value throws, so the method never returns false.
		if(Strings.isEmpty(namespace)) {
			String message = logRes.newMessage("0600.0020").getMessage();
			throw new ServiceException(message);
		}
		else if("APIGateway".equals(namespace)){
			return true;
		}
		else {
			String message = logRes.newMessage("0600.0022",new Object[]{namespace}).getMessage();
			throw new ServiceException(message);
		}
	}
		/**
		 * Validate input parameter
		 */
		default void validateParam(String paramName,String paramValue) throws ServiceException{
			if(Strings.isEmpty(paramValue)) {
				String message = logRes.newMessage("0600.0021",new Object[]{paramName}).getMessage();
				throw new ServiceException(message);
			}
		}
		/**
		 * Get timestamp in ISO-8601 format
		 */
		default String getCurrentTimestamp() {
			ISO8601DateTimeCoder dateTimeCoder = new ISO8601DateTimeCoder();
			// The time is read when the message is built, so each message records its own creation
			// time.
			String dateTimeEncoded=dateTimeCoder.encode(Calendar.getInstance().getTime());
			return dateTimeEncoded;
		}
}
