/*
 * Static entry point of the scanner package. Credentials and the app version are kept in static
 * fields that Remote reads into every form it posts, so they must be set before a code is sent;
 * unset fields go out as the text "null". bindCFBScanView places the scan fragment in a host
 * container, and startScan re-arms it.
 */
package com.ixletra.cfbscansdk;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CFBScanManager {

    interface StartScan {

        void startScan();
    }

    public interface CFBScanManagerListener {

        void startRequest();

        void successScan(String message);

        void error(String message);
    }

    static String showcaseKey;
    static String tokenApp;
    static String appVersion = "";
    static StartScan scanViewItem;

    public static void startWithAccessToken(String showcaseKey) {
        CFBScanManager.showcaseKey = showcaseKey;
    }

    public static void setPurchaserId(String tokenApp) {
        CFBScanManager.tokenApp = tokenApp;
    }

    public static void setAppVersion(String appVersion) {
        CFBScanManager.appVersion = appVersion;
    }

    public static void bindCFBScanView(AppCompatActivity parent, int containerId) {
        FragmentManager fragmentManager = parent.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Keeps only the most recently bound fragment; startScan targets it and does nothing
        // before the first bind.
        scanViewItem = CFBScanView.newInstance();
        fragmentTransaction.replace(containerId, (CFBScanView)scanViewItem);
        fragmentTransaction.commit();
    }

    public static void sendQrCode(CFBScanManagerListener listener, String token) {
        Remote.sendQrCode(token, listener);
    }

    public static void startScan() {
        if(scanViewItem != null) scanViewItem.startScan();
    }
}
