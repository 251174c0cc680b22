package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/** Builds the command APDUs of the Seos applet. */
public final class SeosApduFactory {

    private static final byte CLA_ISO = 0x00;
    private static final byte CLA_PROPRIETARY = (byte) 0x80;
    private static final byte LE_ANY = 0x00;

    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte INS_SELECT_ADF = (byte) 0xA5;
    private static final byte INS_GENERAL_AUTHENTICATE = (byte) 0x87;
    private static final byte INS_GENERAL_AUTHENTICATE_ECC = (byte) 0x86;
    private static final byte INS_GET_DATA = (byte) 0xCB;
    private static final byte INS_PUT_DATA = (byte) 0xDB;
    private static final byte INS_GET_RESPONSE = (byte) 0xC0;
    private static final byte INS_AMR = (byte) 0xAA;
    private static final byte INS_REMOVE_APPLICATION = (byte) 0xE4;
    private static final byte INS_ACTIVATE = (byte) 0x44;
    private static final byte INS_DEACTIVATE = (byte) 0x04;
    private static final byte INS_FILE_SYSTEM = (byte) 0xE0;

    private SeosApduFactory() {
    }

    /** SELECT by name. */
    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(CLA_ISO, INS_SELECT, (byte) 0x04, (byte) 0x00, aid, LE_ANY);
    }

    /** SELECT ADF of the OIDs given, under the privacy key reference. */
    public static ApduCommand selectAdfCommand(byte keyReference, byte[][] oids) {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, (byte) 0x04, keyReference, oidList(oids), LE_ANY);
    }

    /** SELECT ADF from the administrator's side. */
    public static ApduCommand adminSelectAdfCommand(byte[][] oids) {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, (byte) 0x08, (byte) 0x00, oidList(oids), LE_ANY);
    }

    /** Lists the ADFs; P2 bit 0 asks for the active ones, bit 1 for the inactive ones. */
    public static ApduCommand listAdfCommand(boolean active, boolean inactive) {
        byte p2 = (byte) ((active ? 0x01 : 0) | (inactive ? 0x02 : 0));
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, (byte) 0x00, p2, null, LE_ANY);
    }

    public static ApduCommand selectGlobalAdfCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, (byte) 0x02, (byte) 0x00, null, null);
    }

    public static ApduCommand selectGlobalAdfWithResponseCommand(byte keyReference) {
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, (byte) 0x03, keyReference, null, LE_ANY);
    }

    /** GENERAL AUTHENTICATE with a symmetric key: get challenge (7C 02 81 00) or mutual authentication. */
    public static ApduCommand getChallengeCommand(byte keyReference, byte[] data) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE, (byte) 0x00, keyReference, data, LE_ANY);
    }

    /** GENERAL AUTHENTICATE with an ephemeral key agreement. */
    public static ApduCommand akeCommand(byte keyReference) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE, (byte) 0x01, keyReference, null, LE_ANY);
    }

    public static ApduCommand generalAuthenticateEcc(byte keyReference) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE_ECC, (byte) 0x00, keyReference, null, LE_ANY);
    }

    public static ApduCommand generalAuthenticateEccTerminalMode(byte keyReference) {
        return new ApduCommand(CLA_ISO, INS_GENERAL_AUTHENTICATE_ECC, (byte) 0x01, keyReference, null, LE_ANY);
    }

    /** GET DATA; the data is a tag list (5C) or an extended header list (4D). */
    public static ApduCommand getDataCommand(byte[] data) {
        return new ApduCommand(CLA_ISO, INS_GET_DATA, (byte) 0x3F, (byte) 0xFF, data, LE_ANY);
    }

    public static ApduCommand putDataCommand() {
        return new ApduCommand(CLA_ISO, INS_PUT_DATA, (byte) 0x3F, (byte) 0xFF, null, null);
    }

    public static ApduCommand amrCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_AMR, (byte) 0x00, (byte) 0x00, null, LE_ANY);
    }

    public static ApduCommand removeApplicationCommand(Oid oid) {
        return new ApduCommand(CLA_PROPRIETARY, INS_REMOVE_APPLICATION, (byte) 0x00, (byte) 0x00, oid.tlvEncode(), null);
    }

    public static ApduCommand activateAdfCommand(byte[] oid, boolean oneTime) {
        return new ApduCommand(CLA_PROPRIETARY, INS_ACTIVATE, (byte) 0x00, oneTime ? (byte) 0x01 : (byte) 0x00, oidList(new byte[][] {oid}), null);
    }

    public static ApduCommand deactivateAdfCommand(byte[] oid, boolean oneTime) {
        return new ApduCommand(CLA_PROPRIETARY, INS_DEACTIVATE, (byte) 0x00, oneTime ? (byte) 0x01 : (byte) 0x00, oidList(new byte[][] {oid}), null);
    }

    public static ApduCommand activateGlobal() {
        return new ApduCommand(CLA_PROPRIETARY, INS_ACTIVATE, (byte) 0x01, (byte) 0x00, null, null);
    }

    public static ApduCommand activateGlobalOneTime() {
        return new ApduCommand(CLA_PROPRIETARY, INS_ACTIVATE, (byte) 0x01, (byte) 0x01, null, null);
    }

    public static ApduCommand deactivateGlobalCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_DEACTIVATE, (byte) 0x01, (byte) 0x00, null, null);
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_FILE_SYSTEM, (byte) 0x00, (byte) 0x00, null, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] data) {
        return new ApduCommand(CLA_PROPRIETARY, INS_FILE_SYSTEM, (byte) 0x01, (byte) 0x00, data, null);
    }

    /** GET RESPONSE for the bytes that the 61xx status announced. */
    public static ApduCommand getResponseCommand(StatusWord status) {
        return new ApduCommand(CLA_ISO, INS_GET_RESPONSE, (byte) 0x00, (byte) 0x00, null, status.sw2());
    }

    private static byte[] oidList(byte[][] oids) {
        FluentOutputStream out = new FluentOutputStream();
        for (byte[] oid : oids) {
            out.write(new Oid(oid).tlvEncode());
        }
        return out.toByteArray();
    }
}
