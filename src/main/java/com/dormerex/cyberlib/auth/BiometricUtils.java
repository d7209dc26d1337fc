package com.dormerex.cyberlib.auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class BiometricUtils {
    /**
     * Check if Biometric authentication is supported or not.
     */
    public static boolean isSdkVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Check if Hardware support for fingerprint is available or not.
     */
    public static boolean isHardwareSupported(Context context) {
        if (isSdkVersionSupported()) {
            return context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        } else {
            return false;
        }
    }

    /**
     * Check if App has Permission for using Biometrics
     */
    public static boolean isPermissionGranted(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

}
