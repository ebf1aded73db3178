/*
 * Base IOException for SMB failures, optionally carrying an NT status code. When a code is given,
 * the message gets NtStatus's text for that code appended. forStatus turns a status returned by
 * the server into the matching subclass, so callers can catch categories such as missing files,
 * denied access, sharing conflicts or failed logons instead of comparing codes.
 */
package net.garnolia.client;

import java.io.IOException;

import net.garnolia.client.smb2.NtStatus;

public class SmbException extends IOException {

    private static final long serialVersionUID = 1L;
    /**
     * Sentinel meaning no NT status applies. buildMessage leaves such messages unchanged, and
     * status() returns -1 for them.
     */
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

    /**
     * Every constructor ends here. The message must be built before super() stores it, which is
     * why buildMessage is static.
     */
    public SmbException(int status, String message, Throwable cause) {
        super(buildMessage(status, message), cause);
        this.status = status;
    }

    private static String buildMessage(int status, String message) {
        // For example, NO_STATUS with "open" gives just "open", while a real code gives "open: "
        // followed by the code's description.
        return status == NO_STATUS ? message : message + ": " + NtStatus.describe(status);
    }

    public int status() {
        return status;
    }

    public boolean is(int ntStatus) {
        return status == ntStatus;
    }

    /**
     * The operation text becomes the message. Codes in one case group map to one subclass:
     * OBJECT_NAME_NOT_FOUND and DELETE_PENDING both yield SmbNoSuchFileException. Any code not
     * listed yields a plain SmbException that still reports its status through status() and
     * is(int).
     */
    public static SmbException forStatus(int status, String operation) {
        switch (status) {
            case NtStatus.NO_SUCH_FILE:
            case NtStatus.OBJECT_NAME_NOT_FOUND:
            case NtStatus.OBJECT_PATH_NOT_FOUND:
            case NtStatus.DELETE_PENDING:
            case NtStatus.NOT_FOUND:
                return new SmbNoSuchFileException(status, operation);
            case NtStatus.ACCESS_DENIED:
            case NtStatus.PRIVILEGE_NOT_HELD:
            case NtStatus.MEDIA_WRITE_PROTECTED:
            case NtStatus.NETWORK_ACCESS_DENIED:
            case NtStatus.CANNOT_DELETE:
                return new SmbAccessDeniedException(status, operation);
            case NtStatus.OBJECT_NAME_COLLISION:
                return new SmbFileExistsException(status, operation);
            case NtStatus.SHARING_VIOLATION:
            case NtStatus.FILE_LOCK_CONFLICT:
            case NtStatus.LOCK_NOT_GRANTED:
                return new SmbSharingViolationException(status, operation);
            case NtStatus.NO_LOGON_SERVERS:
            case NtStatus.WRONG_PASSWORD:
            case NtStatus.LOGON_FAILURE:
            case NtStatus.ACCOUNT_RESTRICTION:
            case NtStatus.INVALID_LOGON_HOURS:
            case NtStatus.INVALID_WORKSTATION:
            case NtStatus.PASSWORD_EXPIRED:
            case NtStatus.ACCOUNT_DISABLED:
            case NtStatus.LOGON_TYPE_NOT_GRANTED:
            case NtStatus.NO_TRUST_SAM_ACCOUNT:
            case NtStatus.TRUSTED_RELATIONSHIP_FAILURE:
            case NtStatus.ACCOUNT_LOCKED_OUT:
                return new SmbAuthException(status, operation);
            case NtStatus.BAD_NETWORK_PATH:
            case NtStatus.NETWORK_NAME_DELETED:
            case NtStatus.BAD_NETWORK_NAME:
                return new SmbShareNotFoundException(status, operation);
            case NtStatus.DIRECTORY_NOT_EMPTY:
                return new SmbNotEmptyException(status, operation);
            case NtStatus.USER_SESSION_DELETED:
            case NtStatus.NETWORK_SESSION_EXPIRED:
                return new SmbSessionExpiredException(status, operation);
            default:
                return new SmbException(status, operation);
        }
    }
}
