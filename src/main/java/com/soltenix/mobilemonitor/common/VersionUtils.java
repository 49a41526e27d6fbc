package com.soltenix.mobilemonitor.common;

import java.util.Arrays;
import java.util.List;

public class VersionUtils {

    private static final String VERSION_REGEX = "^[[\\d]+\\.{1}]+[\\d]$";
    private static VersionUtils instance = null;
    private String currentVersion;

    /**
     * Get instance of {@link VersionUtils}.
     *
     * @return {@link VersionUtils}.
     */
    public static synchronized VersionUtils getInstance() {
        // Created once from SOFTWARE_VERSION on first use. Later changes to that setting are not
        // picked up.
        if (instance == null) {
            instance = new VersionUtils(Configuration.getSetting("SOFTWARE_VERSION"));
        }
        return instance;
    }

    /**
     * Get instance of {@link VersionUtils}.
     *
     * @return {@link VersionUtils}.
     */
    public static VersionUtils getInstanceForTest(String currentVersion) {
        // Replaces the shared instance, so later getInstance calls return this one too. This
        // method is not synchronized.
        instance = new VersionUtils(currentVersion);
        return instance;
    }

    private VersionUtils(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    /**
     * Checks a format string for a version number bigger than the current version number.
     *
     * @param applicationName Format "Android_Gacela_v_N_N_N_N"
     * @return True if new version number.
     */
    public boolean isNewApplication(String applicationName) {
        String versionOther = getVersionNumber(applicationName);
        String versionOnDevice = getVersionNumber(currentVersion);
        return isVersionNewer(versionOther, versionOnDevice);
    }

    /**
     * Extract version number "N.N.N.N" from application name "Android_Gacela_v_N_N_N_N".
     *
     * @param applicationNameWithVersion Format "Android_Gacela_v_N_N_N_N"
     * @return Version number without prefix like "N.N.N.N".
     */
    private String getVersionNumber(String applicationNameWithVersion) {
        return applicationNameWithVersion.replace("Android_Gacela_v_", "").replace("_", ".").replaceAll("\\s", "").trim();
    }

    /**
     * Check if "versionA" is newer than "versionB".
     *
     * @param versionA Version string to check if newer.
     * @param versionB Version string to check against "versionA".
     * @return True if "versionA" is newer than "versionB". Both have to match "^[[\\d]+\\.{1}]+[\\d]$".
     */
    public boolean isVersionNewer(String versionA, String versionB) {
        // Stays false if either string fails VERSION_REGEX, so a malformed remote version is never
        // reported as newer.
        boolean isNewVersion = Boolean.FALSE;
        boolean checkVersionFound = versionA.matches(VERSION_REGEX);
        boolean checkCurrentVersion = versionB.matches(VERSION_REGEX);

        if (checkVersionFound && checkCurrentVersion) {
            // Only strictly greater counts. Equal versions give false.
            if (compareVersions(versionA, versionB) == 1) {
                isNewVersion = Boolean.TRUE;
            } else {
                isNewVersion = Boolean.FALSE;
            }
        }
        return isNewVersion;
    }

    /**
     * Parts compare numerically, so "1.10" is newer than "1.9". Extra trailing zeros make no
     * difference: "2.1.0" against "2.1" gives 0, while "2.1.1" against "2.1" gives 1.
     */
    private static int compareVersions(String versionFound, String currentVersion) {
        Double versionFoundValue;
        Double currentVersionValue;
        String[] versionFoundParts = versionFound.split("\\.");
        String[] currentVersionParts = currentVersion.split("\\.");
        List<String> versionFoundList = Arrays.asList(versionFoundParts);
        List<String> currentVersionList = Arrays.asList(currentVersionParts);

        // The loop ends only through a return. That always happens once both part lists run out,
        // because then both values are null.
        for (int i = 0; ; i++) {
            versionFoundValue = null;
            currentVersionValue = null;

            try {
                // Reading past the end of the list throws IndexOutOfBoundsException. That is how a
                // shorter version is detected, leaving the value null.
                versionFoundValue = Double.parseDouble(versionFoundList.get(i));
            } catch (IndexOutOfBoundsException e) {
                // Nothing
            }

            try {
                currentVersionValue = Double.parseDouble(currentVersionList.get(i));
            } catch (IndexOutOfBoundsException e) {
                // Nothing
            }

            if (versionFoundValue != null && currentVersionValue != null) {

                // Compare format of version numbers like 1.1.1.0 etc
                if (versionFoundValue > currentVersionValue) {
                    return 1;
                } else if (versionFoundValue < currentVersionValue) {
                    return -1;
                }

            } else if (currentVersionValue == null && versionFoundValue != null) {

                // Compare version numbers like "found (2.1.1)" and "current (2.1)"
                if (versionFoundValue > 0) {
                    return 1;
                }

            } else if (versionFoundValue == null && currentVersionValue != null) {

                // Compare version numbers like "found (2.1)" and "current (2.1.1)"
                if (currentVersionValue > 0) {
                    return -1;
                }
            } else {

                // Must be equal
                return 0;
            }
        }
    }
}
