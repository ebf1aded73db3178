package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb2.NtStatus;

/**
 * IOException carrying an NT status, or NO_STATUS (-1) when there is none.
 */
public class SmbException extends IOException {

    private static final long serialVersionUID = 1L;
    public static final int NO_STATUS = -1;

    private final int status;

    public SmbException(String message) {
        this(NO_STATUS, message, null);
    }

    public SmbException(String message, Throwable cause) {
        this(NO_STATUS, message, cause);
    }

    public SmbException(int status, String message) {
        this(status, message, null);
    }

    public SmbException(int status, String message, Throwable cause) {
        super(buildMessage(status, message), cause);
        this.status = status;
    }

    private static String buildMessage(int status, String message) {
        // The status description is appended only when a status was given.
        return status == NO_STATUS ? message : message + ": " + NtStatus.describe(status);
    }

    public int status() {
        return status;
    }

    /**
     * Exact match against the stored status. NO_STATUS matches only -1.
     */
    public boolean is(int ntStatus) {
        return status == ntStatus;
    }

    /**
     * Maps a status to a subclass so callers can catch by kind. Any status not listed yields a
     * plain SmbException. The operation text becomes the message, followed by the status
     * description.
     */
    public static SmbException forStatus(int status, String operation) {
        switch (status) {
            case 0xC000000F:
            case 0xC0000034:
            case 0xC000003A:
            case 0xC0000056:
            case 0xC0000225:
                return new SmbNoSuchFileException(status, operation);
            case 0xC0000022:
            case 0xC0000061:
            case 0xC00000A2:
            case 0xC00000CA:
            case 0xC0000121:
                return new SmbAccessDeniedException(status, operation);
            case 0xC0000035:
                return new SmbFileExistsException(status, operation);
            case 0xC0000043:
            case 0xC0000054:
            case 0xC0000055:
                return new SmbSharingViolationException(status, operation);
            case 0xC000005E:
            case 0xC000006A:
            case 0xC000006D:
            case 0xC000006E:
            case 0xC000006F:
            case 0xC0000070:
            case 0xC0000071:
            case 0xC0000072:
            case 0xC000015B:
            case 0xC000018B:
            case 0xC000018D:
            case 0xC0000234:
                return new SmbAuthException(status, operation);
            case 0xC00000BE:
            case 0xC00000C9:
            case 0xC00000CC:
                return new SmbShareNotFoundException(status, operation);
            case 0xC0000101:
                return new SmbNotEmptyException(status, operation);
            case 0xC0000203:
            case 0xC000035C:
                return new SmbSessionExpiredException(status, operation);
            default:
                return new SmbException(status, operation);
        }
    }
}
