package com.zallador.pg.axis2;

import org.apache.axiom.attachments.lifecycle.impl.LifecycleManagerImpl;

/**
 * The lifecycle manager of the attachment files buffered on disk, used instead of the host server's
 * when pg.suppress.IS.lcm is set: files are deleted when their data is released or the JVM exits.
 */
public class PGLifeCycleManager extends LifecycleManagerImpl {

    public PGLifeCycleManager() {
        super();
    }
}
