// Stand-in for the host server's interface (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

/**
 * Switches one kind of asset of the host into the given mode and reports what it did.
 */
public interface QuiesceAssetHandler {

    AssetType getAssetType();

    QuiesceAssetHandlerReport quiesceAssets(IS_STATUS status);
}
