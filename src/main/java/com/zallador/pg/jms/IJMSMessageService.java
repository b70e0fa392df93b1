package com.zallador.pg.jms;

import java.util.Map;

/**
 * Gives access to the JMS message that triggered the current request.
 */
public interface IJMSMessageService {

    /**
     * @return the headers and properties of the current JMS message, by name.
     */
    Map<String, Object> getJMSMessageHeaders();
}
