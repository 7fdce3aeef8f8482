/*
 * Maps scan and connect actions to the runtime permissions they need on a given API level, and
 * decides whether Location Services must be on before a scan. Each public method reads
 * Build.VERSION.SDK_INT and delegates to a package-private variant that takes the sdk, which lets
 * the rules be checked without a device. missing then filters the required list through
 * checkSelfPermission.
 */
package com.welnolia.healthok.smartring;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Complete on-demand Bluetooth permission contract.  Background location,
 * external storage and package-install permissions are intentionally absent.
 */
public final class PermissionPolicy {
    public enum Action { SCAN, CONNECT }

    private PermissionPolicy() {
        // Pure permission decisions.
    }

    public static List<String> scanPermissions() {
        return scanPermissionsForSdk(Build.VERSION.SDK_INT);
    }

    static List<String> scanPermissionsForSdk(int sdk) {
        // API 31 and up use the Bluetooth runtime permissions, 23 to 30 need fine location to get
        // scan results, and below 23 permissions are granted at install, so the list is empty.
        if (sdk >= Build.VERSION_CODES.S) {
            return Arrays.asList(
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT");
        }
        if (sdk >= Build.VERSION_CODES.M) {
            return Collections.singletonList("android.permission.ACCESS_FINE_LOCATION");
        }
        return Collections.emptyList();
    }

    public static List<String> connectPermissions() {
        return connectPermissionsForSdk(Build.VERSION.SDK_INT);
    }

    static List<String> connectPermissionsForSdk(int sdk) {
        // Before API 31, connecting needs no runtime permission, so the list is empty.
        if (sdk >= Build.VERSION_CODES.S) {
            return Collections.singletonList("android.permission.BLUETOOTH_CONNECT");
        }
        return Collections.emptyList();
    }

    /**
     * Returns a fresh list on each call, and nothing in this class requests these permissions.
     */
    public static List<String> forbiddenPermissions() {
        return Arrays.asList(
                "android.permission.MANAGE_EXTERNAL_STORAGE",
                "android.permission.REQUEST_INSTALL_PACKAGES",
                "android.permission.PACKAGE_USAGE_STATS",
                "android.permission.BLUETOOTH_PRIVILEGED",
                "android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    public static List<String> permissionsFor(Action action) {
        return permissionsForSdk(action, Build.VERSION.SDK_INT);
    }

    static List<String> permissionsForSdk(Action action, int sdk) {
        return action == Action.SCAN
                ? scanPermissionsForSdk(sdk)
                : connectPermissionsForSdk(sdk);
    }

    /**
     * On API 23-30 a BLE scan also needs Location Services switched on; on
     * API 31+ the scan is not blocked on the Location Services switch.
     */
    static boolean locationServicesReadyForScan(int sdk, boolean locationServicesEnabled) {
        return !requiresLocationServicesForScan(sdk) || locationServicesEnabled;
    }

    /** Runtime-only: never prompts, never reads Location and never scans. */
    public static boolean locationServicesReadyForScan(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        // Returns true on API 31 and up or below 23 without touching the system service.
        if (!requiresLocationServicesForScan(sdk)) return true;
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing service, or any runtime exception from the query, counts as not enabled.
        if (manager == null) return false;
        boolean enabled;
        try {
            // isLocationEnabled exists only from API 28; earlier versions count Location as on
            // when either the GPS or the network provider is enabled.
            if (sdk >= Build.VERSION_CODES.P) {
                enabled = manager.isLocationEnabled();
            } else {
                enabled = providerEnabled(manager, LocationManager.GPS_PROVIDER)
                        || providerEnabled(manager, LocationManager.NETWORK_PROVIDER);
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return locationServicesReadyForScan(sdk, enabled);
    }

    private static boolean providerEnabled(LocationManager manager, String provider) {
        try {
            return manager.isProviderEnabled(provider);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static List<String> missing(Context context, Action action) {
        ArrayList<String> out = new ArrayList<>();
        // Below API 23 checkSelfPermission is not available and permissions are granted at
        // install, so nothing is reported missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return out;
        for (String permission : permissionsFor(action)) {
            if (context.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                out.add(permission);
            }
        }
        return out;
    }

    static boolean requiresLocationServicesForScan(int sdk) {
        // True exactly for API 23 to 30.
        return sdk >= Build.VERSION_CODES.M && sdk < Build.VERSION_CODES.S;
    }
}
