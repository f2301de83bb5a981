package com.amazon.whisperlink.core.android.explorers.util;

import com.amazon.whisperlink.util.StringUtil;

/**
 * Provide util function for WhisperLink NSD
 */
public class NsdUtil {
    private static final String DASH_MARK = "-";
    private static final String PERIOD_MARK = ".";
    private static final String SPACE_MARK = " ";
    private static final String NSD_SPACE_MARK = "\\032";

    /**
     * Convert wl uniqueSid to NSD name
     *
     * @param sid is in format of: PackageName + "." + ServiceName or
     *             PackageName + "." + ServiceName + classCastVersion
     * @return NSD name in format of: PackageName + "-" + ServiceName or
     *             PackageName + "-" + ServiceName + space + classCastVersion
     */
    public static String toNsdName(String sid) {
        if (StringUtil.isEmpty(sid)) {
            return null;
        }

        //replace period with dash
        return sid.replaceAll("\\" + PERIOD_MARK, DASH_MARK);
    }

    /**
     * Convert nsd name to sid
     *
     * @param nsdName is in format of: PackageName + "-" + ServiceName or
     *                PackageName + "-" + ServiceName + classCastVersion
     * @return sid in format of: PackageName + "." + ServiceName or
     *             PackageName + "." + ServiceName + classCastVersion
     */
    public static String toUniqueSid(String nsdName) {
        if (StringUtil.isEmpty(nsdName)) {
            return null;
        }
        return nsdName.replaceAll(DASH_MARK, PERIOD_MARK).replace(NSD_SPACE_MARK, SPACE_MARK);
    }

    /**
     * Convert NSD name to sid
     *
     * @param nsdName is in format of: PackageName + "-" + ServiceName or
     *                PackageName + "-" + ServiceName + space + classCastVersion
     * @return sid in format of: PackageName + "." + ServiceName
     */
    public static String toSid(String nsdName) {
        if (StringUtil.isEmpty(nsdName)) {
            return null;
        }

        //remove classCastVersion if necessary
        String tempSid = nsdName;
        int versionIndex = nsdName.lastIndexOf(NSD_SPACE_MARK);
        if (versionIndex != -1) {
            tempSid = tempSid.substring(0, versionIndex);
        }

        versionIndex = tempSid.lastIndexOf(SPACE_MARK);
        if (versionIndex != -1) {
            tempSid = tempSid.substring(0, versionIndex);
        }

        //replace dash with period
        return tempSid.replaceAll(DASH_MARK, PERIOD_MARK);
    }
}
