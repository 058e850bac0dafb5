/*
 * Decides whether a switch, looked up by datapath ID, can carry a GRE tunnel. The device's
 * identity facet is fetched from the device service. If there is none, the controller's datapath
 * info is only logged and the answer is false. Otherwise three checks run in order and stop at the
 * first failure. First, the vendor, worked out by matching regex patterns against the vendor, name
 * and firmware strings, must be HP. Second, the model type name must not be on a blacklist. Third,
 * the firmware version must be at least 15.15.
 */
package com.hp.magellan.util;

import com.hp.device.DeviceIdentity;
import com.hp.magellan.api.GreTunnelSupportService;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.model.Device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("greTunnelSupportService")
public class GreTunnelSupportManager implements GreTunnelSupportService {

    private static final Logger log = LoggerFactory.getLogger(GreTunnelSupportManager.class);

    @Autowired
    private DeviceService deviceService;

    @Autowired
    private ControllerService controllerService;

    /**
     * Built once per instance. Each array holds patterns checked position by position against the
     * vendor, name and firmware strings, and a null entry means that position is not checked.
     */
    private final Map<DeviceVendor, Pattern[]> VENDOR_MAP = initVendorMap();

    private static final DeviceVendor[] SUPPORTED_VENDORS = { DeviceVendor.HP };
    private static final String[] BLACKLISTED_MODELS = { "J8693A", "J8692A", "J9473A", "J9472A", "J9471A", "J9470A",
            "J9311A", "J9310A", "J9452A", "J9451A", "J9265A", "J9264A", "J9263A", "J8992A" };
    /**
     * Used as the threshold for both the major and the minor firmware part.
     */
    private static final int FIRMWARE_MIN_VERSION_SUPPORTED = 15;
    private static final String FIRMWARE_SPLIT_STRING = "\\.";

    @Override
    public boolean supportsGreTunnel(DataPathId dataPathId) {
        boolean supportsGreTunnel = false;
        DeviceIdentity deviceIdentity = getDeviceIdentity(dataPathId);
        if (deviceIdentity != null) {
            supportsGreTunnel = isVendorSupported(deviceIdentity) &&
                    isDeviceNotBlacklisted(deviceIdentity) &&
                    isDeviceFirmwareVersionSupported(deviceIdentity);
        } else {
            // Fetched only to give the log line more context.
            DataPathInfo dataPathInfo = controllerService.getDataPathInfo(dataPathId);
            log.error("[GRETunnelSupport] - Could not retrieve to DeviceId: {} - {}", dataPathId, dataPathInfo);
        }
        return supportsGreTunnel;
    }

    private DeviceIdentity getDeviceIdentity(DataPathId dataPathId) {
        DeviceIdentity deviceIdentity = null;
        Device device = deviceService.getDevice(dataPathId);
        if (device != null) {
            deviceIdentity = device.info().getFacet(DeviceIdentity.class);
        }
        return deviceIdentity;
    }

    private boolean isVendorSupported(DeviceIdentity deviceIdentity) {
        return ArrayUtils.contains(SUPPORTED_VENDORS, getVendor(deviceIdentity));
    }

    private boolean isDeviceNotBlacklisted(DeviceIdentity deviceIdentity) {
        // Exact, case-sensitive comparison of the device type name.
        return !ArrayUtils.contains(BLACKLISTED_MODELS, deviceIdentity.getTypeName());
    }

    private boolean isDeviceFirmwareVersionSupported(DeviceIdentity deviceIdentity) {
        boolean deviceFirmwareVersionSupported = false;
        // Expects at least three dot-separated parts; a missing firmware string, fewer parts or a
        // non-numeric part (e.g. "Ver 16") is not supported.
        try {
            String[] parts = deviceIdentity.getFirmwareVersion().split(FIRMWARE_SPLIT_STRING);
            // For "K.15.16.0005" the parts are K, 15, 16 and 0005: the major part 15 equals the
            // threshold and the minor part 16 is at least 15, so it is supported. "K.15.14.0007"
            // fails, and "K.16.01" passes on the major part alone. The first part is ignored.
            Integer minVer = Integer.parseInt(parts[2]);
            Integer majVer = Integer.parseInt(parts[1]);
            deviceFirmwareVersionSupported = majVer > FIRMWARE_MIN_VERSION_SUPPORTED ||
                    (majVer == FIRMWARE_MIN_VERSION_SUPPORTED && minVer >= FIRMWARE_MIN_VERSION_SUPPORTED);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
            deviceFirmwareVersionSupported = false;
        }
        return deviceFirmwareVersionSupported;
    }

    private DeviceVendor getVendor(DeviceIdentity deviceIdentity) {
        DeviceVendor dvend = DeviceVendor.UNKNOWN;
        // Vendors are tried in enum declaration order and the first match wins, so H3C is tested
        // before HP, and a device matching the H3C patterns is reported as H3C and rejected.
        for (DeviceVendor v : DeviceVendor.values()) {
            if (v == DeviceVendor.UNKNOWN) {
                continue;
            }
            Pattern[] parr = VENDOR_MAP.get(v);
            if (parr == null) {
                continue;
            }
            String[] descArr = {
                    deviceIdentity.getVendor(),
                    deviceIdentity.getName(),
                    deviceIdentity.getFirmwareVersion()
            };
            if (findPattern(parr, descArr)) {
                dvend = v;
                break;
            }

        }
        return dvend;
    }

    private boolean findPattern(Pattern[] parr, String[] descArr) {
        boolean found = false;
        // Every non-null pattern must find a substring in its string. A null pattern or a null
        // string is skipped, and if every position is skipped the result stays false. A pattern
        // array shorter than descArr checks only the leading strings, so NICIRA and CPQD test just
        // the vendor.
        for (int i = 0; i < parr.length; i++) {
            if (null == parr[i] || null == descArr[i]) {
                continue;
            }
            final Matcher m = parr[i].matcher(descArr[i]);
            found = m.find();
            if (!found) {
                break;
            }
        }
        return found;
    }

    private Map<DeviceVendor, Pattern[]> initVendorMap() {
        Map<DeviceVendor, Pattern[]> map = new HashMap<DeviceVendor, Pattern[]>();
        map.put(DeviceVendor.H3C, new Pattern[] {
                Pattern.compile("HP", Pattern.CASE_INSENSITIVE),
                null,
                Pattern.compile("Comware")
        });
        map.put(DeviceVendor.HP, new Pattern[] {
                Pattern.compile("HP", Pattern.CASE_INSENSITIVE),
                null,
                Pattern.compile("[A-Z]+\\.\\d+\\.\\d+|Ver\\s+(\\S+)", Pattern.CASE_INSENSITIVE)
        });
        map.put(DeviceVendor.NICIRA, new Pattern[] {
                Pattern.compile("Nicira", Pattern.CASE_INSENSITIVE)
        });
        map.put(DeviceVendor.CPQD, new Pattern[] {
                Pattern.compile("CPqD", Pattern.CASE_INSENSITIVE)
        });
        return Collections.unmodifiableMap(map);
    }

    /**
     * UNKNOWN is the result when nothing matches and has no patterns of its own.
     */
    private static enum DeviceVendor {
        H3C,
        HP,
        NICIRA,
        CPQD,
        UNKNOWN
    }
}
