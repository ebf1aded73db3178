/*
 * Immutable metadata snapshot for one file or directory entry: sizes, NT attribute bits, four
 * timestamps, a file id and a short name. Each is* test masks the attribute word with a single
 * NtCreate flag. toString() builds a one-line listing from the attribute text, size, last write
 * time and path.
 */
package net.garnolia.client;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.garnolia.client.smb2.NtCreate;

public final class SmbFileInfo {

    private final String name;
    private final String path;
    private final long size;
    private final long allocationSize;
    private final int attributes;
    /**
     * Timestamps are kept as raw longs; isoTime reads them as epoch milliseconds, with 0 and -1
     * meaning unset.
     */
    private final long createTime;
    private final long lastAccessTime;
    private final long lastWriteTime;
    private final long changeTime;
    private final long fileId;
    private final String shortName;

    /**
     * Stores every argument as given, without validation; name, path and shortName may be null.
     */
    public SmbFileInfo(String name, String path, long size, long allocationSize, int attributes,
                       long createTime, long lastAccessTime, long lastWriteTime, long changeTime,
                       long fileId, String shortName) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.allocationSize = allocationSize;
        this.attributes = attributes;
        this.createTime = createTime;
        this.lastAccessTime = lastAccessTime;
        this.lastWriteTime = lastWriteTime;
        this.changeTime = changeTime;
        this.fileId = fileId;
        this.shortName = shortName;
    }

    public String name() {
        return name;
    }

    public String path() {
        return path;
    }

    public long size() {
        return size;
    }

    public long allocationSize() {
        return allocationSize;
    }

    public int attributes() {
        return attributes;
    }

    public boolean isDirectory() {
        // Each test checks one bit, so several can be true at once, for example for a hidden
        // read-only directory.
        return (attributes & NtCreate.FILE_ATTRIBUTE_DIRECTORY) != 0;
    }

    public boolean isHidden() {
        return (attributes & NtCreate.FILE_ATTRIBUTE_HIDDEN) != 0;
    }

    public boolean isSystem() {
        return (attributes & NtCreate.FILE_ATTRIBUTE_SYSTEM) != 0;
    }

    public boolean isReadOnly() {
        return (attributes & NtCreate.FILE_ATTRIBUTE_READONLY) != 0;
    }

    public boolean isArchive() {
        return (attributes & NtCreate.FILE_ATTRIBUTE_ARCHIVE) != 0;
    }

    /**
     * True for any entry with the REPARSE_POINT bit set, whatever kind of reparse point it is.
     */
    public boolean isSymlink() {
        return (attributes & NtCreate.FILE_ATTRIBUTE_REPARSE_POINT) != 0;
    }

    public boolean isCompressed() {
        return (attributes & NtCreate.FILE_ATTRIBUTE_COMPRESSED) != 0;
    }

    public boolean isEncrypted() {
        return (attributes & NtCreate.FILE_ATTRIBUTE_ENCRYPTED) != 0;
    }

    public long createTime() {
        return createTime;
    }

    public long lastAccessTime() {
        return lastAccessTime;
    }

    public long lastWriteTime() {
        return lastWriteTime;
    }

    public long changeTime() {
        return changeTime;
    }

    public long fileId() {
        return fileId;
    }

    public String shortName() {
        return shortName;
    }

    /**
     * Values 0 and -1 print as "-". Other values are rendered by Instant.toString() in ISO-8601
     * UTC with the milliseconds dropped.
     */
    private static String isoTime(long epochMillis) {
        if (epochMillis == 0 || epochMillis == -1) {
            return "-";
        }
        return Instant.ofEpochMilli(epochMillis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(80);
        sb.append(NtCreate.describeAttributes(attributes));
        sb.append(' ').append(size);
        sb.append(' ').append(isoTime(lastWriteTime));
        // Shows the path when it is non-empty, otherwise the bare name.
        sb.append(' ').append(path != null && !path.isEmpty() ? path : name);
        return sb.toString();
    }
}
