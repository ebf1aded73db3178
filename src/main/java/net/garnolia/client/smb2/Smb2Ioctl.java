package net.garnolia.client.smb2;

/**
 * IOCTL/FSCTL constants ([MS-SMB2 2.2.31]). The FS control code is a 32-bit
 * number laid out as DeviceType(16) | Access(2) | Function(12) | Method(2).
 */
public final class Smb2Ioctl {

    /** SMB2_0_IOCTL_IS_FSCTL — request is a file-system control (vs an IO-device control). */
    public static final int SMB2_0_IOCTL_IS_FSCTL = 0x0000_0001;

    /** FSCTL_DFS_GET_REFERRALS — ask the system for a DFS referral. */
    public static final int FSCTL_DFS_GET_REFERRALS = 0x00060194;

    /** FSCTL_DFS_GET_REFERRALS_EX — extended DFS referral request. */
    public static final int FSCTL_DFS_GET_REFERRALS_EX = 0x000601B0;

    /** FSCTL_PIPE_TRANSCEIVE — write a message and read the reply on a named pipe in one call. */
    public static final int FSCTL_PIPE_TRANSCEIVE = 0x0011C017;

    /** FSCTL_PIPE_PEEK — non-consuming read of pending pipe data + availability. */
    public static final int FSCTL_PIPE_PEEK = 0x0011400C;

    /** FSCTL_PIPE_WAIT — wait for a named-pipe instance to become available. */
    public static final int FSCTL_PIPE_WAIT = 0x00110018;

    /** FSCTL_SRV_REQUEST_RESUME_KEY — obtain a copychunk resume key for a source file. */
    public static final int FSCTL_SRV_REQUEST_RESUME_KEY = 0x00140078;

    /** FSCTL_SRV_COPYCHUNK_WRITE — server-side copy of ranges, write access variant. */
    public static final int FSCTL_SRV_COPYCHUNK_WRITE = 0x001480F2;

    /** FSCTL_SRV_COPYCHUNK — server-side copy of ranges. */
    public static final int FSCTL_SRV_COPYCHUNK = 0x001440F2;

    /** FSCTL_SRV_ENUMERATE_SNAPSHOTS — list the snapshots of a share. */
    public static final int FSCTL_SRV_ENUMERATE_SNAPSHOTS = 0x00144064;

    /** FSCTL_VALIDATE_NEGOTIATE_INFO — re-check the negotiated parameters. */
    public static final int FSCTL_VALIDATE_NEGOTIATE_INFO = 0x00140204;

    /** FSCTL_QUERY_NETWORK_INTERFACE_INFO — list the server's network interfaces. */
    public static final int FSCTL_QUERY_NETWORK_INTERFACE_INFO = 0x001401FC;

    /** FSCTL_GET_REPARSE_POINT — read a reparse point. */
    public static final int FSCTL_GET_REPARSE_POINT = 0x000900A8;

    /** FSCTL_SET_REPARSE_POINT — write a reparse point. */
    public static final int FSCTL_SET_REPARSE_POINT = 0x000900A4;

    /** FSCTL_DELETE_REPARSE_POINT — remove a reparse point. */
    public static final int FSCTL_DELETE_REPARSE_POINT = 0x000900AC;

    /** FSCTL_SET_SPARSE — mark a file sparse. */
    public static final int FSCTL_SET_SPARSE = 0x000900C4;

    /** FSCTL_SET_ZERO_DATA — zero a range of a file. */
    public static final int FSCTL_SET_ZERO_DATA = 0x000980C8;

    /** FSCTL_QUERY_ALLOCATED_RANGES — list the allocated ranges of a sparse file. */
    public static final int FSCTL_QUERY_ALLOCATED_RANGES = 0x000940CF;

    /** Reparse tag of a symbolic link. */
    public static final int IO_REPARSE_TAG_SYMLINK = 0xA000000C;

    /** Reparse tag of a mount point / junction. */
    public static final int IO_REPARSE_TAG_MOUNT_POINT = 0xA0000003;

    /** Copychunk limits: bytes per chunk, chunks per request, bytes per request. */
    public static final int COPYCHUNK_MAX_CHUNK_SIZE = 1048576;
    /**
     * 16 chunks of 1,048,576 bytes add up to 16,777,216, the per-request byte limit.
     */
    public static final int COPYCHUNK_MAX_CHUNKS = 16;
    public static final int COPYCHUNK_MAX_TOTAL_SIZE = 16777216;

    /**
     * Holds constants only and is never instantiated.
     */
    private Smb2Ioctl() {}

    /** Readable name of a control code, or its hex form if unknown. */
    public static String name(int ctlCode) {
        // Only some codes have names here. Others, such as FSCTL_SET_SPARSE, print in hex form as
        // FSCTL(0x000900C4).
        switch (ctlCode) {
            case FSCTL_DFS_GET_REFERRALS:
                return "FSCTL_DFS_GET_REFERRALS";
            case FSCTL_DFS_GET_REFERRALS_EX:
                return "FSCTL_DFS_GET_REFERRALS_EX";
            case FSCTL_SET_REPARSE_POINT:
                return "FSCTL_SET_REPARSE_POINT";
            case FSCTL_GET_REPARSE_POINT:
                return "FSCTL_GET_REPARSE_POINT";
            case FSCTL_PIPE_WAIT:
                return "FSCTL_PIPE_WAIT";
            case FSCTL_PIPE_PEEK:
                return "FSCTL_PIPE_PEEK";
            case FSCTL_PIPE_TRANSCEIVE:
                return "FSCTL_PIPE_TRANSCEIVE";
            case FSCTL_SRV_REQUEST_RESUME_KEY:
                return "FSCTL_SRV_REQUEST_RESUME_KEY";
            case FSCTL_VALIDATE_NEGOTIATE_INFO:
                return "FSCTL_VALIDATE_NEGOTIATE_INFO";
            case FSCTL_SRV_COPYCHUNK:
                return "FSCTL_SRV_COPYCHUNK";
            // The two copychunk codes differ only in the Access bits: 0x001480F2 has Access 2 and
            // 0x001440F2 has Access 1. Both share DeviceType 0x0014, Function 0x03C and Method 2.
            case FSCTL_SRV_COPYCHUNK_WRITE:
                return "FSCTL_SRV_COPYCHUNK_WRITE";
            default:
                // %08X pads to eight digits and prints negative codes as their unsigned 32-bit
                // hex.
                return String.format("FSCTL(0x%08X)", ctlCode);
        }
    }
}
