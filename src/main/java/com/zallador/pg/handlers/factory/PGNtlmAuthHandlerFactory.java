/*
 * Provides one shared factory instance that decides whether NTLM or Negotiate challenges go to
 * PGNtlmAuthHandler, and creates a new handler on each call to create. Its canProcess check
 * depends on isTransparentMode, which reads private data from the current invoke state.
 */
package com.zallador.pg.handlers.factory;

import com.zallador.pg.handlers.PGNtlmAuthHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.AuthenticationHandler;
import com.wm.net.AuthenticationHandlerFactory;
import com.wm.util.Config;

public final class PGNtlmAuthHandlerFactory implements AuthenticationHandlerFactory {
    private static final String NTLM = "NTLM";
    private static final String NEGOTIATE = "Negotiate";
    private static PGNtlmAuthHandlerFactory factory;
    
    static{
    	factory = new PGNtlmAuthHandlerFactory();
    }
    
	private PGNtlmAuthHandlerFactory() {
		
	}
	
	public static PGNtlmAuthHandlerFactory getInstance(){
		return factory;
	}

	@Override
	public boolean canProcess(String authHdr) {
		// Passes only when watt.pg.disableNtlmAuthHandler is not true (default false), transparent
		// mode is on, and NTLM or Negotiate appears anywhere in the header.
		return (!Config.getBooleanProperty(false, "watt.pg.disableNtlmAuthHandler")) && isTransparentMode() && (authHdr.indexOf(NTLM) != -1 || authHdr.indexOf(NEGOTIATE) != -1);
	}

	@Override
	public int getWeight() {
		return 50;
	}

	@Override
	public String getName() {
		return "PG NTLM Authentication Handler";
	}

	@Override
	public AuthenticationHandler create() {
		return new PGNtlmAuthHandler();
	}
	
	/**
	 * Transparent mode means only that Mediator-TransparentMode private data exists on the current
	 * invoke state, whatever its value; with no invoke state the result is false.
	 */
	public static boolean isTransparentMode()
	  {
	    boolean isMediatorInTransMode = false;

	    Object medTransMode = null;
	    InvokeState invokeState = InvokeState.getCurrentState();
	    if (invokeState != null) {
	      medTransMode = invokeState.getPrivateData("Mediator-TransparentMode");
	    }

	    if (medTransMode != null) {
	      isMediatorInTransMode = true;
	    }

	    return isMediatorInTransMode;
	  }

}
