/*
 * Identifies the handset once and caches the result in a lazily built singleton. getInstance reads
 * system properties and probes for optional classes to pick a platform code and sub-code, measures
 * the usable heap, picks a file API kind and sets bits in a 64-bit capability mask; initConfig
 * then derives buffer sizes, task limits, the trimmed platform name and identity strings. Nearly
 * every static accessor dereferences instance, so getInstance must run before any of them. Cell
 * data is re-read on demand under a time throttle, and the memory helpers keep baseMemory as a
 * running maximum of the heap size.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeviceProfile {
    /**
     * Bit masks tested against stateFlags; the flags are set outside this class and read by
     * isReady and refreshCellInfo.
     */
    public static final byte FLAG_GPRS_READY       = 1;
    public static final byte FLAG_GPRS_CHECKED     = 2;
    /**
     * Platform codes index the name tables in getPlatformName; getInstance also assigns the
     * unnamed codes 8 and 10, and isPlatform7 tests a code 7.
     */
    public static final int  PLATFORM_UNKNOWN      = -1;
    public static final int  PLATFORM_NOKIA        = 0;
    public static final int  PLATFORM_MOTOROLA     = 1;
    public static final int  PLATFORM_SIEMENS      = 2;
    public static final int  PLATFORM_SONYERICSSON = 3;
    public static final int  PLATFORM_SAMSUNG      = 4;
    public static final int  PLATFORM_LG           = 9;
    public static final int  PLATFORM_LENOVO       = 11;
    public static final int  SUBPLATFORM_UNKNOWN   = -1;
    public static final int  SUBPLATFORM_UIQ       = 1;
    /**
     * Values of fileApiKind; it stays -1 when no file API is found or the permission check rejects
     * it, and hasFileApi tests for a value of 0 or more.
     */
    public static final int  FILE_API_JSR75_OPT    = 0;
    public static final int  FILE_API_MOTOROLA     = 1;
    public static final int  FILE_API_SIEMENS      = 2;
    /**
     * Remains -1 when no detection branch matches, which turns on the capability group tied to
     * isPlatformUnset.
     */
    private int      platformCode     = PLATFORM_UNKNOWN;
    private int      platformSubCode  = SUBPLATFORM_UNKNOWN;
    /**
     * One bit per capability number, set by setCapability and tested by hasCapability, so numbers
     * must stay in 0..63.
     */
    private long     capabilityBits   = 0;
    public short     bufferSize       = 0;
    /**
     * Assigned at the start of getInstance, before detection, so the static helpers used during
     * detection already see the new object.
     */
    private static DeviceProfile instance         = null;
    public String mnc             = null;
    public String mcc             = null;
    public String lac             = null;
    public String cellId          = null;
    /**
     * Time of the last cell read in milliseconds; starts at 0, so the first refreshCellInfo call
     * reads whenever the interval is smaller than the current time.
     */
    private long   lastCellRead    = 0L;
    public byte   stateFlags      = 0;
    public String cellInfo        = null;
    public String smsCenter       = null;
    public String imsi            = null;
    public String imei;
    /**
     * Heap baseline: set from the memory probe in getInstance, then only raised by
     * updateMemoryBaseline.
     */
    public long   baseMemory      = 0L;
    /**
     * Lower-cased value of microedition.platform, or "" when absent; initConfig later cuts it at
     * the first '/'.
     */
    private String platformName    = null;
    public static byte fileApiKind      = -1;

    /**
     * True only when the checked flag is set and the ready flag is not, as reported by
     * IoUtils.hasFlag.
     */
    public final boolean isReady() {
        return !IoUtils.hasFlag(stateFlags, FLAG_GPRS_READY) && IoUtils.hasFlag(stateFlags, FLAG_GPRS_CHECKED);
    }

    private DeviceProfile() {
    }

    /**
     * Builds the singleton on first call; later calls return the cached object without probing
     * again, and nothing here guards concurrent first calls.
     */
    public static final DeviceProfile getInstance() {
        if (instance == null) {
            DeviceProfile p = new DeviceProfile();
            // Publishing before detection is required: isSubPlatformGroupA, isPlatform7 and
            // collectGarbage read instance while this block runs.
            instance = p;
            p.platformName = readProperty("microedition.platform");
            // Lower-casing makes every later indexOf and equals test case-insensitive; a missing
            // property becomes "" so those tests never see null.
            p.platformName = (p.platformName != null) ? p.platformName.toLowerCase() : "";
            if (p.platformName.indexOf("nokia") != -1 || p.platformName.equals("siemens_sx1") || p.platformName.equals("sendo x") || p.platformName.equals("panasonic x700")) {
                p.platformCode = PLATFORM_NOKIA;
                // A name lacking the s60 marker together with a free-RAM value of 0 or less
                // selects one of the sub-codes 11, 10, 9 or 2, chosen by the first extra property
                // that exists; otherwise the sub-code is 3.
                if (p.platformName.indexOf("sw_platform=s60") == -1 && getRamFree() <= 0) {
                    if (readProperty("com.nokia.mid.ui.frameanimator.fps") != null) {
                        p.platformSubCode = 11;
                    } else if (readProperty("com.nokia.midp.impl.isa.network.databearer") != null) {
                        p.platformSubCode = 10;
                    } else if (readProperty("com.nokia.network.access") != null) {
                        p.platformSubCode = 9;
                    } else {
                        p.platformSubCode = 2;
                    }
                } else {
                    p.platformSubCode = 3;
                }
            } else if (p.platformName.indexOf("palm") != -1) {
                p.platformCode = 8;
            } else if (hasClass("com.siemens.mp.lcdui.Image")) {
                p.platformCode = PLATFORM_SIEMENS;
            } else if (hasClass("com.motorola.phonebook.PhoneBookRecord") || hasClass("com.motorola.Dialer") || hasClass("com.motorola.phone.Dialer") || hasClass("com.motorola.graphics.j3d.Light") || hasClass("com.motorola.lwt.ComponentScreen") || hasClass("com.motorola.game.GameScreen") || hasClass("com.motorola.funlight.FunLight") || hasClass("com.motorola.multimedia.Lighting") || hasClass("com.motorola.io.ConnectorEvent") || hasClass("com.motorola.extensions.ScalableJPGImage") || readProperty("batterylevel") != null || readProperty("BatteryLevel") != null) {
                p.platformCode = PLATFORM_MOTOROLA;
            } else if (p.platformName.indexOf("sonyericsson") == -1 && !p.platformName.equals("symbian os") && readProperty("com.sonyericsson.IMEI") == null && readProperty("com.sonyericsson.imei") == null) {
                if (hasClass("com.samsung.util.AudioClip") || hasClass("com.samsung.util.LCDLight") || hasClass("com.samsung.util.SM") || hasClass("com.samsung.util.SMS") || hasClass("com.samsung.util.Vibration")) {
                    p.platformCode = 4;
                } else if (p.platformName.startsWith("lg-")) {
                    p.platformCode = PLATFORM_LG;
                } else if (p.platformName.indexOf("lenovo") != -1) {
                    p.platformCode = 11;
                } else if (p.platformName.indexOf("k-touch") != -1) {
                    // When none of these match, platformCode stays -1.
                    p.platformCode = 10;
                }
            } else {
                p.platformCode = PLATFORM_SONYERICSSON;
                String sonyPlatform = readProperty("com.sonyericsson.java.platform");
                // Index 12 is the first character after the 12-letter vendor prefix, so the length
                // check keeps charAt in range; a "p" there, one of the listed model fragments, or
                // "p1" anywhere gives sub-code 1.
                if ((p.platformName.length() > 12 && (p.platformName.charAt(12) == 'p' || p.platformName.indexOf("w950") != -1 || p.platformName.indexOf("w960") != -1 || p.platformName.indexOf("w958") != -1 || p.platformName.indexOf("g70") != -1 || p.platformName.indexOf("g90") != -1 || p.platformName.indexOf("m60") != -1)) || p.platformName.indexOf("p1") != -1) {
                    p.platformSubCode = SUBPLATFORM_UIQ;
                } else if (sonyPlatform == null) {
                    p.platformSubCode = 6;
                } else {
                    sonyPlatform = sonyPlatform.toLowerCase();
                    if (sonyPlatform.startsWith("jp-7")) {
                        p.platformSubCode = 7;
                    } else if (sonyPlatform.startsWith("jp-8")) {
                        p.platformSubCode = 8;
                    }
                }
            }
            // The heap-growing probe is skipped for sub-code group A and platform 7; there
            // baseMemory is just the current totalMemory.
            if (!isSubPlatformGroupA() && !isPlatform7()) {
                // fill the heap with 10 KB blocks so that totalMemory reports the grown heap size
                collectGarbage();
                // The loop runs while size <= n, so it holds n+1 blocks: 201 × 10240 = 2,058,240
                // bytes, or 301 × 10240 = 3,082,240 bytes for sub-codes 7 and 8.
                int n = (instance.isSubPlatform(7) || isSubPlatform8()) ? 300 : 200;
                Vector v = new Vector(n);
                try {
                    while (v.size() <= n) {
                        v.addElement(new byte[10240]);
                    }
                } catch (Throwable e) {
                    collectGarbage();
                }
                // Read while the blocks are still held, so the value reflects the heap after it
                // expanded.
                p.baseMemory = Runtime.getRuntime().totalMemory();
                // Dropping the blocks and collecting returns the memory before the rest of
                // start-up.
                v.removeAllElements();
                collectGarbage();
            } else {
                p.baseMemory = Runtime.getRuntime().totalMemory();
            }
            // The first match wins: the standard FileConnection class, then the two vendor
            // classes; with none, fileApiKind keeps its prior value.
            if (hasClass("javax.microedition.io.file.FileConnection")) {
                fileApiKind = FILE_API_JSR75_OPT;
                try {
                    if (p.isPlatform(PLATFORM_MOTOROLA)) {
                        int x1 = WebClient.instance.checkPermission("javax.microedition.io.Connector.file.read");
                        int x2 = WebClient.instance.checkPermission("javax.microedition.io.Connector.file.write");
                        // A result of 0 for either the read or write permission resets the kind to
                        // -1; an exception during the check leaves kind 0 in place.
                        if (x1 == 0 || x2 == 0) {
                            fileApiKind = -1;
                        }
                    }
                } catch (Exception e) {
                }
            } else if (hasClass("com.motorola.io.FileConnection")) {
                fileApiKind = FILE_API_MOTOROLA;
            } else if (hasClass("com.siemens.mp.io.file.FileConnection")) {
                fileApiKind = FILE_API_SIEMENS;
            }
            // Bit 10 requires both the property text "true" and the VideoControl class;
            // supportsCamera adds a platform test on top.
            String supportsVideo = readProperty("supports.video.capture");
            if (supportsVideo != null && supportsVideo.equals("true") && hasClass("javax.microedition.media.control.VideoControl")) {
                p.setCapability(10);
            }
            if (hasClass("com.nokia.mid.ui.DeviceControl")) {
                p.setCapability(4);
            }
            if (hasClass("javax.microedition.pim.PIM")) {
                p.setCapability(11);
            }
            // Bit 12 only needs the property to be non-empty per IoUtils.isNotEmpty;
            // supportsExternalOpen combines it with sub-code 8.
            if (IoUtils.isNotEmpty(System.getProperty("microedition.chapi.version"))) {
                p.setCapability(12);
            }
            if (hasClass("java.lang.Float")) {
                p.setCapability(13);
            }
            // Any Exception thrown by the name tests or the encoding probe is swallowed, so the
            // remaining rules after this block still run.
            try {
                if (p.platformName != null) {
                    if (p.platformName.indexOf("sonyericssonp910") != -1) {
                        p.setCapability(3);
                        p.setCapability(5);
                        p.setCapability(6);
                        p.setCapability(7);
                    } else if (p.platformName.indexOf("symbian os") != -1) {
                        p.setCapability(3);
                        p.setCapability(7);
                    } else if (p.platformName.indexOf("e61") != -1 || p.platformName.indexOf("e71") != -1) {
                        p.setCapability(6);
                    } else if (p.platformName.startsWith("sonyericsson")) {
                        // The same index-12 rule as in detection: a "p" or "m" after the prefix
                        // sets bit 6.
                        if (p.platformName.length() > 12 && (p.platformName.charAt(12) == 'p' || p.platformName.charAt(12) == 'm')) {
                            p.setCapability(6);
                        }
                        if (p.platformName.indexOf("w550") != -1 || p.platformName.indexOf("k510") != -1) {
                            p.setCapability(17);
                        }
                    } else if (p.platformName.indexOf("s8003") != -1 || p.platformName.indexOf("s8000") != -1) {
                        p.setCapability(5);
                        p.setCapability(14);
                    }
                }
                if (readProperty("t") != null) {
                    p.setCapability(2);
                }
                // Both streams start as null so the cleanup below can tell which of them was
                // actually opened.
                ByteArrayInputStream is = null;
                Reader in = null;
                try {
                    // checks that GB2312 bytes decode to the expected two characters
                    is = new ByteArrayInputStream(new byte[]{-42, -48, -71, -6});
                    in = new InputStreamReader(is, "gb2312");
                    // The && means the second character is read only if the first matches; bit 9
                    // is set only when both decoded characters equal the fixed code points.
                    if (in.read() == 20013 && in.read() == 22269) {
                        p.setCapability(9);
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (Throwable th) {
                    // Other failures close both streams and rethrow; the enclosing catch then
                    // swallows an Exception, while an Error propagates out of getInstance.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    throw th;
                }
                // On the normal path both streams are closed here, each in its own try so a
                // failing close does not skip the other.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            // From here on the rules depend only on the detected codes and name; instance is p at
            // this point, so the static tests read the new object.
            if (instance.isPlatform(PLATFORM_NOKIA) || instance.isPlatform(PLATFORM_SONYERICSSON)) {
                p.setCapability(19);
            }
            if (instance.isPlatform(PLATFORM_SONYERICSSON)) {
                p.setCapability(20);
            }
            if (instance.isPlatform(4) && p.platformName.indexOf("s5230c") != -1) {
                p.setCapability(21);
            }
            if (instance.isPlatform(4) && (p.platformName.indexOf("s8003") != -1 || p.platformName.indexOf("s8000") != -1)) {
                p.setCapability(22);
            }
            if (instance.isPlatform(4)) {
                p.setCapability(31);
            }
            // Covers codes 0, 4, 7, 1, 3 and 2; unknown, 8, 9, 10 and 11 are left out.
            if (instance.isPlatform(0) || instance.isPlatform(4) || isPlatform7() || instance.isPlatform(1) || instance.isPlatform(PLATFORM_SONYERICSSON) || instance.isPlatform(2)) {
                p.setCapability(23);
            }
            if (instance.isPlatform(4) && p.platformName.indexOf("m8800") != -1) {
                p.setCapability(30);
            }
            // 2097152 bytes is 2 MiB; the current heap size, not baseMemory, is compared here.
            if (instance.isPlatform(PLATFORM_SONYERICSSON) || instance.isPlatform(0) || Runtime.getRuntime().totalMemory() >= 2097152L) {
                p.setCapability(29);
            }
            // Set for every code other than 0, including the unknown code -1.
            if (!instance.isPlatform(0)) {
                p.setCapability(24);
            }
            if (isPlatformSamsung()) {
                p.setCapability(50);
            }
            if (isSubPlatformGroupA()) {
                p.setCapability(25);
            }
            if (p.platformName.equals("i60") || (instance.isPlatform(PLATFORM_LENOVO) && p.platformName.indexOf("p50") != -1)) {
                p.setCapability(32);
            }
            // Bits 33 to 39 split into those set only for the unknown code (33, 35, 38) and those
            // also set for code 4 (34, 36, 37, 39).
            if (isPlatformUnset()) {
                p.setCapability(33);
            }
            if (isPlatformUnset() || isPlatformSamsung()) {
                p.setCapability(34);
            }
            if (isPlatformUnset()) {
                p.setCapability(35);
            }
            if (isPlatformUnset() || isPlatformSamsung()) {
                p.setCapability(36);
            }
            if (isPlatformUnset() || isPlatformSamsung()) {
                p.setCapability(37);
            }
            if (isPlatformUnset()) {
                p.setCapability(38);
            }
            if (isPlatformUnset() || isPlatformSamsung()) {
                p.setCapability(39);
            }
            if (isPlatformSonyEricsson() || isPlatformUnset()) {
                p.setCapability(40);
            }
            if (isPlatformNokia() || isPlatformSonyEricsson()) {
                p.setCapability(41);
            }
            if (isPlatformNokia() || isPlatformSonyEricsson() || isPlatform1()) {
                p.setCapability(42);
            }
            // The complement of bit 41: every platform except codes 0 and 3.
            if (!isPlatformNokia() && !isPlatformSonyEricsson()) {
                p.setCapability(43);
            }
            if (isPlatformNokia() || isPlatform1() || isPlatformSonyEricsson()) {
                p.setCapability(44);
            }
            // Code 3 devices with sub-code 1 are excluded from bit 45.
            if (isPlatformSonyEricsson() && !isSubPlatform1()) {
                p.setCapability(45);
            }
            if (isPlatformSamsung()) {
                p.setCapability(46);
            }
            if (isPlatformNokia()) {
                p.setCapability(47);
            }
            if (isPlatformNokia()) {
                p.setCapability(48);
            }
            if (isSubPlatform3()) {
                p.setCapability(49);
            }
            // Runs last because it reads platformCode and the baseMemory measured above.
            p.initConfig();
        }
        return instance;
    }

    public final void setCapability(int i) {
        // Example: i = 10 ORs in 1024; Java masks a long shift count to its low 6 bits, so i = 64
        // would alias bit 0.
        capabilityBits |= 1L << i;
    }

    public final boolean hasCapability(int i) {
        // True if bit i is set; the same 0..63 range applies.
        return ((1L << i) & capabilityBits) != 0L;
    }

    private boolean isPlatform(int i) {
        return platformCode == i;
    }

    private boolean isSubPlatform(int i) {
        return platformSubCode == i;
    }

    private void initConfig() {
        // Code 4 gets a 2048-byte buffer; every other code gets 20480.
        if (isPlatform(PLATFORM_SAMSUNG)) {
            bufferSize = 2048;
        } else {
            bufferSize = 20480;
        }
        // Platform 7 gets the largest limits; otherwise only a baseline above 2 MiB (2097152)
        // changes TaskHandler's limits, and smaller heaps keep whatever values TaskHandler already
        // holds.
        if (isPlatform7()) {
            TaskHandler.byteLimit = 1048576;
            TaskHandler.countLimit = 120;
        } else if (baseMemory > 2097152L) {
            TaskHandler.byteLimit = 81920;
            TaskHandler.countLimit = 80;
        }
        // 47 is '/', so a name such as "abc/1.0" becomes "abc" before it is published to
        // AppConfig.
        int slashIndex = this.platformName.indexOf(47);
        if (slashIndex != -1) {
            this.platformName = this.platformName.substring(0, slashIndex);
        }
        AppConfig.platformName = this.platformName;
        Runtime.getRuntime().totalMemory();
        // Keys are tried in order and the first non-empty value wins; if none has a value, the
        // result is whatever the last key returned, possibly null.
        this.imei = readFirstProperty(new String[]{"IMEI", "com.motorola.IMEI", "phone.imei", "com.nokia.mid.imei", "com.siemens.IMEI", "com.nokia.IMEI", "com.sonyericsson.imei", "com.samsung.imei", "com.imei", "system.imei"});
        this.imsi = readFirstProperty(new String[]{"com.nokia.mid.imsi", "phone.imsi", "com.sonyericsson.sim.subscribernumber", "system.imsi"});
        // May stay null when the property is absent or access to it is refused.
        this.smsCenter = readProperty("wireless.messaging.sms.smsc");
    }

    /**
     * Any Throwable, such as a SecurityException from a refused key, becomes null, so callers need
     * only a null check.
     */
    private static String readProperty(String str) {
        try {
            return System.getProperty(str);
        } catch (Throwable th) {
            return null;
        }
    }

    private static String readFirstProperty(String[] strArr) {
        String str = null;
        // The assignment sits in the loop condition, so the loop stops at the first value
        // IoUtils.isNotEmpty accepts and returns it.
        for (int i = 0; i < strArr.length && !IoUtils.isNotEmpty(str = readProperty(strArr[i])); i++) {
        }
        return str;
    }

    /**
     * Only Exceptions such as ClassNotFoundException give false; an Error raised while loading the
     * class propagates to the caller.
     */
    private static boolean hasClass(String str) {
        try {
            Class.forName(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final int getRamFree() {
        // The value is whatever IoUtils.parseInt makes of the property; getInstance treats a
        // result of 0 or less as "no free-RAM figure".
        return IoUtils.parseInt(readProperty("com.nokia.memoryramfree"));
    }

    /**
     * Reads only when more than interval milliseconds have passed since the last attempt and
     * either the ready flag is clear or allNetworks is true; the boolean result of readCellInfo is
     * dropped here.
     */
    public final void refreshCellInfo(long interval, boolean allNetworks) {
        if (System.currentTimeMillis() - this.lastCellRead > interval) {
            if (!IoUtils.hasFlag(this.stateFlags, FLAG_GPRS_READY) || allNetworks) {
                readCellInfo();
            }
        }
    }

    /**
     * Returns true when cellInfo is non-empty after the read; when mnc is empty, mcc, lac, cellId
     * and cellInfo keep their earlier values.
     */
    private boolean readCellInfo() {
        String[] cidProps = {"com.sonyericsson.net.cellid", "com.lge.net.cellid", "Cell-ID", "com.nokia.mid.cellid", "CELLID"};
        String[] mncProps = {"com.sonyericsson.net.mnc", "com.lge.net.hmnc", "com.nokia.mid.mnc", "MNC"};
        String[] mccProps = {"com.sonyericsson.net.mcc", "com.lge.net.hmcc", "com.nokia.mid.mcc", "MCC"};
        String[] lacProps = {"com.sonyericsson.net.lac", "com.lge.net.lac", "com.nokia.mid.lac", "LAC"};
        boolean gotCellInfo = false;
        // The timestamp is taken before reading, so a failed read is throttled just like a
        // successful one.
        this.lastCellRead = System.currentTimeMillis();
        this.mnc = readFirstProperty(mncProps);
        // The MNC gates the rest: without it no other cell value is read.
        if (IoUtils.isNotEmpty(this.mnc)) {
            this.mcc = readFirstProperty(mccProps);
            this.lac = readFirstProperty(lacProps);
            this.cellId = readFirstProperty(cidProps);
            // Code 3 reports cell id and LAC in hex, e.g. "1A2B" becomes "6699"; if the cell id
            // fails to parse, the LAC is left unconverted too, since the exception skips the
            // second line.
            if (isPlatform(PLATFORM_SONYERICSSON)) {
                try {
                    this.cellId = String.valueOf(Integer.parseInt(this.cellId, 16));
                    this.lac = String.valueOf(Integer.parseInt(this.lac, 16));
                } catch (Exception e) {
                }
            }
            // Builds for example "mnc:01;mcc:460;lac:6699;cid:12" and omits each empty part after
            // mnc.
            StringBuffer sb = new StringBuffer();
            sb.append("mnc:").append(this.mnc);
            if (IoUtils.isNotEmpty(this.mcc)) {
                sb.append(";mcc:").append(this.mcc);
            }
            if (IoUtils.isNotEmpty(this.lac)) {
                sb.append(";lac:").append(this.lac);
            }
            if (IoUtils.isNotEmpty(this.cellId)) {
                sb.append(";cid:").append(this.cellId);
            }
            // The text passes through IoUtils.encode and then decode; when encode returns null,
            // cellInfo keeps its previous value.
            byte[] encoded = IoUtils.encode(sb.toString().getBytes());
            if (encoded != null) {
                this.cellInfo = new String(IoUtils.decode(encoded));
            }
            // The success test looks at cellInfo itself, so a value kept from an earlier read also
            // counts as success.
            if (IoUtils.isNotEmpty(this.cellInfo)) {
                gotCellInfo = true;
            }
        }
        return gotCellInfo;
    }

    public static boolean lacksCap15() {
        // This and the accessors below dereference instance without a check, so each needs
        // getInstance to have run first.
        return !instance.hasCapability(15);
    }

    public static boolean hasFileApi() {
        return fileApiKind >= 0;
    }

    public static boolean hasCap1() {
        return instance.hasCapability(1);
    }

    public static boolean hasCap2() {
        return instance.hasCapability(2);
    }

    public static boolean lacksCap3() {
        return !instance.hasCapability(3);
    }

    public static boolean hasCap9() {
        return instance.hasCapability(9);
    }

    public static boolean hasCap5() {
        return instance.hasCapability(5);
    }

    public static boolean hasCap6() {
        return instance.hasCapability(6);
    }

    public static boolean lacksCap7() {
        return !instance.hasCapability(7);
    }

    public static boolean supportsCamera() {
        // Needs capability bit 10 and either sub-code group A or code 3.
        return instance.hasCapability(10) && (isSubPlatformGroupA() || instance.isPlatform(PLATFORM_SONYERICSSON));
    }

    public static boolean isNativePlatform() {
        // True for the external-open case or for sub-code 3.
        return supportsExternalOpen() || instance.isSubPlatform(3);
    }

    public static boolean supportsExternalOpen() {
        // Needs both bit 12 and sub-code 8.
        return instance.hasCapability(12) && isSubPlatform8();
    }

    public static boolean hasCap13() {
        return instance.hasCapability(13);
    }

    public static boolean lacksCap14() {
        return !instance.hasCapability(14);
    }

    public static boolean hasCap18() {
        return instance.hasCapability(18);
    }

    public static boolean hasCap19() {
        return instance.hasCapability(19);
    }

    public static boolean lacksCap20() {
        return !instance.hasCapability(20);
    }

    public static boolean lacksCap21() {
        return !instance.hasCapability(21);
    }

    public static boolean hasCap22() {
        return instance.hasCapability(22);
    }

    public static final boolean hasCap31() {
        return instance.hasCapability(31);
    }

    public static boolean hasCap23() {
        return instance.hasCapability(23);
    }

    public static boolean hasCap24() {
        return instance.hasCapability(24);
    }

    public static boolean hasCap50() {
        return instance.hasCapability(50);
    }

    public static boolean hasCap25() {
        return instance.hasCapability(25);
    }

    public static boolean hasCap30() {
        return instance.hasCapability(30);
    }

    public static boolean hasCap28() {
        return instance.hasCapability(28);
    }

    public static boolean hasCap29() {
        return instance.hasCapability(29);
    }

    public static boolean hasCap32() {
        return instance.hasCapability(32);
    }

    public static boolean hasCap33() {
        return instance.hasCapability(33);
    }

    public static boolean hasCap34() {
        return instance.hasCapability(34);
    }

    public static boolean hasCap35() {
        return instance.hasCapability(35);
    }

    public static boolean hasCap36() {
        return instance.hasCapability(36);
    }

    public static boolean hasCap37() {
        return instance.hasCapability(37);
    }

    public static boolean hasCap39() {
        return instance.hasCapability(39);
    }

    public static boolean hasCap40() {
        return instance.hasCapability(40);
    }

    public static boolean hasCap41() {
        return instance.hasCapability(41);
    }

    public static boolean hasCap42() {
        return instance.hasCapability(42);
    }

    public static boolean hasCap43() {
        return instance.hasCapability(43);
    }

    public static boolean hasCap44() {
        return instance.hasCapability(44);
    }

    public static boolean hasCap45() {
        return instance.hasCapability(45);
    }

    public static boolean hasCap46() {
        return instance.hasCapability(46);
    }

    public static boolean hasCap47() {
        return instance.hasCapability(47);
    }

    public static boolean hasCap48() {
        return instance.hasCapability(48);
    }

    public static boolean hasCap49() {
        return instance.hasCapability(49);
    }

    public static final boolean isPlatformUnset() {
        // Code -1 means no detection branch matched.
        return instance.isPlatform(PLATFORM_UNKNOWN);
    }

    public static final boolean isPlatformNokia() {
        return instance.isPlatform(PLATFORM_NOKIA);
    }

    public static final boolean isPlatformSonyEricsson() {
        return instance.isPlatform(3);
    }

    public static final boolean isPlatformSamsung() {
        return instance.isPlatform(4);
    }

    public static final boolean isPlatform1() {
        return instance.isPlatform(PLATFORM_MOTOROLA);
    }

    public static final boolean isPlatform2() {
        return instance.isPlatform(PLATFORM_SIEMENS);
    }

    public static final boolean isPlatform7() {
        return instance.isPlatform(7);
    }

    public static final boolean isSubPlatformGroupA() {
        // Group A is sub-codes 2, 9, 10 and 11, all assigned in the free-RAM branch of
        // getInstance.
        return instance.isSubPlatform(2) || instance.isSubPlatform(9) || instance.isSubPlatform(10) || instance.isSubPlatform(11);
    }

    public static final boolean isSubPlatform10() {
        return instance.isSubPlatform(10);
    }

    public static final boolean isSubPlatform3() {
        return instance.isSubPlatform(3);
    }

    public static final boolean isSubPlatform1() {
        return instance.isSubPlatform(SUBPLATFORM_UIQ);
    }

    private static boolean isSubPlatform8() {
        return instance.isSubPlatform(8);
    }

    public static final long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static final long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static final void collectGarbage() {
        // Platform 7 never triggers System.gc from here, including the calls inside the start-up
        // memory probe.
        if (!isPlatform7()) {
            System.gc();
        }
    }

    /**
     * Returns false early when free memory already exceeds bytesNeeded, again after a collection,
     * or, for sub-code 3, when the free-RAM property does; only then is the baseline consulted.
     */
    public final boolean canAllocate(int bytesNeeded) {
        if (Runtime.getRuntime().freeMemory() > bytesNeeded) {
            return false;
        }
        collectGarbage();
        if (Runtime.getRuntime().freeMemory() > bytesNeeded) {
            return false;
        }
        if (instance.isSubPlatform(3) && getRamFree() > bytesNeeded) {
            return false;
        }
        // The returned value equals baseMemory minus used heap, so baseMemory minus it is the used
        // heap: above 4 MiB (4194304 bytes) the answer is true.
        long freeMemory = updateMemoryBaseline();
        if (this.baseMemory - freeMemory > 4194304L) {
            return true;
        }
        // Otherwise true only when the estimated room under the baseline is below bytesNeeded.
        if (freeMemory < bytesNeeded) {
            return true;
        }
        return false;
    }

    /**
     * Keeps baseMemory as a running maximum; example: base 4,000,000, total 3,000,000 and free
     * 1,000,000 leave base unchanged and return 4,000,000 − 2,000,000 = 2,000,000.
     */
    public final long updateMemoryBaseline() {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        this.baseMemory = (this.baseMemory > totalMemory) ? this.baseMemory : totalMemory;
        return this.baseMemory - (totalMemory - freeMemory);
    }

    /**
     * Example: code 3 with sub-code 7 yields "JP7"; code 0 with sub-code 2 yields "S40"; code 4
     * with sub-code -1 yields "SM".
     */
    public final String getPlatformName() {
        String name = "";
        String[] baseNames = {"NOKIA", "MOTO", "SM", "SE", "SG", "", "PL", "BB", "", "LG", "KT", "LO"};
        String[] subNames = {"", "UIQ", "S40", "S60", "", "", "JP1_6", "JP7", "JP8", "V3", "V5", "V6"};
        try {
            // An out-of-range code, including -1, falls back to the trimmed platform name.
            if (this.platformCode < 0 || this.platformCode >= baseNames.length) {
                name = this.platformName;
            } else if (this.platformSubCode < 0 || this.platformSubCode >= subNames.length) {
                name = baseNames[this.platformCode];
            } else if (IoUtils.isEmpty(name = subNames[this.platformSubCode])) {
                name = baseNames[this.platformCode];
            }
        } catch (Exception e) {
        }
        return name;
    }

    public static final void runColorProbe() {
        // Runs only for the unknown code and code 4; calling it before getInstance fails on the
        // null instance.
        if (instance.isPlatform(PLATFORM_UNKNOWN) || instance.isPlatform(4)) {
            try {
                // draws two rows, shifts them down one pixel with copyArea and compares the pixels
                Image probe = Image.createImage(1, 3);
                Graphics g = probe.getGraphics();
                int[] originalRow = new int[2];
                int[] copiedRow = new int[2];
                // Two different colours are drawn in rows 0 and 1, so a correct copy is
                // distinguishable from an unchanged image.
                g.setColor(16711680);
                g.drawLine(0, 0, 1, 0);
                g.setColor(65280);
                g.drawLine(0, 1, 1, 1);
                // Reads a 1-wide, 2-high strip starting at y = 0, so the array holds the pixels of
                // rows 0 and 1.
                probe.getRGB(originalRow, 0, 1, 0, 0, 1, 2);
                // Anchor 20 is TOP | LEFT; the destination overlaps the source by one row, so the
                // copy is only correct if the overlap is handled.
                g.copyArea(0, 0, 1, 2, 0, 1, 20);
                // Reads rows 1 and 2, where the shifted copy should now sit.
                probe.getRGB(copiedRow, 0, 1, 0, 1, 1, 2);
                // Bit 28 is set only when the copied pixels match the originals; any exception
                // leaves it clear.
                if (IoUtils.arraysEqual(originalRow, copiedRow)) {
                    getInstance().setCapability(28);
                }
            } catch (Exception e) {
            }
        }
    }
}
