/*
 * Accepts names ending in .raw; the match is case-sensitive.
 */
package com.telvidex.fleetgenius;

import java.io.File;
import java.io.FilenameFilter;

final class PendingUploadFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".raw");
	}
}
