// Stand-in for the host server's OAuth server (not served by any registry): only the members this project calls.
package com.zallador.is.oauth;

import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.util.IDataMap;

/** OAuth settings (lifetimes in seconds) and error reporting for the current request. */
public final class OAuthUtil {

    private static volatile String authCodeLifetime = "600";
    private static volatile String accessTokenLifetime = "3600";

    private OAuthUtil() {
    }

    /** The message code with its arguments, e.g. "[ISS.0010.8050] a, b"; without the key only the arguments. */
    public static String formatMessage(String key, Object[] args, boolean includeKey) {
        String text = new LocalizedMessage(key, args).getMessage();
        if (!includeKey && text.startsWith("[" + key + "]")) {
            text = text.substring(key.length() + 2).trim();
        }
        return text;
    }

    /** Records the OAuth error on the current invoke state (keys "status", "message", "error", "error_description"). */
    public static void setOAuthErrorResponse(int statusCode, String message, String error, String errorDescription) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "status", Integer.toString(statusCode));
        IDataUtil.put(c, "message", message);
        IDataUtil.put(c, "error", error);
        IDataUtil.put(c, "error_description", errorDescription);
        c.destroy();
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            state.setOAuthError(data);
        }
    }

    /** Puts "authCodeLifetime" and "accessTokenLifetime" (seconds, as strings) into the map. */
    public static void getOAuthSettings(IDataMap out) {
        out.put("authCodeLifetime", authCodeLifetime);
        out.put("accessTokenLifetime", accessTokenLifetime);
    }

    /** Takes "authCodeLifetime" and "accessTokenLifetime" from the map when present. */
    public static void setOAuthSettings(IDataMap in) {
        if (in.get("authCodeLifetime") != null) {
            authCodeLifetime = in.getAsString("authCodeLifetime");
        }
        if (in.get("accessTokenLifetime") != null) {
            accessTokenLifetime = in.getAsString("accessTokenLifetime");
        }
    }

    public static long getAccessTokenLifetimeSeconds() {
        return Long.parseLong(accessTokenLifetime.trim());
    }
}
