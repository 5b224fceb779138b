package com.m123.chat.android.library.bean;

/**
 * The last version of the application known by the server, and whether updating is optional.
 */
public class Versioning {

    private String versionName = null;
    /**
     * False until set, so an unset flag reads as an update that is not optional.
     */
    private boolean optionalUpdate = false;

    public Versioning() {
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setVersionName(final String versionName) {
        this.versionName = versionName;
    }

    public boolean isOptionalUpdate() {
        return this.optionalUpdate;
    }

    public void setOptionalUpdate(final boolean optionalUpdate) {
        this.optionalUpdate = optionalUpdate;
    }

    @Override
    public String toString() {
        // Plain key=value text, with no class name around it.
        return "versionName=" + this.versionName + ",optionalUpdate=" + this.optionalUpdate;
    }
}
