/*
 * Builds and parses track file names of the form trackId_deviceIdUnique_mtnSystemId_track.json,
 * with .gz added when compressed, and makes absolute paths in the app's external files directory.
 * TrackFilePartInfoBean carries the three parts between building and parsing.
 */
package com.draridor.android.track.util;

import android.content.Context;

import com.draridor.android.util.FileUtil;

import java.io.File;

public final class TrackFileNameUtil {
	private TrackFileNameUtil() {}
	
	public static String getTrackFileName(TrackFilePartInfoBean trackFilePartInfoBean, boolean compressed) {

		// Ids of 0 or less are written as NA, which parsing maps back to -1; trackId 12, device
		// abc--5 and id 0 give 12_abc--5_NA_track.json.
		String mtnSystemIdString = "NA";
		if (trackFilePartInfoBean.mtnSystemId > 0) {
			mtnSystemIdString = String.valueOf(trackFilePartInfoBean.mtnSystemId);
		}

		String ext = "_track.json";
		if (compressed) {
			ext += ".gz";
		}
		String trackFileName = trackFilePartInfoBean.trackId+"_"+trackFilePartInfoBean.deviceIdUnique+"_"+mtnSystemIdString+ext;

		return trackFileName;
	}


	public static TrackFilePartInfoBean getTrackPartInfoBean(String trackFileNameWithExtension) {
		TrackFilePartInfoBean trackFilePartInfoBean;

		// Four parts result only when deviceIdUnique has no underscore. The fourth part, the
		// extension, is ignored, and any other count returns null. A non-numeric id makes
		// Long.parseLong throw NumberFormatException.
		String[] parts = trackFileNameWithExtension.split("_");
		if (parts != null && parts.length == 4) {
			String trackIdString = parts[0];
			String deviceIdUniqueString = parts[1];
			String mtnSystemIdString = parts[2];
			long trackId = Long.parseLong(trackIdString);
			long mtnSystemId = -1;
			if (mtnSystemIdString != null && !mtnSystemIdString.equals("NA")) {
				mtnSystemId = Long.parseLong(mtnSystemIdString);
			}
			trackFilePartInfoBean = new TrackFilePartInfoBean(trackId, deviceIdUniqueString, mtnSystemId);
		} else {
			trackFilePartInfoBean = null;
		}

		return trackFilePartInfoBean;
	}



	public static String getNewTrackFileAbsolutePath(Context context, long trackId, String deviceId, long mtnSystemId, boolean compressed) {
		File drariDorDir = FileUtil.getExternalFilesDirAllApiLevels(context.getPackageName());
		//System.currentTimeMillis() is appended to deviceId to create a unique id
		String deviceIdUnique = deviceId+"--"+System.currentTimeMillis();
		TrackFilePartInfoBean trackFilePartInfoBean = new TrackFilePartInfoBean(trackId, deviceIdUnique, mtnSystemId);
		String trackFileName = getTrackFileName(trackFilePartInfoBean, compressed);
		File trackFile = new File(drariDorDir, trackFileName);
		return trackFile.getAbsolutePath();
	}
	
	public static class TrackFilePartInfoBean {
		public final long trackId;
		public final String deviceIdUnique;
		public final long mtnSystemId;
		public TrackFilePartInfoBean(long trackId, String deviceIdUnique, long mtnSystemId) {
			super();
			this.trackId = trackId;
			this.deviceIdUnique = deviceIdUnique;
			this.mtnSystemId = mtnSystemId;
		}
		
		
	}
}
