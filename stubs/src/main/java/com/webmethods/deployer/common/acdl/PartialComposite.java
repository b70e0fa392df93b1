// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

import java.io.File;
import java.util.List;

/** Builds a composite that holds only some assets of a full one, with their dependencies. */
public interface PartialComposite {

    boolean createPartialComposite(File fullCompositeAcdl, File fullCompositeZip, List<String> selectedAssets)
            throws AcdlException;

    boolean cleanup();

    File getPartialAcdl();

    File getPartialBinary();

    List<AcdlReportMessage> getReportMessages();

    boolean isReplace();

    void setReplace(boolean isReplace);

    void setPatchId(String patchIdentifier);
}
