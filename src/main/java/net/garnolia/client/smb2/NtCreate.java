/*
 * Gathers the numeric flag and enum values used to build and read SMB2 create and file-I/O
 * messages, as plain int constants grouped by the message field they fill. The groups are desired
 * access, share access, create disposition, create options, file attributes, impersonation level,
 * oplock level and create action. The composite access masks are ORed from the single bits
 * declared above them, so they change if those bits change; ACCESS_READ, for instance, works out
 * to 0x1|0x8|0x80|0x20000|0x100000 = 0x00120089. Two static helpers read a FileAttributes word:
 * one tests the directory bit and one turns common bits into a short letter code.
 */
package net.garnolia.client.smb2;

/**
 * Bit and enum constants shared by {@code SMB2_CREATE} and the rest of the file-I/O commands.
 */
public final class NtCreate {

    private NtCreate() {}

    // --- DesiredAccess ---
    public static final int FILE_READ_DATA        = 0x00000001;
    public static final int FILE_WRITE_DATA       = 0x00000002;
    public static final int FILE_APPEND_DATA      = 0x00000004;
    public static final int FILE_READ_EA          = 0x00000008;
    public static final int FILE_WRITE_EA         = 0x00000010;
    public static final int FILE_EXECUTE          = 0x00000020;
    public static final int FILE_DELETE_CHILD     = 0x00000040;
    public static final int FILE_READ_ATTRIBUTES  = 0x00000080;
    public static final int FILE_WRITE_ATTRIBUTES = 0x00000100;
    // For directories
    public static final int FILE_LIST_DIRECTORY   = 0x00000001;
    /**
     * Directory rights reuse the file-right bit values: FILE_LIST_DIRECTORY equals FILE_READ_DATA
     * (0x1), FILE_ADD_FILE equals FILE_WRITE_DATA (0x2), FILE_ADD_SUBDIRECTORY equals
     * FILE_APPEND_DATA (0x4) and FILE_TRAVERSE equals FILE_EXECUTE (0x20), so which meaning
     * applies cannot be read from the number alone.
     */
    public static final int FILE_ADD_FILE         = 0x00000002;
    public static final int FILE_ADD_SUBDIRECTORY = 0x00000004;
    public static final int FILE_TRAVERSE         = 0x00000020;

    // standard
    public static final int DELETE                = 0x00010000;
    public static final int READ_CONTROL          = 0x00020000;
    public static final int WRITE_DAC             = 0x00040000;
    public static final int WRITE_OWNER           = 0x00080000;
    public static final int SYNCHRONIZE           = 0x00100000;
    public static final int ACCESS_SYSTEM_SECURITY= 0x01000000;
    public static final int MAXIMUM_ALLOWED       = 0x02000000;
    public static final int GENERIC_ALL           = 0x10000000;
    public static final int GENERIC_EXECUTE       = 0x20000000;
    public static final int GENERIC_WRITE         = 0x40000000;
    /**
     * GENERIC_READ sets bit 31, so as a Java int it is negative (Integer.MIN_VALUE); code that
     * widens a mask to long must AND it with 0xFFFFFFFFL to keep the unsigned value.
     */
    public static final int GENERIC_READ          = 0x80000000;

    // Composite
    // ACCESS-R
    public static final int ACCESS_READ = FILE_READ_DATA | FILE_READ_EA | FILE_READ_ATTRIBUTES | READ_CONTROL | SYNCHRONIZE;
    // ACCESS-W
    public static final int ACCESS_WRITE = FILE_WRITE_DATA | FILE_APPEND_DATA | FILE_WRITE_EA | FILE_WRITE_ATTRIBUTES | READ_CONTROL | SYNCHRONIZE;
    // ACCESS-RW
    public static final int ACCESS_READ_WRITE = FILE_READ_DATA | FILE_WRITE_DATA | FILE_READ_EA | FILE_WRITE_EA | FILE_APPEND_DATA | FILE_READ_ATTRIBUTES | FILE_WRITE_ATTRIBUTES | READ_CONTROL | SYNCHRONIZE;
    // ATTR-R
    public static final int ACCESS_ATTRIBUTES = FILE_READ_ATTRIBUTES | SYNCHRONIZE;
    // DEL-ACC
    public static final int ACCESS_DELETE = FILE_READ_ATTRIBUTES | DELETE | SYNCHRONIZE;
    // DIR-R
    public static final int ACCESS_LIST_DIRECTORY = FILE_LIST_DIRECTORY | FILE_READ_ATTRIBUTES | SYNCHRONIZE;

    // --- ShareAccess ---
    public static final int FILE_SHARE_NONE   = 0x00000000;
    /**
     * FILE_SHARE_NONE is 0 and sets no bit, while FILE_SHARE_ALL ORs the three share bits to 0x7.
     */
    public static final int FILE_SHARE_READ   = 0x00000001;
    public static final int FILE_SHARE_WRITE  = 0x00000002;
    public static final int FILE_SHARE_DELETE = 0x00000004;
    public static final int FILE_SHARE_ALL    = FILE_SHARE_READ | FILE_SHARE_WRITE | FILE_SHARE_DELETE;

    // --- CreateDisposition ---
    public static final int FILE_SUPERSEDE     = 0x00000000;
    /**
     * CreateDisposition is an enumeration, not a bit set, so its values must not be ORed:
     * FILE_OPEN | FILE_CREATE gives 3, which is FILE_OPEN_IF.
     */
    public static final int FILE_OPEN          = 0x00000001;
    public static final int FILE_CREATE        = 0x00000002;
    public static final int FILE_OPEN_IF       = 0x00000003;
    public static final int FILE_OVERWRITE     = 0x00000004;
    public static final int FILE_OVERWRITE_IF  = 0x00000005;

    // --- CreateOptions ---
    public static final int FILE_DIRECTORY_FILE             = 0x00000001;
    /**
     * CreateOptions are independent bits and may be combined; FILE_DIRECTORY_FILE (0x1) and
     * FILE_NON_DIRECTORY_FILE (0x40) are separate bits, so a caller can set either one or neither.
     */
    public static final int FILE_WRITE_THROUGH              = 0x00000002;
    public static final int FILE_SEQUENTIAL_ONLY            = 0x00000004;
    public static final int FILE_NO_INTERMEDIATE_BUFFERING  = 0x00000008;
    public static final int FILE_SYNCHRONOUS_IO_ALERT       = 0x00000010;
    public static final int FILE_SYNCHRONOUS_IO_NONALERT    = 0x00000020;
    public static final int FILE_NON_DIRECTORY_FILE         = 0x00000040;
    public static final int FILE_COMPLETE_IF_OPLOCKED       = 0x00000100;
    public static final int FILE_NO_EA_KNOWLEDGE            = 0x00000200;
    public static final int FILE_RANDOM_ACCESS              = 0x00000800;
    public static final int FILE_DELETE_ON_CLOSE            = 0x00001000;
    public static final int FILE_OPEN_BY_FILE_ID            = 0x00002000;
    public static final int FILE_OPEN_FOR_BACKUP_INTENT     = 0x00004000;
    public static final int FILE_NO_COMPRESSION             = 0x00008000;
    public static final int FILE_OPEN_REMOTE_INSTANCE       = 0x00000400;
    public static final int FILE_OPEN_REQUIRING_OPLOCK      = 0x00010000;
    public static final int FILE_DISALLOW_EXCLUSIVE         = 0x00020000;
    public static final int FILE_RESERVE_OPFILTER           = 0x00100000;
    public static final int FILE_OPEN_REPARSE_POINT         = 0x00200000;
    public static final int FILE_OPEN_NO_RECALL             = 0x00400000;
    public static final int FILE_OPEN_FOR_FREE_SPACE_QUERY  = 0x00800000;

    // --- FileAttributes ---
    public static final int FILE_ATTRIBUTE_NONE                = 0x00000000;
    public static final int FILE_ATTRIBUTE_READONLY            = 0x00000001;
    public static final int FILE_ATTRIBUTE_HIDDEN              = 0x00000002;
    public static final int FILE_ATTRIBUTE_SYSTEM              = 0x00000004;
    public static final int FILE_ATTRIBUTE_DIRECTORY           = 0x00000010;
    public static final int FILE_ATTRIBUTE_ARCHIVE             = 0x00000020;
    /**
     * Attributes such as NORMAL and TEMPORARY have no letter in describeAttributes, so a word of
     * just 0x80 is rendered there as "-".
     */
    public static final int FILE_ATTRIBUTE_NORMAL              = 0x00000080;
    public static final int FILE_ATTRIBUTE_TEMPORARY           = 0x00000100;
    public static final int FILE_ATTRIBUTE_SPARSE_FILE         = 0x00000200;
    public static final int FILE_ATTRIBUTE_REPARSE_POINT       = 0x00000400;
    public static final int FILE_ATTRIBUTE_COMPRESSED          = 0x00000800;
    public static final int FILE_ATTRIBUTE_OFFLINE             = 0x00001000;
    public static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x00002000;
    public static final int FILE_ATTRIBUTE_ENCRYPTED           = 0x00004000;
    public static final int FILE_ATTRIBUTE_INTEGRITY_STREAM    = 0x00008000;
    public static final int FILE_ATTRIBUTE_NO_SCRUB_DATA       = 0x00020000;
    public static final int FILE_ATTRIBUTE_RECALL_ON_OPEN      = 0x00040000;
    public static final int FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS = 0x00400000;

    // --- ImpersonationLevel ---
    public static final int IMPERSONATION_ANONYMOUS        = 0x00000000;
    public static final int IMPERSONATION_IDENTIFICATION   = 0x00000001;
    public static final int IMPERSONATION_IMPERSONATION    = 0x00000002;
    public static final int IMPERSONATION_DELEGATE         = 0x00000003;

    // --- OplockLevel ---
    public static final int OPLOCK_LEVEL_NONE       = 0x00;
    /**
     * OplockLevel values are not bits: EXCLUSIVE (0x08) and BATCH (0x09) differ only in the low
     * bit and LEASE (0xFF) fills the byte, so compare them with == rather than &.
     */
    public static final int OPLOCK_LEVEL_II         = 0x01;
    public static final int OPLOCK_LEVEL_EXCLUSIVE  = 0x08;
    public static final int OPLOCK_LEVEL_BATCH      = 0x09;
    public static final int OPLOCK_LEVEL_LEASE      = 0xFF;

    // --- CreateAction ---
    public static final int ACTION_SUPERSEDED  = 0x00000000;
    /**
     * CreateAction values 0 to 3 form their own enumeration; ACTION_SUPERSEDED and FILE_SUPERSEDE
     * are both 0, yet they belong to different fields and should not be compared with each other.
     */
    public static final int ACTION_OPENED      = 0x00000001;
    public static final int ACTION_CREATED     = 0x00000002;
    public static final int ACTION_OVERWRITTEN = 0x00000003;

    /**
     * Tests only the directory bit (0x10) and ignores every other bit: 0x11 (directory, read-only)
     * gives true, 0x20 (archive) gives false.
     */
    public static boolean isDirectory(int fileAttributes) {
        return (fileAttributes & FILE_ATTRIBUTE_DIRECTORY) != 0;
    }

    /**
     * Appends one letter per set bit in the fixed order D, R, H, S, A, L, C, E, P and ignores bits
     * without a letter; if no lettered bit is set the result is "-", never an empty string.
     * Example: 0x21 (read-only, archive) yields "RA", and 0x410 (directory, reparse point) yields
     * "DL".
     */
    public static String describeAttributes(int a) {
        StringBuilder sb = new StringBuilder();
        if ((a & FILE_ATTRIBUTE_DIRECTORY) != 0) sb.append('D');
        if ((a & FILE_ATTRIBUTE_READONLY) != 0) sb.append('R');
        if ((a & FILE_ATTRIBUTE_HIDDEN) != 0) sb.append('H');
        if ((a & FILE_ATTRIBUTE_SYSTEM) != 0) sb.append('S');
        if ((a & FILE_ATTRIBUTE_ARCHIVE) != 0) sb.append('A');
        if ((a & FILE_ATTRIBUTE_REPARSE_POINT) != 0) sb.append('L');
        if ((a & FILE_ATTRIBUTE_COMPRESSED) != 0) sb.append('C');
        if ((a & FILE_ATTRIBUTE_ENCRYPTED) != 0) sb.append('E');
        if ((a & FILE_ATTRIBUTE_SPARSE_FILE) != 0) sb.append('P');
        return sb.length() == 0 ? "-" : sb.toString();
    }

}
