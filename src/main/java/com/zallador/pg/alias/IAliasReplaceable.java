package com.zallador.pg.alias;

import java.util.List;

/**
 * An object whose values may hold alias references that can be replaced by the alias values.
 */
public interface IAliasReplaceable {

    boolean isAliasPresent();

    List<String> getAliasNames();
}
