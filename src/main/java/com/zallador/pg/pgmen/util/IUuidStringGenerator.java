package com.zallador.pg.pgmen.util;

/**
 * Makes unique ids for events.
 */
public interface IUuidStringGenerator {

    String generate();
}
