// Stand-in for the host's security framework class (not served by any registry): only the members this project calls.
package com.zallador.security.sin.internal.esapi;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Validates file paths for the given system type ("WINDOWS" or "UNIX"): no control characters or
 * characters the system forbids, no ".." segments, and the canonical path must lie inside the
 * given parent directory.
 */
public class SAGCustomValidator {

    private static final Pattern UNIX_BAD = Pattern.compile("[\\x00-\\x1f]");
    private static final Pattern WINDOWS_BAD = Pattern.compile("[\\x00-\\x1f<>\"|?*]");

    private final ESAPIConfigurator.SystemType systemType;

    public SAGCustomValidator(String systemType) {
        this.systemType = ESAPIConfigurator.SystemType.valueOf(systemType);
    }

    /** The canonical path when valid; throws IllegalArgumentException (or IOException) otherwise. */
    public String getValidFilePathLocalOS(String path, String parentDir) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty path");
        }
        Pattern bad = systemType == ESAPIConfigurator.SystemType.WINDOWS ? WINDOWS_BAD : UNIX_BAD;
        String checked = systemType == ESAPIConfigurator.SystemType.WINDOWS && path.length() > 1 && path.charAt(1) == ':'
                ? path.substring(2) : path;
        if (bad.matcher(checked).find()) {
            throw new IllegalArgumentException("invalid characters in path: " + path);
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("path traversal in: " + path);
            }
        }
        String canonical = new File(path).getCanonicalPath();
        if (parentDir != null) {
            String parent = new File(parentDir).getCanonicalPath();
            if (!canonical.equals(parent) && !canonical.startsWith(parent + File.separator)) {
                throw new IllegalArgumentException("path is outside " + parentDir + ": " + path);
            }
        }
        return canonical;
    }
}
