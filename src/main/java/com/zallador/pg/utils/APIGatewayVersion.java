/*
 * Holds a gateway release as four int numbers and orders releases by major, then minor, then
 * patch, then build. Patch and build are set only through their setters and otherwise stay 0.
 * Equality and hashing follow the same four numbers, while the short string form shows only major
 * and minor.
 */
package com.zallador.pg.utils;

import java.util.Objects;

/**
 * A gateway release number (major.minor, with optional patch and build numbers), ordered by its
 * numbers.
 */
public class APIGatewayVersion implements Comparable<APIGatewayVersion> {

    private int majorVersion;

    private int minorVersion;

    private int patchVersion;

    private int buildNumber;

    public APIGatewayVersion() {
    }

    public APIGatewayVersion(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    /**
     * @return the release as "major.minor" (e.g. "10.15")
     */
    public String getVersionAsString() {
        return majorVersion + "." + minorVersion;
    }

    @Override
    public int compareTo(APIGatewayVersion other) {
        int result = Integer.compare(majorVersion, other.majorVersion);
        if (result == 0) {
            result = Integer.compare(minorVersion, other.minorVersion);
        }
        if (result == 0) {
            result = Integer.compare(patchVersion, other.patchVersion);
        }
        if (result == 0) {
            result = Integer.compare(buildNumber, other.buildNumber);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof APIGatewayVersion)) {
            return false;
        }
        // Equal exactly when all four numbers match, which keeps equals consistent with compareTo
        // and hashCode.
        return compareTo((APIGatewayVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(majorVersion, minorVersion, patchVersion, buildNumber);
    }

    @Override
    public String toString() {
        // Always prints all four numbers; for example, new APIGatewayVersion(10, 15) gives
        // 10.15.0.0.
        return majorVersion + "." + minorVersion + "." + patchVersion + "." + buildNumber;
    }
}
