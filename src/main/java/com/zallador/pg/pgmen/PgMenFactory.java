package com.zallador.pg.pgmen;

/**
 * The policy engine factory of the runtime; it hands out the same registry as
 * {@link BasePgMenFactory}.
 */
public class PgMenFactory extends BasePgMenFactory {

    protected PgMenFactory() {
    }
}
