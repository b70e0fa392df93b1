package com.zallador.pg.authmode.handlers;

import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;

/**
 * Every method is a no-op by default. Implementations override only the modes they support, and
 * calling an unsupported mode does nothing.
 */
public interface ISOAPAuthTypeHandler {
    /**
	 * Handles the password taken from the password handle.
	 * @param synCtx the context for this route.
	 * @param rampartConfig the Rampart configuration.
	 * @param pwdHandle password handle key.
	 * @throws Exception
	 */
	public default void handleNew(MessageContext synCtx, RampartConfig rampartConfig, String pwdHandle) throws Exception {
	}
	/**
	 * Handles the incoming authorization header.
	 * @param synCtx the context for this route.
	 * @param rampartConfig the Rampart configuration.
	 * @throws Exception
	 */
	public default void handleIncomingHttpAuthHeader(MessageContext synCtx, RampartConfig rampartConfig) throws Exception {
	}
	
    /**
	 * Handles the incoming WSS Username information.
	 * @param synCtx the context for this route.
	 * @param rampartConfig the Rampart configuration.
	 * @throws Exception
	 */
	public default void handleIncomingWssUsername(MessageContext synCtx, RampartConfig rampartConfig) throws Exception {
	}

    /**
	 * Handles the incoming X509 Token.
	 * @param synCtx the context for this route.
	 * @param rampartConfig the Rampart configuration.
	 * @throws Exception
	 */
	public default void handleIncomingX509Token(MessageContext synCtx, RampartConfig rampartConfig) throws Exception {
	}


	/**
	 * Handles the password information for the delegated credential.
	 * @param synCtx the context for this route.
	 * @param rampartConfig the Rampart configuration.
	 * @param pwdHandle password handle key.
	 * @throws Exception
	 */
	public default void handleDelegation(MessageContext synCtx, RampartConfig rampartConfig, String pwdHandle) throws Exception {
	}

}
