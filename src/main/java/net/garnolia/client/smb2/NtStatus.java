/*
 * Holds NTSTATUS codes as int constants and turns a code back into a readable name. When the class
 * is initialised, a static block walks the class's own fields by reflection and fills a
 * value-to-name map from every public static int field, prefixing each name with "STATUS_". name
 * and describe look codes up in that map and fall back to eight-digit hex for undeclared codes.
 * isError and isWarning classify a code by its top two bits alone, so they also work for codes
 * that have no constant here.
 */
package net.garnolia.client.smb2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class NtStatus {
    private NtStatus() {}

    /**
     * Codes from 0x80000000 up have bit 31 set and are negative Java ints; the map keys use the
     * same negative ints, so lookups match these literals exactly.
     */
    public static final int SUCCESS                    = 0x00000000;
    public static final int PENDING                    = 0x00000103;
    public static final int NOTIFY_CLEANUP             = 0x0000010B;
    public static final int NOTIFY_ENUM_DIR            = 0x0000010C;
    public static final int BUFFER_OVERFLOW            = 0x80000005;
    public static final int NO_MORE_FILES              = 0x80000006;
    public static final int STOPPED_ON_SYMLINK         = 0x8000002D;
    public static final int UNSUCCESSFUL               = 0xC0000001;
    public static final int NOT_IMPLEMENTED            = 0xC0000002;
    public static final int INVALID_INFO_CLASS         = 0xC0000003;
    public static final int INFO_LENGTH_MISMATCH       = 0xC0000004;
    public static final int ACCESS_VIOLATION           = 0xC0000005;
    public static final int INVALID_HANDLE             = 0xC0000008;
    public static final int INVALID_PARAMETER          = 0xC000000D;
    public static final int NO_SUCH_DEVICE             = 0xC000000E;
    public static final int NO_SUCH_FILE               = 0xC000000F;
    public static final int INVALID_DEVICE_REQUEST     = 0xC0000010;
    public static final int END_OF_FILE                = 0xC0000011;
    public static final int MORE_PROCESSING_REQUIRED   = 0xC0000016;
    public static final int ACCESS_DENIED              = 0xC0000022;
    public static final int BUFFER_TOO_SMALL           = 0xC0000023;
    public static final int OBJECT_TYPE_MISMATCH       = 0xC0000024;
    public static final int OBJECT_NAME_INVALID        = 0xC0000033;
    public static final int OBJECT_NAME_NOT_FOUND      = 0xC0000034;
    public static final int OBJECT_NAME_COLLISION      = 0xC0000035;
    public static final int OBJECT_PATH_INVALID        = 0xC0000039;
    public static final int OBJECT_PATH_NOT_FOUND      = 0xC000003A;
    public static final int OBJECT_PATH_SYNTAX_BAD     = 0xC000003B;
    public static final int SHARING_VIOLATION          = 0xC0000043;
    public static final int EAS_NOT_SUPPORTED          = 0xC000004F;
    public static final int FILE_LOCK_CONFLICT         = 0xC0000054;
    public static final int LOCK_NOT_GRANTED           = 0xC0000055;
    public static final int DELETE_PENDING             = 0xC0000056;
    public static final int PRIVILEGE_NOT_HELD         = 0xC0000061;
    public static final int WRONG_PASSWORD             = 0xC000006A;
    public static final int LOGON_FAILURE              = 0xC000006D;
    public static final int ACCOUNT_RESTRICTION        = 0xC000006E;
    public static final int INVALID_LOGON_HOURS        = 0xC000006F;
    public static final int INVALID_WORKSTATION        = 0xC0000070;
    public static final int PASSWORD_EXPIRED           = 0xC0000071;
    public static final int ACCOUNT_DISABLED           = 0xC0000072;
    public static final int NONE_MAPPED                = 0xC0000073; // RID not mapped to a name
    public static final int RANGE_NOT_LOCKED           = 0xC000007E;
    public static final int DISK_FULL                  = 0xC000007F;
    public static final int DFS_EXIT_PATH_FOUND        = 0xC000009B;
    public static final int DEVICE_DATA_ERROR          = 0xC000009C;
    public static final int MEDIA_WRITE_PROTECTED      = 0xC00000A2;
    public static final int INSUFFICIENT_RESOURCES     = 0xC000009A;
    public static final int FILE_INVALID               = 0xC0000098;
    public static final int BAD_IMPERSONATION_LEVEL    = 0xC00000A5;
    public static final int INVALID_PIPE_STATE         = 0xC00000AD;
    public static final int PIPE_BUSY                  = 0xC00000AE;
    public static final int PIPE_DISCONNECTED          = 0xC00000B0;
    public static final int PIPE_CLOSING               = 0xC00000B1;
    public static final int PIPE_LISTENING             = 0xC00000B3;
    public static final int IO_TIMEOUT                 = 0xC00000B5;
    public static final int FILE_IS_A_DIRECTORY        = 0xC00000BA;
    public static final int NOT_SUPPORTED              = 0xC00000BB;
    public static final int REMOTE_NOT_LISTENING       = 0xC00000BC;
    public static final int BAD_NETWORK_PATH           = 0xC00000BE;
    public static final int NETWORK_BUSY               = 0xC00000BF;
    public static final int DEVICE_DOES_NOT_EXIST      = 0xC00000C0;
    public static final int NETWORK_ACCESS_DENIED      = 0xC00000CA;
    public static final int NETWORK_NAME_DELETED       = 0xC00000C9;
    public static final int BAD_NETWORK_NAME           = 0xC00000CC;
    public static final int TOO_MANY_SESSIONS          = 0xC00000CE;
    public static final int REQUEST_NOT_ACCEPTED       = 0xC00000D0;
    public static final int DIRECTORY_NOT_EMPTY        = 0xC0000101;
    /**
     * NOT_A_DIRECTORY (0xC0000103) and PENDING (0x00000103) share their low bits but differ in the
     * severity bits, so they are distinct map keys.
     */
    public static final int NOT_A_DIRECTORY            = 0xC0000103;
    public static final int TOO_MANY_OPENED_FILES      = 0xC000011F;
    public static final int CANCELLED                  = 0xC0000120;
    public static final int CANNOT_DELETE              = 0xC0000121;
    public static final int FILE_CLOSED                = 0xC0000128;
    public static final int LOGON_TYPE_NOT_GRANTED     = 0xC000015B; // -1073741477
    public static final int NO_TRUST_SAM_ACCOUNT       = 0xC000018B; // -1073741429
    public static final int TRUSTED_RELATIONSHIP_FAILURE = 0xC000018D; // -1073741427
    public static final int NO_LOGON_SERVERS           = 0xC000005E; // -1073741730
    public static final int USER_SESSION_DELETED       = 0xC0000203;
    public static final int INSUFF_SERVER_RESOURCES    = 0xC0000205;
    public static final int CONNECTION_DISCONNECTED   = 0xC000020C;
    public static final int CONNECTION_RESET          = 0xC000020D;
    public static final int NOT_FOUND                  = 0xC0000225;
    public static final int ACCOUNT_LOCKED_OUT        = 0xC0000234; // -1073741260
    public static final int CONNECTION_REFUSED        = 0xC0000236; // -1073741258
    public static final int USER_MAPPED_FILE          = 0xC0000243; // -1073741245
    public static final int PATH_NOT_COVERED          = 0xC0000257; // -1073741225
    public static final int DFS_UNAVAILABLE           = 0xC000026D; // -1073741203
    public static final int VOLUME_DISMOUNTED         = 0xC000026E; // -1073741202
    public static final int NOT_A_REPARSE_POINT       = 0xC0000275; // -1073741195

    public static final int NETWORK_SESSION_EXPIRED   = 0xC000035C;
    public static final int SMB_TOO_MANY_UIDS         = 0xC000205A;
    public static final int SERVER_UNAVAILABLE        = 0xC0000466; // -1073740698
    public static final int FILE_NOT_AVAILABLE        = 0xC0000467; // -1073740697

    public static final int INVALID_SIGNATURE          = 0xC000A000;
    public static final int HASH_NOT_SUPPORTED         = 0xC000A100;

    /**
     * Must stay declared above the static block that fills it, because that block reads the field.
     * 256 is only the initial capacity. The map is written once at class initialisation and only
     * read afterwards.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>(256);
    static {
        // getDeclaredFields also returns NAMES itself; the int type check skips it and the
        // public-static check skips anything else. The returned order is unspecified, so if two
        // constants ever shared a value, putIfAbsent would keep whichever field came first in that
        // order.
        for (Field f : NtStatus.class.getDeclaredFields()) {
            if (f.getType() != int.class) continue;
            if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) continue;
            try {
                // getInt(null) reads a static field without an instance, so the ACCESS_DENIED
                // field gives key 0xC0000022 and name "STATUS_ACCESS_DENIED". A field that cannot
                // be read is left out of the map rather than failing class initialisation.
                NAMES.putIfAbsent(f.getInt(null), "STATUS_" + f.getName());
            } catch (IllegalAccessException ignored) { }
        }
    }

    /**
     * Only the exact value 0 counts; informational codes such as PENDING (0x103) and warnings such
     * as BUFFER_OVERFLOW return false here.
     */
    public static boolean isSuccess(int status) {
        return status == SUCCESS;
    }

    // Bit 31..30 = 11 -> error category
    public static boolean isError(int status) {
        // The unsigned shift >>> is needed because most of these codes are negative ints: a signed
        // >> 30 on 0xC0000022 gives -1, whereas >>> gives 3. SUCCESS and PENDING both shift to 0,
        // so they count as neither error nor warning.
        return (status >>> 30) == 0x3;
    }

    public static boolean isWarning(int status) {
        // Top bits 10 mark a warning: NO_MORE_FILES (0x80000006) shifts to 2.
        return (status >>> 30) == 0x2;
    }

    /**
     * Returns "STATUS_LOGON_FAILURE" for 0xC000006D, or bare hex such as "0xC0001234" for an
     * undeclared code; %08X prints a negative int as unsigned two's-complement hex, so no minus
     * sign appears.
     */
    public static String name(int status) {
        String n = NAMES.get(status);
        return n != null ? n : String.format("0x%08X", status);
    }

    /**
     * Like name, but a known code also carries its hex: 0xC0000022 gives "STATUS_ACCESS_DENIED
     * (0xC0000022)". An unknown code gives the same bare hex as name.
     */
    public static String describe(int status) {
        String n = NAMES.get(status);
        return n != null ? n + " (0x" + String.format("%08X", status) + ")"
                         : String.format("0x%08X", status);
    }
}
