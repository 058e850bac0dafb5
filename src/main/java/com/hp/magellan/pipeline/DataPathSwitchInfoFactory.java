/*
 * Looks up a DataPathSwitchInfo by DataPathId. An entry already in the map is returned as is;
 * otherwise the injected ControllerService supplies a DataPathInfo whose fields are copied into a
 * new object. An unknown datapath raises a RuntimeException.
 */
package com.hp.magellan.pipeline;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory, and storage class, for DataPathSwitchInfo objects
 */
@Component
public class DataPathSwitchInfoFactory {
    private Map<DataPathId, DataPathSwitchInfo> dataPathMap = new ConcurrentHashMap<>();
    
    @Autowired
    private ControllerService controllerService;
    
    public DataPathSwitchInfo getDataPathSwitchInfo(DataPathId dpid) {
        DataPathSwitchInfo result = null;
        
        // ConcurrentHashMap rejects null keys, so a null dpid makes containsKey throw
        // NullPointerException before the controller is asked.
        if (dataPathMap.containsKey(dpid)) {
            result = dataPathMap.get(dpid);
        } else {
            DataPathInfo dpInfo = controllerService.getDataPathInfo(dpid);
            
            // A datapath the controller does not know surfaces as an unchecked exception rather
            // than as a null result.
            if (dpInfo == null) {
                throw new RuntimeException("Data Path not found: " + dpid);
            }
            
            result = new DataPathSwitchInfo();
            
            result.setDpid(dpid);
            result.setManufacturerDescription(dpInfo.manufacturerDescription());
            result.setHardwareDescription(dpInfo.hardwareDescription());
            result.setSoftwareDescription(dpInfo.softwareDescription());
            result.setSerialNumber(dpInfo.serialNumber());
            result.setDeviceTypeName(dpInfo.deviceTypeName());
            result.setRemoteAddress(dpInfo.remoteAddress());
        }
        
        return result;
    }
}
