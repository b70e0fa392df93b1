package com.zallador.pg.protocol;

/**
 * Converts a message of one protocol into the message of another (for example a JMS message into
 * an HTTP message).
 *
 * @param <S> the source message type
 * @param <D> the destination message type
 */
public interface IProtocolConvertor<S, D> {

    D convert(S source);
}
