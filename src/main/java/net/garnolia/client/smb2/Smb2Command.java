package net.garnolia.client.smb2;

/**
 * SMB2 command codes — the 16-bit value at offset 0x0C of the SMB2 header.
 */
public final class Smb2Command {

    /**
     * New command-table holder.
     */
    private Smb2Command() {}

    /** SMB2 NEGOTIATE — exchange capabilities, dialect, server GUID. */
    public static final int NEGOTIATE = 0x0000;

    /** SMB2 SESSION_SETUP — authenticate and obtain a session id. */
    public static final int SESSION_SETUP = 0x0001;

    /** SMB2 LOGOFF — tear down the authenticated session. */
    public static final int LOGOFF = 0x0002;

    /** SMB2 TREE_CONNECT — connect to a named share within the session. */
    public static final int TREE_CONNECT = 0x0003;

    /** SMB2 TREE_DISCONNECT — close the tree. */
    public static final int TREE_DISCONNECT = 0x0004;

    /** SMB2 CREATE — open / create a file or directory (returns a file id). */
    public static final int CREATE = 0x0005;

    /** SMB2 CLOSE — close a file id. */
    public static final int CLOSE = 0x0006;

    /** SMB2 FLUSH — flush buffered writes for a file id. */
    public static final int FLUSH = 0x0007;

    /** SMB2 READ — read bytes from an open file. */
    public static final int READ = 0x0008;

    /** SMB2 WRITE — write bytes to an open file. */
    public static final int WRITE = 0x0009;

    /** SMB2 LOCK — byte-range locks. */
    public static final int LOCK = 0x000A;

    /** SMB2 IOCTL — file-system control. */
    public static final int IOCTL = 0x000B;

    /** SMB2 CANCEL — cancel a pending request. */
    public static final int CANCEL = 0x000C;

    /** SMB2 ECHO — keep-alive. */
    public static final int ECHO = 0x000D;

    /** SMB2 QUERY_DIRECTORY — list files in a directory. */
    public static final int QUERY_DIRECTORY = 0x000E;

    /** SMB2 CHANGE_NOTIFY — watch for directory changes. */
    public static final int CHANGE_NOTIFY = 0x000F;

    /** SMB2 QUERY_INFO — read file / volume / security / quota attributes. */
    public static final int QUERY_INFO = 0x0010;

    /** SMB2 SET_INFO — write file / volume / security attributes. */
    public static final int SET_INFO = 0x0011;

    /** SMB2 OPLOCK_BREAK — exchange break notifications for cached opens. */
    public static final int OPLOCK_BREAK = 0x0012;

    /** Human-readable command names (index = command code). */
    private static final String[] NAMES = {
            "NEGOTIATE", "SESSION_SETUP", "LOGOFF", "TREE_CONNECT",
            "TREE_DISCONNECT", "CREATE", "CLOSE", "FLUSH",
            "READ", "WRITE", "LOCK", "IOCTL",
            "CANCEL", "ECHO", "QUERY_DIRECTORY", "CHANGE_NOTIFY",
            "QUERY_INFO", "SET_INFO", "OPLOCK_BREAK"
    };

    /**
     * Human-readable name for a command code; unknown codes render as
     * {@code UNKNOWN(0xXXXX)}.
     *
     * @param cmd a SMB2 command code
     * @return the command name
     */
    public static String name(int cmd) {
        // Negative codes and codes past the table fall back here. For example, 0x13 renders as
        // UNKNOWN(0x0013).
        if (cmd < 0 || cmd >= NAMES.length) {
            return String.format("UNKNOWN(0x%04X)", cmd);
        }
        // The NAMES index must equal the command code, so a new command has to be appended in code
        // order.
        return NAMES[cmd];
    }
}
