package com.zallador.pg.pgmen.util;

import java.util.UUID;

/**
 * Random (version 4) UUIDs from the JDK.
 */
public class JavaUuidStringGenerator implements IUuidStringGenerator {

    @Override
    public String generate() {
        return UUID.randomUUID().toString();
    }
}
