/*
 * Reports free space on the /data partition and in the app's external files directory through
 * StatFs, either as a count of available blocks or as bytes. Any exception makes the raw methods
 * return -1. The KB, MB and GB helpers divide the byte result by binary units, so with long
 * division a -1 failure becomes 0.
 */
package com.zallenix.translator;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Helper class for retrieving available storage space
 */
public class AvailableSpaceHandler {

	/**
	 * Binary units: 1024³, 1024² and 1024 bytes.
	 */
	public static final long SIZE_GB = 1073741824;
	public static final long SIZE_MB = 1048576;
	public static final long SIZE_KB = 1024;

	public static long getInternalStorageAvailableBlocks() {
		try {
			File path = new File("/data");
			StatFs stat = new StatFs(path.getPath());
			// A count of blocks, not bytes; multiply by getBlockSizeLong for bytes.
			return stat.getAvailableBlocksLong();

		} catch (Exception e) {

			return -1;
		}
	}


	public static long getExternalStorageAvailableBlocks(Context context) {
		try {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			// Only this StatFs, on the app-specific external directory, is read;
			// getExternalFilesDir returns null when shared storage is unavailable, and the
			// resulting exception gives -1.
			stat = new StatFs(context.getExternalFilesDir(null).getPath());
			return stat.getAvailableBlocksLong();

		} catch (Exception e) {

			return -1;
		}
	}

	public static long getInternalAvailableSpaceInBytes() {
		try {
			File path = new File("/data");
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			// Bytes are blocks times block size, e.g. 1000 blocks of 4096 bytes gives 4,096,000.
			return availableBlocks * blockSize;

		} catch (Exception e) {

			return -1;
		}
	}
	public static long getInternalAvailableSpaceInKB() {
		return getInternalAvailableSpaceInBytes() / SIZE_KB;
	}

	public static long getInternalAvailableSpaceInMB() {
		// Truncating division, e.g. 5,000,000 bytes gives 4 MB.
		return getInternalAvailableSpaceInBytes() / SIZE_MB;
	}

	public static long getInternalAvailableSpaceInGB() {
		return getInternalAvailableSpaceInBytes() / SIZE_GB;
	}

	public static long getExternalAvailableSpaceInBytes(Context context) {
		try {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			stat = new StatFs(context.getExternalFilesDir(null).getPath());
			long blockSize = stat.getBlockSizeLong();
			
			long availableBlocks = stat.getAvailableBlocksLong();
			return availableBlocks * blockSize;

		} catch (Exception e) {

			return -1;
		}
	}
	public static long getExternalAvailableSpaceInKB(Context context) {
		return getExternalAvailableSpaceInBytes(context) / SIZE_KB;
	}

	public static long getExternalAvailableSpaceInMB(Context context) {
		return getExternalAvailableSpaceInBytes(context) / SIZE_MB;
	}

	public static long getExternalAvailableSpaceInGB(Context context) {
		return getExternalAvailableSpaceInBytes(context) / SIZE_GB;
	}

	/**
	 * The double overloads keep fractions, e.g. 1536 bytes gives 1.5 KB, while the long getInMB
	 * truncates.
	 */
	public static double getInKB(double bytes) {
		return bytes / SIZE_KB;
	}

	public static double getInMB(double bytes) {
		return bytes / SIZE_MB;
	}

	public static long getInMB(long bytes) {
		return bytes / SIZE_MB;
	}

}
