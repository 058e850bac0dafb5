/*
 * Picks the OpenFlow table that a flow mod is sent to, based on what the target switch reports
 * about itself. configTableId works on a mutable copy of the message: getDeviceVendor sorts the
 * switch by its manufacturer and hardware descriptions, and for HP or Aruba switches the second
 * dot-separated field of the software description is read as a major firmware version. A version
 * of 15 or higher selects table 100, and everything else gets table 0. For ArubaLC switches,
 * checkBlockTcpRule only decides whether to log a warning, so the table stays 0. Flow mods
 * addressed to all tables pass through untouched.
 */
package com.hp.magellan.ha.utils;

import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.InstrApplyActions;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.MfbIpProto;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.util.ip.IpProtocol;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for getting table id concerning the device initial state
 */
public class TableIdUtils {

    private static final Logger log = LoggerFactory.getLogger(TableIdUtils.class);

    /**
     * Lowest major firmware version that moves HP and Aruba flows to table 100.
     */
    private static final int FIRMWARE_MIN_VERSION_SUPPORTED = 15;
    private static final String FIRMWARE_SPLIT_STRING = "\\.";
    /**
     * Zero-based, so it selects the second field. For example, "X.15.02" splits into
     * ["X","15","02"], majorVer is 15 and the table becomes 100.
     */
    private static final int FIRMWARE_VERSION_INDEX = 1;

    public enum DeviceVendor {
        Unknown,
        HP,
        Aruba,
        ArubaLC
    }

    /**
     * Used with find(), so a model name anywhere in the hardware description counts, in any letter
     * case. For example, "vmc-2" classifies the switch as ArubaLC.
     */
    private static Pattern arubaLcHwDescPattrn = Pattern.compile("VMC|Aruba7005|Aruba7008|Aruba7010|Aruba7024|Aruba7030|Aruba7205|Aruba7210|Aruba7220|Aruba7240",
            Pattern.CASE_INSENSITIVE);

    /**
     * check if we should use table 100. for HP/ARUBA AOS version 15.XX up should work with main table
     * @param flowMod: Flow Mod
     * @param dpInfo : Data Path info
     * @return OfmFlowMod
     */
    public static OfmFlowMod configTableId(OfmFlowMod flowMod, DataPathInfo dpInfo) {

        // An all-tables flow mod is returned as the same object, without copying or rewriting it.
        if (TableId.ALL.equals(flowMod.getTableId())) {
            return flowMod;
        }

        // All edits go to this copy, and toImmutable at the end turns it into the returned
        // message.
        OfmMutableFlowMod mutableCopy = (OfmMutableFlowMod) MessageFactory.mutableCopy(flowMod);

        //Deafult is table 0 as default
        TableId tableId = TableId.valueOf(0);

        // With no data path info the flow mod goes to table 0.
        if (dpInfo != null) {
            DeviceVendor deviceVendor = getDeviceVendor(dpInfo.manufacturerDescription(),dpInfo.hardwareDescription());
            if (deviceVendor.equals(DeviceVendor.HP) || deviceVendor.equals(DeviceVendor.Aruba)) {
                String[] parts = dpInfo.softwareDescription().split(FIRMWARE_SPLIT_STRING);
                // At least three fields are required, so "X.15" stays on table 0. A non-numeric
                // second field makes parseInt throw NumberFormatException out of this method.
                if (parts!=null && parts.length >= 3) {
                    int majorVer = Integer.parseInt(parts[FIRMWARE_VERSION_INDEX]);
                    if (majorVer >= FIRMWARE_MIN_VERSION_SUPPORTED) {
                        tableId = TableId.valueOf(100);
                    }
                }
            }
            // For ArubaLC the table is not changed here; only the warning depends on the TCP
            // check.
            if (deviceVendor.equals(DeviceVendor.ArubaLC)) {
                if (checkBlockTcpRule(mutableCopy)) {
                    log.warn("Aruba LC device with dpid - {}, does not support client blocking for TCP protocol type. " +
                            "Because of faster timeout option in LC the block flow will be deleted automatically.",dpInfo.dpid());
                }
            }
        }

        // The table id is always overwritten, even when the incoming flow mod named a different
        // table.
        mutableCopy.tableId(tableId);

        return (OfmFlowMod) mutableCopy.toImmutable();
    }

    /**
     * Returns true only when some apply-actions instruction has a null or empty action list and
     * the match also has an IP_PROTO field equal to TCP. Null instructions are skipped. The match
     * fields are rescanned for each such instruction, and the first hit ends the search.
     */
    static boolean checkBlockTcpRule(OfmMutableFlowMod ofmMutableFlowMod) {
        List<Instruction> instructions = ofmMutableFlowMod.getInstructions();
        for (Instruction instruction : instructions) {
            if (null != instruction && instruction instanceof InstrApplyActions) {
                if (((InstrApplyActions)instruction).getActionList() == null ||
                        ((InstrApplyActions)instruction).getActionList().isEmpty()) {
                    Match match = ofmMutableFlowMod.getMatch();
                    for (MatchField matchField : match.getMatchFields()) {
                        if (matchField.getFieldType() == OxmBasicFieldType.IP_PROTO) {
                            MfbIpProto protoField = (MfbIpProto)matchField;
                            if (protoField.getIpProtocol().equals(IpProtocol.TCP)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Aruba is tested before HP, so a description containing both names yields Aruba or ArubaLC.
     * Both contains checks are case-sensitive, and a null or unmatched description gives Unknown.
     */
    private static DeviceVendor getDeviceVendor(String mfrDesc, String hwDesc) {
        if ((mfrDesc != null) && mfrDesc.contains("Aruba")) {
            Matcher m = arubaLcHwDescPattrn.matcher(hwDesc);
            if (m.find()) {
                return DeviceVendor.ArubaLC;
            } else {
                return DeviceVendor.Aruba;
            }
        } else if ((mfrDesc != null) && mfrDesc.contains("HP")) {
            return DeviceVendor.HP;
        }
        return DeviceVendor.Unknown;
    }

}
