/*
 * Fix-management helpers. They turn a version tag into a dotted version string, compute how many
 * days old a fix is from its epoch-millisecond release time, and provide two comparators that sort
 * newest first.
 */
package com.zallador.apigateway.cloud.utils;

import com.zallador.apigateway.cloud.fixmanagement.model.FixVersion;
import com.zallador.apigateway.cloud.fixmanagement.model.MajorVersion;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class FixManagementUtils {

	FixManagementUtils() {

	}
	public static String getLatestVersionFromTag(String versionTag) {
		String version = "";
		if (StringUtils.isNotBlank(versionTag)) {
			// The first character is skipped, and the tag needs at least 12 characters or
			// substring throws. Example: "V10071030012" becomes "10.7.1.3.0012", because
			// Integer.parseInt drops the leading zeros from "07" and "03".
			version = versionTag.substring(1, 3) + "." + Integer.parseInt(versionTag.substring(3, 5)) + "."
					+ versionTag.charAt(5) + "." + Integer.parseInt(versionTag.substring(6, 8)) + "."
					+ versionTag.substring(8, 12);
		}
		return version;

	}

	public static long findFixAge(String releaseDate) {
		long now = System.currentTimeMillis();
		long fixReleaseMillis = Long.parseLong(releaseDate);
		// Math.abs makes a release time in the future count as a positive age, and converting to
		// days truncates to whole days.
		long timeDiff = Math.abs(now - fixReleaseMillis);
		return TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS);
	}

	/**
	 * Comparator for FixVersion and Major Version
	 *
	 */

	public static class FixVersionComparator implements Comparator<FixVersion> {

		@Override
		public int compare(FixVersion fV1, FixVersion fV2) {
			long fixVersion1 = Long.parseLong(fV1.getFixVersion());
			long fixVersion2 = Long.parseLong(fV2.getFixVersion());

			return Long.compare(fixVersion2, fixVersion1);// latest 1st
		}
	}

	public static class MajorVersionComparator implements Comparator<MajorVersion> {

		@Override
		public int compare(MajorVersion mV1, MajorVersion mV2) {
			long fixVersion1 = Long.parseLong(mV1.getReleaseDate());
			long fixVersion2 = Long.parseLong(mV2.getReleaseDate());

			// The arguments are swapped so that later release dates sort first.
			return Long.compare(fixVersion2, fixVersion1);
		}
	}
}
