/*
 * Stand-in for the UVC camera library (com.serenegiant), which no registry serves: only the
 * members that the app calls. The <usb-device> entries of an xml resource (vendor-id, product-id,
 * class, subclass, protocol); a device matches on the attributes given.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int subclass;
    private final int protocol;

    private DeviceFilter(XmlResourceParser parser) {
        vendorId = attribute(parser, "vendor-id");
        productId = attribute(parser, "product-id");
        deviceClass = attribute(parser, "class");
        subclass = attribute(parser, "subclass");
        protocol = attribute(parser, "protocol");
    }

    /** The attribute's number (decimal or 0x hex), -1 when it is not given. */
    private static int attribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
        try (XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad device filter " + deviceFilterXmlId, e);
        }
        return filters;
    }

    private boolean matches(int cls, int sub, int proto) {
        return (deviceClass < 0 || deviceClass == cls) && (subclass < 0 || subclass == sub)
                && (protocol < 0 || protocol == proto);
    }

    /** Vendor and product must match; the class triple matches the device's or one interface's. */
    public boolean matches(UsbDevice device) {
        if ((vendorId >= 0 && device.getVendorId() != vendorId) || (productId >= 0 && device.getProductId() != productId)) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }
}
