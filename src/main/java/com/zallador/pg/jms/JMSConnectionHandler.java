/*
 * Singleton helper over the JMS subsystem: getConnection resolves an alias name to its
 * ConnectionAlias in the runtime configuration, and getSession opens a session on such an alias.
 * Neither method throws JMSSubsystemException; each logs an error and returns null instead, so
 * callers must check the result before use.
 */
package com.zallador.pg.jms;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

import javax.jms.Session;

/**
 * Looks up JMS connection aliases and creates sessions on them.
 * 
 */
 
 
public final class JMSConnectionHandler {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			JMSMessageHandler.class,
			ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final PGLogger logger = LOG_RES.logger();
	
	/**
	 * Created eagerly when the class loads; getInstance returns this same object.
	 */
	public static final JMSConnectionHandler _instance = new JMSConnectionHandler();
	    
   private JMSConnectionHandler(){
    		//DefaultConstructor
	}
   
   
	public static JMSConnectionHandler getInstance() {
		
		return _instance;
		
	}
		
		public ConnectionAlias getConnection(String connectionAlias){
			ConnectionAlias connAlias=null;
				try
			{
				
				// Only JMSSubsystemException is caught, giving a null result; other runtime
				// exceptions reach the caller.
				connAlias=JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(connectionAlias);
			} catch(JMSSubsystemException jms_ex){
				logger.errorString(
						"JMSConnectionHandler::getConnection: Unable to get the connection object for the connection alias:"
								+ connectionAlias);
			
			}
					
			return connAlias;
			}
		
		
		public Session getSession(ConnectionAlias connectionAlias,String asset, int ack){
			Session session=null;
			try
		{
			
			
			// On JMSSubsystemException the session stays null and is returned as such.
			session=connectionAlias.createSession(asset,ack);
			
		} catch(JMSSubsystemException jms_ex){
			logger.errorString(
					"JMSConnectionHandler::getSession: Unable to get the session object for the connection alias:"
							+ connectionAlias);
			
		}
		
		
			
			return session;
		}

}
