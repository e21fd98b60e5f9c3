package com.sec.knox.foldercontainer;

/**
 * The package lists that decide what the folder shows and what the app chooser offers.
 */
public class KnoxSettingsConfig {

    // Never shown in the folder.
    public static final String[] defaultHiddenPkg = {
            "com.sec.knox.switcher",
            "com.sec.knox.knoxsetupwizardclient",
            "com.sec.knox.shortcuti",
            "com.sec.knox.shortcutii"
    };

    // Left out of the folder when the container's policy forbids browsers.
    public static final String[] defaultHideBrowserPkg = {
            "com.android.browser",
            "com.sec.android.app.sbrowser",
            "com.android.chrome"
    };

    // Never offered by the app chooser.
    public static final String[] excludedPackages = {
            "com.sec.knox.containeragent2",
            "com.sec.knox.switcher",
            "com.sec.knox.knoxsetupwizardclient",
            "com.sec.knox.foldercontainer",
            "com.sec.android.app.launcher",
            "com.android.settings"
    };

    // Also never offered once the container was renamed.
    public static final String[] excludedPackagesForMyKnox = {
            "com.sec.android.app.samsungapps"
    };

    // Device management agents: neither offered nor uninstalled from the folder.
    public static final String[] mdmPackages = {
            "com.airwatch.androidagent",
            "com.mobileiron",
            "com.fiberlink.maas360.android.control"
    };

    /**
     * final fixes only the array reference: writing an element changes this list for the whole
     * process.
     */
    public static final String[] excludedPermissions = {
            "android.permission.BIND_DEVICE_ADMIN"
    };

    /**
     * The second entry also appears in excludedPackagesForMyKnox, so removing it from one list
     * leaves it in the other.
     */
    public static final String[] approvedInstallers = {
            "com.android.vending",
            "com.sec.android.app.samsungapps"
    };

    // System apps that may be added to a container that the user does not manage.
    public static final String[] approvedPackages = {
            "com.android.calendar",
            "com.android.contacts",
            "com.android.email",
            "com.sec.android.gallery3d",
            "com.sec.android.app.camera",
            "com.sec.android.app.myfiles"
    };

    // Preloaded in every container: never removable from the folder.
    public static final String[] defaultPreloadedApps = {
            "com.android.settings",
            "com.sec.android.app.myfiles",
            "com.sec.android.app.camera"
    };
}
