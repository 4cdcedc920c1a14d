/*
 * Builds the lookup table between element ids, names, WBXML tokens and code pages. The constructor
 * registers each element through putToMap as a ProtocolElement of id, token, name and page. The
 * public constants name the ids the code refers to, and they must equal the ids registered here,
 * because the decoder finds elements by turning an id into its name. The constructor flag decides
 * whether the SyncML and MetInf pages are registered and which page DevInf goes on; MESSAGE is a
 * single shared instance built for messages.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

/**
 * Element table of SyncML 1.2 with its WBXML tokens: ids 1-55 SyncML (code page 0), 100-117
 * MetInf (code page 1), 200-246 DevInf. DevInf is a document of its own (code page 0 there): the
 * table for a SyncML message holds it on page 2, after SyncML and MetInf, so that the names they
 * share with it (SourceRef, VerDTD, FieldLevel, SharedMem) resolve to SyncML or MetInf; the table
 * for a DevInf document holds only DevInf.
 */
public class SyncMLElements extends ElementsMap
{
    /**
     * Ids of the SyncML page; each equals the first argument of the entry with the same name
     * below, e.g. ADD is 1 and its entry is (1, 0x05, "Add", 0).
     */
    public static final int ADD = 1;
    public static final int ALERT = 2;
    public static final int CHAL = 5;
    public static final int CMD = 6;
    public static final int CMD_ID = 7;
    public static final int CMD_REF = 8;
    public static final int COPY = 9;
    public static final int CRED = 10;
    public static final int META = 11;
    public static final int DATA = 12;
    public static final int DELETE = 13;
    public static final int FINAL = 15;
    public static final int ITEM = 17;
    /**
     * LOC_URI is the element holding the URI inside Target, Source and their parent variants; the
     * decoder reads it through locUri.
     */
    public static final int LOC_URI = 20;
    public static final int MAP = 21;
    public static final int MAP_ITEM = 22;
    public static final int MSG_ID = 23;
    public static final int MSG_REF = 24;
    public static final int PUT = 27;
    public static final int REPLACE = 28;
    public static final int RESP_URI = 29;
    public static final int SESSION_ID = 33;
    public static final int SOURCE = 35;
    /**
     * MOVE is 36, placed between SOURCE and SOURCE_REF; ids follow the table, not the names, so a
     * new constant must be taken from the constructor.
     */
    public static final int MOVE = 36;
    public static final int SOURCE_REF = 37;
    public static final int SOURCE_PARENT = 38;
    public static final int STATUS = 39;
    public static final int SYNC = 40;
    public static final int SYNC_BODY = 41;
    public static final int SYNC_HDR = 42;
    public static final int SYNCML = 43;
    public static final int TARGET = 44;
    public static final int TARGET_REF = 45;
    public static final int VER_DTD = 46;
    public static final int VER_PROTO = 47;
    /**
     * The decoder reads NUMBER_OF_CHANGES from a Sync and parses it as an int.
     */
    public static final int NUMBER_OF_CHANGES = 48;
    public static final int TARGET_PARENT = 54;
    /**
     * MetInf ids start at 100, on code page 1, so the decoder's 1-99 command test never mistakes
     * them for commands.
     */
    public static final int ANCHOR = 100;
    public static final int FORMAT = 101;
    public static final int TYPE = 102;
    public static final int LAST = 103;
    public static final int NEXT = 104;
    public static final int NEXT_NONCE = 105;
    public static final int MAX_MSG_SIZE = 106;
    public static final int SIZE = 109;
    /**
     * FIELD_LEVEL is the MetInf FieldLevel (112); the DevInf element of the same name has id 228
     * and no constant.
     */
    public static final int FIELD_LEVEL = 112;
    /**
     * DevInf ids start at 200. DI_VER_DTD and DI_SOURCE_REF are kept apart from VER_DTD (46) and
     * SOURCE_REF (37), which carry the same names on the SyncML page.
     */
    public static final int DEV_INF = 200;
    public static final int DI_VER_DTD = 201;
    public static final int MAN = 202;
    public static final int MOD = 203;
    public static final int FW_V = 205;
    public static final int SW_V = 206;
    public static final int HW_V = 207;
    public static final int DEV_ID = 208;
    public static final int DEV_TYP = 209;
    public static final int DATA_STORE = 210;
    public static final int DI_SOURCE_REF = 211;
    /**
     * CT_TYPE, RX_PREF, TX_PREF, VER_CT and SYNC_TYPE name parts of a datastore's description;
     * their element names keep hyphens, as in "Rx-Pref".
     */
    public static final int CT_TYPE = 214;
    public static final int RX_PREF = 215;
    public static final int TX_PREF = 216;
    public static final int SYNC_CAP = 217;
    public static final int VER_CT = 221;
    public static final int SYNC_TYPE = 226;
    public static final int UTC = 230;

    /** The table of a SyncML message. */
    public static final SyncMLElements MESSAGE = new SyncMLElements(false);

    /**
     * With true, the constructor registers only the 47 DevInf entries, on page 0; with false, it
     * registers 55 SyncML and 18 MetInf entries, then the 47 DevInf entries on page 2.
     */
    public SyncMLElements(boolean devInfDocument)
    {
        // version is a field inherited from ElementsMap; it is set here for both kinds of table.
        version = 0x02;

        if (!devInfDocument)
        {
            // Page 0 entries. Ids rise by one from 1 to 55, while the tokens follow their own
            // order, so Meta (id 11) takes token 0x1A and Move (id 36) takes token 0x3B.
            putToMap(new ProtocolElement(1, 0x05, "Add", 0));
            putToMap(new ProtocolElement(2, 0x06, "Alert", 0));
            // Entries such as Archive, Atomic, Exec, Get and Sequence have no constant, but their
            // ids lie in 1-99, so the decoder still turns each into SyncMLItems when it meets one
            // in SyncBody.
            putToMap(new ProtocolElement(3, 0x07, "Archive", 0));
            putToMap(new ProtocolElement(4, 0x08, "Atomic", 0));
            putToMap(new ProtocolElement(5, 0x09, "Chal", 0));
            putToMap(new ProtocolElement(6, 0x0A, "Cmd", 0));
            putToMap(new ProtocolElement(7, 0x0B, "CmdID", 0));
            putToMap(new ProtocolElement(8, 0x0C, "CmdRef", 0));
            putToMap(new ProtocolElement(9, 0x0D, "Copy", 0));
            putToMap(new ProtocolElement(10, 0x0E, "Cred", 0));
            putToMap(new ProtocolElement(11, 0x1A, "Meta", 0));
            putToMap(new ProtocolElement(12, 0x0F, "Data", 0));
            putToMap(new ProtocolElement(13, 0x10, "Delete", 0));
            putToMap(new ProtocolElement(14, 0x11, "Exec", 0));
            putToMap(new ProtocolElement(15, 0x12, "Final", 0));
            putToMap(new ProtocolElement(16, 0x13, "Get", 0));
            putToMap(new ProtocolElement(17, 0x14, "Item", 0));
            putToMap(new ProtocolElement(18, 0x15, "Lang", 0));
            putToMap(new ProtocolElement(19, 0x16, "LocName", 0));
            putToMap(new ProtocolElement(20, 0x17, "LocURI", 0));
            putToMap(new ProtocolElement(21, 0x18, "Map", 0));
            putToMap(new ProtocolElement(22, 0x19, "MapItem", 0));
            putToMap(new ProtocolElement(23, 0x1B, "MsgID", 0));
            putToMap(new ProtocolElement(24, 0x1C, "MsgRef", 0));
            putToMap(new ProtocolElement(25, 0x1D, "NoResp", 0));
            putToMap(new ProtocolElement(26, 0x1E, "NoResults", 0));
            putToMap(new ProtocolElement(27, 0x1F, "Put", 0));
            putToMap(new ProtocolElement(28, 0x20, "Replace", 0));
            putToMap(new ProtocolElement(29, 0x21, "RespURI", 0));
            putToMap(new ProtocolElement(30, 0x22, "Results", 0));
            putToMap(new ProtocolElement(31, 0x23, "Search", 0));
            putToMap(new ProtocolElement(32, 0x24, "Sequence", 0));
            putToMap(new ProtocolElement(33, 0x25, "SessionID", 0));
            putToMap(new ProtocolElement(34, 0x26, "SftDel", 0));
            putToMap(new ProtocolElement(35, 0x27, "Source", 0));
            putToMap(new ProtocolElement(36, 0x3B, "Move", 0));
            putToMap(new ProtocolElement(37, 0x28, "SourceRef", 0));
            putToMap(new ProtocolElement(38, 0x39, "SourceParent", 0));
            putToMap(new ProtocolElement(39, 0x29, "Status", 0));
            putToMap(new ProtocolElement(40, 0x2A, "Sync", 0));
            putToMap(new ProtocolElement(41, 0x2B, "SyncBody", 0));
            putToMap(new ProtocolElement(42, 0x2C, "SyncHdr", 0));
            putToMap(new ProtocolElement(43, 0x2D, "SyncML", 0));
            putToMap(new ProtocolElement(44, 0x2E, "Target", 0));
            putToMap(new ProtocolElement(45, 0x2F, "TargetRef", 0));
            // Each name shared with DevInf is registered twice in the message table, under
            // different ids and pages; for VerDTD these are 46 on page 0 and 201 on page 2.
            putToMap(new ProtocolElement(46, 0x31, "VerDTD", 0));
            putToMap(new ProtocolElement(47, 0x32, "VerProto", 0));
            putToMap(new ProtocolElement(48, 0x33, "NumberOfChanges", 0));
            putToMap(new ProtocolElement(49, 0x34, "MoreData", 0));
            putToMap(new ProtocolElement(50, 0x35, "Field", 0));
            putToMap(new ProtocolElement(51, 0x36, "Filter", 0));
            putToMap(new ProtocolElement(52, 0x37, "Record", 0));
            putToMap(new ProtocolElement(53, 0x38, "FilterType", 0));
            putToMap(new ProtocolElement(54, 0x3A, "TargetParent", 0));
            putToMap(new ProtocolElement(55, 0x3C, "Correlator", 0));
            // MetInf entries go on page 1. Token 0x05 recurs here for Anchor, on page 0 for Add
            // and on the DevInf page for CTCap, so a token identifies an element only together
            // with its page.
            putToMap(new ProtocolElement(100, 0x05, "Anchor", 1));
            putToMap(new ProtocolElement(101, 0x07, "Format", 1));
            putToMap(new ProtocolElement(102, 0x13, "Type", 1));
            putToMap(new ProtocolElement(103, 0x0A, "Last", 1));
            putToMap(new ProtocolElement(104, 0x0F, "Next", 1));
            putToMap(new ProtocolElement(105, 0x10, "NextNonce", 1));
            putToMap(new ProtocolElement(106, 0x0C, "MaxMsgSize", 1));
            putToMap(new ProtocolElement(107, 0x15, "MaxObjSize", 1));
            putToMap(new ProtocolElement(108, 0x06, "EMI", 1));
            putToMap(new ProtocolElement(109, 0x12, "Size", 1));
            putToMap(new ProtocolElement(110, 0x14, "Version", 1));
            putToMap(new ProtocolElement(111, 0x0B, "Mark", 1));
            putToMap(new ProtocolElement(112, 0x16, "FieldLevel", 1));
            putToMap(new ProtocolElement(113, 0x0D, "Mem", 1));
            putToMap(new ProtocolElement(114, 0x09, "FreeMem", 1));
            putToMap(new ProtocolElement(115, 0x08, "FreeID", 1));
            putToMap(new ProtocolElement(116, 0x11, "SharedMem", 1));
            putToMap(new ProtocolElement(117, 0x0E, "MetInf", 1));
        }
        // The DevInf entries are shared by both tables and only their page changes; e.g. DevInf
        // (id 200, token 0x0A) is on page 2 in a message table and on page 0 in a DevInf document
        // table.
        int devInfPage = devInfDocument ? 0 : 2;
        putToMap(new ProtocolElement(200, 0x0A, "DevInf", devInfPage));
        putToMap(new ProtocolElement(201, 0x25, "VerDTD", devInfPage));
        putToMap(new ProtocolElement(202, 0x11, "Man", devInfPage));
        putToMap(new ProtocolElement(203, 0x15, "Mod", devInfPage));
        putToMap(new ProtocolElement(204, 0x16, "OEM", devInfPage));
        putToMap(new ProtocolElement(205, 0x0F, "FwV", devInfPage));
        putToMap(new ProtocolElement(206, 0x1E, "SwV", devInfPage));
        putToMap(new ProtocolElement(207, 0x10, "HwV", devInfPage));
        putToMap(new ProtocolElement(208, 0x09, "DevID", devInfPage));
        putToMap(new ProtocolElement(209, 0x0B, "DevTyp", devInfPage));
        putToMap(new ProtocolElement(210, 0x07, "DataStore", devInfPage));
        putToMap(new ProtocolElement(211, 0x1D, "SourceRef", devInfPage));
        putToMap(new ProtocolElement(212, 0x0C, "DisplayName", devInfPage));
        putToMap(new ProtocolElement(213, 0x12, "MaxGUIDSize", devInfPage));
        putToMap(new ProtocolElement(214, 0x06, "CTType", devInfPage));
        putToMap(new ProtocolElement(215, 0x1A, "Rx-Pref", devInfPage));
        putToMap(new ProtocolElement(216, 0x22, "Tx-Pref", devInfPage));
        putToMap(new ProtocolElement(217, 0x1F, "SyncCap", devInfPage));
        putToMap(new ProtocolElement(218, 0x05, "CTCap", devInfPage));
        putToMap(new ProtocolElement(219, 0x18, "PropName", devInfPage));
        putToMap(new ProtocolElement(220, 0x17, "ParamName", devInfPage));
        putToMap(new ProtocolElement(221, 0x24, "VerCT", devInfPage));
        putToMap(new ProtocolElement(222, 0x2B, "Property", devInfPage));
        putToMap(new ProtocolElement(223, 0x2C, "PropParam", devInfPage));
        putToMap(new ProtocolElement(224, 0x23, "ValEnum", devInfPage));
        putToMap(new ProtocolElement(225, 0x1C, "MaxSize", devInfPage));
        putToMap(new ProtocolElement(226, 0x20, "SyncType", devInfPage));
        putToMap(new ProtocolElement(227, 0x2D, "MaxOccur", devInfPage));
        putToMap(new ProtocolElement(228, 0x33, "FieldLevel", devInfPage));
        putToMap(new ProtocolElement(229, 0x2E, "NoTruncate", devInfPage));
        putToMap(new ProtocolElement(230, 0x28, "UTC", devInfPage));
        putToMap(new ProtocolElement(231, 0x29, "SupportNumberOfChanges", devInfPage));
        putToMap(new ProtocolElement(232, 0x2A, "SupportLargeObjs", devInfPage));
        putToMap(new ProtocolElement(233, 0x34, "SupportHierarchicalSync", devInfPage));
        putToMap(new ProtocolElement(234, 0x19, "Rx", devInfPage));
        putToMap(new ProtocolElement(235, 0x21, "Tx", devInfPage));
        putToMap(new ProtocolElement(236, 0x08, "DataType", devInfPage));
        putToMap(new ProtocolElement(237, 0x0D, "DSMem", devInfPage));
        putToMap(new ProtocolElement(238, 0x0E, "Ext", devInfPage));
        putToMap(new ProtocolElement(239, 0x13, "MaxID", devInfPage));
        putToMap(new ProtocolElement(240, 0x14, "MaxMem", devInfPage));
        putToMap(new ProtocolElement(241, 0x1B, "SharedMem", devInfPage));
        putToMap(new ProtocolElement(242, 0x26, "XNam", devInfPage));
        putToMap(new ProtocolElement(243, 0x27, "XVal", devInfPage));
        putToMap(new ProtocolElement(244, 0x30, "Filter-Rx", devInfPage));
        putToMap(new ProtocolElement(245, 0x31, "FilterCap", devInfPage));
        // The last DevInf id is 246; every id from 200 to 246 is registered once.
        putToMap(new ProtocolElement(246, 0x32, "FilterKeyword", devInfPage));
    }
}
