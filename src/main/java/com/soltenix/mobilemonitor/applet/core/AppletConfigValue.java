package com.soltenix.mobilemonitor.applet.core;

/**
 * One applet entry of appletConfig.xml: uid and version.
 */
public class AppletConfigValue {

    private String uid;
    private String majorVersion;
    private String minorVersion;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(String majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(String minorVersion) {
        this.minorVersion = minorVersion;
    }
}
