/*
 * Stand-in for the UVC camera library (com.serenegiant), which no registry serves: only the
 * members that the app calls. Watches android.hardware.usb.UsbManager for the devices that match
 * its filters and opens them once permission is held.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** The connection of an opened device. */
    public static final class UsbControlBlock {
        private final UsbDeviceConnection connection;

        UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        void close() {
            if (connection != null) {
                connection.close();
            }
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
    private final Map<String, UsbControlBlock> controlBlocks = new HashMap<String, UsbControlBlock>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !matches(device)) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock ctrlBlock = controlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    ctrlBlock.close();
                    listener.onDisconnect(device, ctrlBlock);
                }
                listener.onDettach(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setDeviceFilter(DeviceFilter filter) {
        filters.clear();
        filters.add(filter);
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
    }

    private boolean matches(UsbDevice device) {
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) {
                return true;
            }
        }
        return filters.isEmpty();
    }

    private List<UsbDevice> getDevices() {
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device)) {
                devices.add(device);
            }
        }
        return devices;
    }

    public int getDeviceCount() {
        return getDevices().size();
    }

    /**
     * Listens for attach, detach and permission answers, and reports the matching devices already
     * attached through onAttach.
     */
    public synchronized void register() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(receiver, filter);
            registered = true;
            for (UsbDevice device : getDevices()) {
                listener.onAttach(device);
            }
        }
    }

    public synchronized void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public synchronized void destroy() {
        unregister();
        for (UsbControlBlock ctrlBlock : controlBlocks.values()) {
            ctrlBlock.close();
        }
        controlBlocks.clear();
    }

    /**
     * With permission held, opens the device and answers onConnect; without it, asks UsbManager and
     * answers on its broadcast.
     */
    public void requestPermission(UsbDevice device) {
        // Here the device is opened or asked for whether or not register() was called, and nothing
        // is returned; the library's requestPermission answers onCancel when the monitor is not
        // registered and returns whether it did so.
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock = controlBlocks.get(device.getDeviceName());
        boolean createNew = ctrlBlock == null;
        if (createNew) {
            ctrlBlock = new UsbControlBlock(usbManager.openDevice(device));
            controlBlocks.put(device.getDeviceName(), ctrlBlock);
        }
        listener.onConnect(device, ctrlBlock, createNew);
    }
}
