/*
 * Spring bean implementing User on top of string fields filled through protected setters. The User
 * accessors convert on every call. Counters go through Integer.valueOf or Long.valueOf, and
 * addresses go through IpAddress.valueOf or MacAddress.valueOf. The three Date accessors return
 * the current time instead of parsing their stored strings. The protected getters give back the
 * raw strings, including nasSubSlot, which has no User accessor.
 */
package com.hp.magellan.imc;

import com.hp.magellan.api.imc.User;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class IMCUser implements User {

    /**
     * Everything is kept as received, and parsing happens in the accessors. A malformed value is
     * therefore noticed only when its accessor is called.
     */
    private String id;
    private String userName;
    private String fullName;
    private String serviceName;
    private String serviceTemplateName;
    private String startTime;
    private String onlineTime;
    private String nasIp;
    private String frameIp;
    private String macAddress;
    private String nasPort;
    private String connectId;
    private String eventSeqId;
    private String updateTime;
    private String nasSlot;
    private String nasSubSlot;
    private String natIp;
    private String timestamp;
    private String inOctetsTotal;
    private String outOctetsTotal;
    private String terminalVendor;
    private String terminalType;

    @Override
    public String id() {
        return id;
    }

    @Override
    public String userName() {
        return userName;
    }

    @Override
    public String fullName() {
        return fullName;
    }

    @Override
    public String serviceName() {
        return serviceName;
    }

    @Override
    public String serviceTemplateName() {
        return serviceTemplateName;
    }

    /**
     * Builds a new Date for the current moment on each call, so two calls can differ. The stored
     * startTime string is reachable only through getStartTime.
     */
    @Override
    public Date startTime() {
        return new Date();
    }

    @Override
    public int onlineTime() {
        // Unboxed to int: "120" gives 120, while a null or non-numeric onlineTime makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(onlineTime);
    }

    @Override
    public IpAddress deviceIp() {
        // The nasIp string is what backs deviceIp, and it is parsed again on every call.
        return IpAddress.valueOf(nasIp);
    }

    @Override
    public IpAddress framedIp() {
        // Backed by the frameIp string.
        return IpAddress.valueOf(frameIp);
    }

    @Override
    public MacAddress macAddress() {
        return MacAddress.valueOf(macAddress);
    }

    /**
     * Backed by nasPort and parsed like onlineTime.
     */
    @Override
    public int devicePort() {
        return Integer.valueOf(nasPort);
    }

    @Override
    public String connectionId() {
        return connectId;
    }

    @Override
    public String eventSeqId() {
        return eventSeqId;
    }

    /**
     * Like startTime, this ignores the stored updateTime and returns the current time.
     */
    @Override
    public Date updateTime() {
        return new Date();
    }

    /**
     * Backed by nasSlot. nasSubSlot is available only through getNasSubSlot.
     */
    @Override
    public String deviceSlot() {
        return nasSlot;
    }

    @Override
    public IpAddress natIp() {
        return IpAddress.valueOf(natIp);
    }

    /**
     * Returns the current time; the stored timestamp string is not parsed.
     */
    @Override
    public Date timestamp() {
        return new Date();
    }

    /**
     * Parsed as a long, so counts beyond the int range such as "4294967296" still work.
     */
    @Override
    public long totalIncomingBytes() {
        return Long.valueOf(inOctetsTotal);
    }

    @Override
    public long totalOutgoingBytes() {
        return Long.valueOf(outOctetsTotal);
    }

    @Override
    public String terminalVendor() {
        return terminalVendor;
    }

    @Override
    public String terminalType() {
        return terminalType;
    }

    /**
     * The setters are protected, so only this package or subclasses can fill the fields.
     */
    protected void setId(String id) {
        this.id = id;
    }

    protected void setUserName(String userName) {
        this.userName = userName;
    }

    protected void setFullName(String fullName) {
        this.fullName = fullName;
    }

    protected void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    protected void setServiceTemplateName(String serviceTemplateName) {
        this.serviceTemplateName = serviceTemplateName;
    }

    protected void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    protected void setOnlineTime(String onlineTime) {
        this.onlineTime = onlineTime;
    }

    protected void setNasIp(String nasIp) {
        this.nasIp = nasIp;
    }

    protected void setFrameIp(String frameIp) {
        this.frameIp = frameIp;
    }

    protected void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    protected void setNasPort(String nasPort) {
        this.nasPort = nasPort;
    }

    protected void setConnectId(String connectId) {
        this.connectId = connectId;
    }

    protected void setEventSeqId(String eventSeqId) {
        this.eventSeqId = eventSeqId;
    }

    protected void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    protected void setNasSlot(String nasSlot) {
        this.nasSlot = nasSlot;
    }

    protected void setNasSubSlot(String nasSubSlot) {
        this.nasSubSlot = nasSubSlot;
    }

    protected void setNatIp(String natIp) {
        this.natIp = natIp;
    }

    protected void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    protected void setInOctetsTotal(String inOctetsTotal) {
        this.inOctetsTotal = inOctetsTotal;
    }

    protected void setOutOctetsTotal(String outOctetsTotal) {
        this.outOctetsTotal = outOctetsTotal;
    }

    protected void setTerminalVendor(String terminalVendor) {
        this.terminalVendor = terminalVendor;
    }

    protected void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    /**
     * These return the unparsed strings, which is the only way to read the stored start, update
     * and timestamp values.
     */
    protected String getId() {
        return id;
    }

    protected String getUserName() {
        return userName;
    }

    protected String getFullName() {
        return fullName;
    }

    protected String getServiceName() {
        return serviceName;
    }

    protected String getServiceTemplateName() {
        return serviceTemplateName;
    }

    protected String getStartTime() {
        return startTime;
    }

    protected String getOnlineTime() {
        return onlineTime;
    }

    protected String getNasIp() {
        return nasIp;
    }

    protected String getFrameIp() {
        return frameIp;
    }

    protected String getMacAddress() {
        return macAddress;
    }

    protected String getNasPort() {
        return nasPort;
    }

    protected String getConnectId() {
        return connectId;
    }

    protected String getEventSeqId() {
        return eventSeqId;
    }

    protected String getUpdateTime() {
        return updateTime;
    }

    protected String getNasSlot() {
        return nasSlot;
    }

    protected String getNasSubSlot() {
        return nasSubSlot;
    }

    protected String getNatIp() {
        return natIp;
    }

    protected String getTimestamp() {
        return timestamp;
    }

    protected String getInOctetsTotal() {
        return inOctetsTotal;
    }

    protected String getOutOctetsTotal() {
        return outOctetsTotal;
    }

    protected String getTerminalVendor() {
        return terminalVendor;
    }

    protected String getTerminalType() {
        return terminalType;
    }
}
