/*
 * Represents one connected tree and builds file operations from CREATE, QUERY_DIRECTORY,
 * QUERY_INFO, SET_INFO and IOCTL requests. Every request passes through submit, which stamps the
 * tree id and hands the request to the session; send then waits on the connection, so a failure
 * status arrives as an exception. Operations on a path first open it, run one or more requests on
 * the returned FileId, and close the handle in try-with-resources even when a request fails. close
 * sends TREE_DISCONNECT at most once.
 */
package net.garnolia.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.smb2.Smb2IoctlRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryDirectoryResponse;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2QueryInfoResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2TreeDisconnectRequest;
import net.garnolia.client.smb2.info.FileAllInformation;
import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.smb2.info.FileDispositionInformation;
import net.garnolia.client.smb2.info.FileRenameInformation;
import net.garnolia.client.smb2.info.FsAttributeInformation;
import net.garnolia.client.smb2.info.FsFullSizeInformation;
import net.garnolia.client.smb2.info.FsVolumeInformation;
import net.garnolia.client.util.SmbPaths;

/**
 * A connected share (tree), made by {@link SmbSession#connectShare}.
 */
public class SmbShare implements AutoCloseable {

    /** QUERY_INFO and SET_INFO InfoType values (MS-SMB2 2.2.37). */
    private static final int INFO_FILE = 1;
    private static final int INFO_FILESYSTEM = 2;
    /** Information classes (MS-FSCC 2.4, 2.5). */
    private static final int FILE_RENAME_INFORMATION = 10;
    private static final int FILE_DISPOSITION_INFORMATION = 13;
    private static final int FILE_ALL_INFORMATION = 18;
    /**
     * The same value goes into the directory request and into FileDirectoryEntry.decodeAll, so the
     * request and the decoder always agree on the entry layout.
     */
    private static final int ID_BOTH_DIRECTORY_INFORMATION = 37;
    private static final int FS_VOLUME_INFORMATION = 1;
    private static final int FS_ATTRIBUTE_INFORMATION = 5;
    private static final int FS_FULL_SIZE_INFORMATION = 7;

    /** The FileId of an IOCTL that names no file. */
    public static final byte[] NO_FILE_ID = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    protected final SmbSession session;
    private final String shareName;
    private final int treeId;
    /** Messages of this tree are encrypted even when the session's are not. */
    private final boolean encryptTree;
    private final boolean dfsTree;
    /**
     * Set before TREE_DISCONNECT is sent, so a repeated close sends nothing more.
     */
    private volatile boolean closed;

    SmbShare(SmbSession session, String shareName, int treeId, boolean encryptTree, boolean dfsTree) {
        this.session = session;
        this.shareName = shareName;
        this.treeId = treeId;
        this.encryptTree = encryptTree;
        this.dfsTree = dfsTree;
    }

    /**
     * Sends {@code request} on this tree, with the tree and session ids filled in, and returns its
     * response. A failure status is thrown as {@link SmbException#forStatus}, named by
     * {@code operation}.
     */
    public Smb2Response send(Smb2Request request, String operation) throws IOException {
        // The status check happens in the connection's await; operation only names the request in
        // error messages.
        return session.connection().await(submit(request), operation);
    }

    SmbConnection.Call submit(Smb2Request request) throws IOException {
        // Overwrites the request's tree id, so a request object sent on another tree takes that
        // tree's id.
        request.header.treeId = treeId;
        return session.submit(request, encryptTree);
    }

    /**
     * Opens {@code path} (relative to the share, {@code /} or {@code \} separated) with CREATE.
     *
     * @param desiredAccess     an access mask of {@link NtCreate}, such as {@link NtCreate#ACCESS_READ}
     * @param createDisposition {@link NtCreate#FILE_OPEN}, {@link NtCreate#FILE_CREATE}, ...
     * @param createOptions     {@link NtCreate#FILE_DIRECTORY_FILE}, ... or 0
     */
    public SmbFile open(String path, int desiredAccess, int createDisposition, int createOptions)
            throws IOException {
        // The path is normalized once, and the same form goes into the request, the error message
        // and the SmbFile, so all of them name the same path.
        String rel = SmbPaths.normalize(path);
        Smb2CreateRequest req = new Smb2CreateRequest(rel, desiredAccess, NtCreate.FILE_ATTRIBUTE_NORMAL,
                NtCreate.FILE_SHARE_ALL, createDisposition, createOptions);
        Smb2CreateResponse resp = (Smb2CreateResponse) send(req, "CREATE " + unc(rel));
        // The returned SmbFile holds the FileId, and the caller must close it, as the methods
        // below do with try-with-resources.
        return new SmbFile(this, rel, resp.fileId);
    }

    /** The entries of folder {@code dir}, without {@code .} and {@code ..}. */
    public List<SmbFileInfo> list(String dir) throws IOException {
        String rel = SmbPaths.normalize(dir);
        List<SmbFileInfo> out = new ArrayList<>();
        // Limits the reply size of each QUERY_DIRECTORY to 65536 unless the connection allows
        // less. For example, a maxTransactSize of 32768 gives 32768, and 8388608 gives 65536.
        int outputLength = Math.min(65536, session.connection().maxTransactSize());
        try (SmbFile d = open(rel, NtCreate.ACCESS_LIST_DIRECTORY, NtCreate.FILE_OPEN, NtCreate.FILE_DIRECTORY_FILE)) {
            // Each pass asks again on the same open handle, so the server resumes the enumeration
            // with the next batch. The loop ends only through an exception.
            while (true) {
                Smb2QueryDirectoryResponse resp;
                try {
                    resp = (Smb2QueryDirectoryResponse) send(new Smb2QueryDirectoryRequest(d.fileId(),
                            ID_BOTH_DIRECTORY_INFORMATION, "*", outputLength), "QUERY_DIRECTORY " + unc(rel));
                } catch (SmbException e) {
                    // NO_MORE_FILES ends the listing normally and returns what was collected,
                    // which may be an empty list. Any other status is rethrown, and the handle is
                    // closed in both cases.
                    if (e.is(NtStatus.NO_MORE_FILES)) {
                        return out;
                    }
                    throw e;
                }
                for (FileDirectoryEntry e : FileDirectoryEntry.decodeAll(resp.buffer, ID_BOTH_DIRECTORY_INFORMATION)) {
                    // The . and .. entries are skipped, and every other entry's path is its name
                    // joined to the normalized folder path.
                    if (!e.isDotEntry()) {
                        // The decoders give the times in epoch milliseconds already.
                        out.add(new SmbFileInfo(e.name, SmbPaths.join(rel, e.name), e.size, e.allocationSize,
                                e.attributes, e.creationTime, e.lastAccessTime, e.lastWriteTime, e.changeTime,
                                e.fileId, e.shortName));
                    }
                }
            }
        }
    }

    /** Size, attributes and times of {@code path} (FileAllInformation). */
    public SmbFileInfo info(String path) throws IOException {
        String rel = SmbPaths.normalize(path);
        // The file is opened with NtCreate.ACCESS_ATTRIBUTES rather than a read mask, and one
        // FILE_ALL_INFORMATION query fills the result.
        try (SmbFile f = open(rel, NtCreate.ACCESS_ATTRIBUTES, NtCreate.FILE_OPEN, 0)) {
            FileAllInformation a = FileAllInformation.decode(query(f, INFO_FILE, FILE_ALL_INFORMATION));
            // FileAllInformation carries no short name, so that field is left empty, and the index
            // number fills the file id slot.
            return new SmbFileInfo(SmbPaths.name(rel), rel, a.size(), a.allocationSize(), a.attributes(),
                    a.creationTime(), a.lastAccessTime(), a.lastWriteTime(), a.changeTime(),
                    a.indexNumber(), "");
        }
    }

    /** Label, file system and sizes of the volume behind this share. */
    public SmbVolumeInfo volumeInfo() throws IOException {
        // The empty path opens the share's root folder, and all three file system queries run on
        // that one handle.
        try (SmbFile root = open("", NtCreate.ACCESS_ATTRIBUTES, NtCreate.FILE_OPEN, NtCreate.FILE_DIRECTORY_FILE)) {
            FsVolumeInformation v = FsVolumeInformation.decode(query(root, INFO_FILESYSTEM, FS_VOLUME_INFORMATION));
            FsFullSizeInformation s = FsFullSizeInformation.decode(query(root, INFO_FILESYSTEM, FS_FULL_SIZE_INFORMATION));
            FsAttributeInformation a = FsAttributeInformation.decode(query(root, INFO_FILESYSTEM, FS_ATTRIBUTE_INFORMATION));
            return new SmbVolumeInfo(v.volumeLabel, v.volumeSerialNumber, a.fileSystemName, a.fileSystemAttributes,
                    a.maximumComponentNameLength, s.totalBytes(), s.actualFreeBytes(), s.freeBytes(),
                    s.bytesPerAllocationUnit());
        }
    }

    /** Creates folder {@code path}; an existing one fails with {@link SmbFileExistsException}. */
    public void mkdir(String path) throws IOException {
        // FILE_CREATE makes the open fail when the name already exists. The new handle is closed
        // at once, because only the folder itself is wanted.
        open(path, NtCreate.ACCESS_READ, NtCreate.FILE_CREATE, NtCreate.FILE_DIRECTORY_FILE).close();
    }

    /** Deletes file {@code path}. */
    public void delete(String path) throws IOException {
        remove(path, NtCreate.FILE_NON_DIRECTORY_FILE);
    }

    /** Deletes folder {@code path}; one that is not empty fails with {@link SmbNotEmptyException}. */
    public void rmdir(String path) throws IOException {
        remove(path, NtCreate.FILE_DIRECTORY_FILE);
    }

    private void remove(String path, int createOptions) throws IOException {
        // FILE_NON_DIRECTORY_FILE or FILE_DIRECTORY_FILE makes the open fail when the path is the
        // other kind, so delete never removes a folder and rmdir never removes a file.
        try (SmbFile f = open(path, NtCreate.ACCESS_DELETE, NtCreate.FILE_OPEN, createOptions)) {
            // Marking the handle for deletion removes the entry once the handle closes, and
            // try-with-resources closes it right after.
            send(new Smb2SetInfoRequest(f.fileId(), INFO_FILE, FILE_DISPOSITION_INFORMATION,
                    FileDispositionInformation.delete().encode()), "delete " + f.describe());
        }
    }

    /** Renames {@code from} to {@code to}, both relative to this share. */
    public void rename(String from, String to, boolean replaceIfExists) throws IOException {
        // The open asks for delete access for the rename. The target name goes into
        // FileRenameInformation as given, without passing through SmbPaths.normalize.
        try (SmbFile f = open(from, NtCreate.ACCESS_DELETE, NtCreate.FILE_OPEN, 0)) {
            send(new Smb2SetInfoRequest(f.fileId(), INFO_FILE, FILE_RENAME_INFORMATION,
                    new FileRenameInformation(to, replaceIfExists).encode()),
                    "rename " + f.describe() + " to " + unc(to));
        }
    }

    private byte[] query(SmbFile f, int infoType, int infoClass) throws IOException {
        // Asks for at most 4096 bytes of information and returns the raw buffer for the caller's
        // decoder.
        Smb2QueryInfoResponse resp = (Smb2QueryInfoResponse) send(
                new Smb2QueryInfoRequest(f.fileId(), infoType, infoClass, 4096), "QUERY_INFO " + f.describe());
        return resp.buffer;
    }

    /** {@code \\server\share\path}. */
    public String unc(String path) {
        return SmbPaths.toUnc(session.connection().host(), shareName, path);
    }

    /** Sends an IOCTL or FSCTL and returns its output. */
    public byte[] ioctl(int ctlCode, byte[] fileId, byte[] input, int maxOutput, boolean isFsctl)
            throws IOException {
        // The operation name shows only the share's UNC root, not a file path, since fileId may be
        // NO_FILE_ID.
        Smb2IoctlResponse resp = (Smb2IoctlResponse) send(
                new Smb2IoctlRequest(ctlCode, fileId, input, maxOutput, isFsctl),
                Smb2Ioctl.name(ctlCode) + " on " + unc(""));
        return resp.output;
    }

    /** Sends TREE_DISCONNECT. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        send(new Smb2TreeDisconnectRequest(), "TREE_DISCONNECT " + unc(""));
    }

    @Override
    public String toString() {
        return "SmbShare[" + unc("") + "]";
    }
}
