package com.evnotor.media;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Adds a camera network to the phone's Wi-Fi configuration and joins it.
 */
public class WifiHelper {
    /** Security types of createWifiConfiguration; any other type is an open network. */
    private static final int TYPE_WEP = 2;
    public static final int TYPE_WPA = 3;

    private static WifiHelper instance = null;
    private final Context context;
    private final WifiManager wifiManager;

    private WifiHelper(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** The helper of the application that context belongs to. */
    public static synchronized WifiHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) instance = new WifiHelper(appContext);
        return instance;
    }

    /**
     * A configuration for ssid of the given security type; tag only names the caller in the log.
     */
    public WifiConfiguration createWifiConfiguration(String ssid, String password, int type, String tag) {
        Logger.logInfo("WifiHelper", tag + ": " + ssid + " type " + type);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        switch (type) {
            case TYPE_WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case TYPE_WPA:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return config;
    }

    /**
     * Returns the network id, or -1 when the network could not be added.
     */
    public int addAndEnableNetwork(WifiConfiguration config) {
        int networkId = wifiManager.addNetwork(config);
        if (networkId != -1) {
            wifiManager.enableNetwork(networkId, true);
        }
        return networkId;
    }
}
