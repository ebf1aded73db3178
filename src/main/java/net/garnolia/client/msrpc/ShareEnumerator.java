package net.garnolia.client.msrpc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.SmbException;
import net.garnolia.client.SmbNamedPipe;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.SmbShareInfo;
import net.garnolia.client.util.SmbLog;

/**
 * Enumerates a host's shares over SMB by calling SRVSVC {@code NetrShareEnum} at level&nbsp;1 over
 * the {@code srvsvc} named pipe, pulling every page until the enumeration is complete.
 * <p>
 * The SRVSVC level-1 reply carries {@code SHARE_INFO_1[]}, a conformant array of
 * {@code SHARE_INFO_1 { referent netname; DWORD type; referent remark; }} followed by the strings
 * themselves in its deferred part. {@link #enumerate} walks that structure through the {@link
 * DcerpcBind}, {@link DcerpcRequest} and {@link Ndr} helpers and hands back {@link SmbShareInfo}
 * rows.
 *
 * <p>
 * Only level 1 is implemented.
 */
public final class ShareEnumerator {

    /**
     * Logger for the end-of-enumeration summary and for stopping early when the server makes no
     * progress.
     */
    private static final SmbLog LOG = SmbLog.of(ShareEnumerator.class);

    /** SRVSVC interface UUID. */
    public static final String SRVSVC_UUID = "4b324fc8-1670-01d3-1278-5a47bf6ee188";
    public static final int SRVSVC_VERSION_MAJOR = 3;
    public static final int SRVSVC_VERSION_MINOR = 0;

    /** SRVSVC opnum for NetrShareEnum. */
    public static final int OPNUM_NETR_SHARE_ENUM = 15;

    /** Share-info level 1: name, type and remark. */
    public static final int LEVEL_1 = 1;

    /**
     * Ask for as much as the server is willing to send; the server reports any remainder through
     * the resume handle.
     */
    public static final long PREFERRED_MAXIMUM_LENGTH = 0xFFFFFFFFL;

    /** Windows error: the response did not fit in the caller's buffer, continue the enumeration. */
    public static final int ERROR_MORE_DATA = 234;

    /** Share type: hidden/administrative special share (the {@code $} shares). */
    public static final int STYPE_SPECIAL = 0x80000000;

    /** Share type: temporary share, created for a specific purpose. */
    public static final int STYPE_TEMPORARY = 0x40000000;

    /** Mask for the low two bits of a share type: the share's disk/printer/IPC role. */
    public static final int STYPE_MASK = 0x00000003;

    /**
     * Caps the paging loop, so a server that keeps answering ERROR_MORE_DATA with a new resume
     * handle cannot keep the caller busy forever. Running out of rounds throws instead of
     * returning a partial list.
     */
    private static final int MAX_ROUNDS = 64;

    /**
     * Static helpers only; never instantiated.
     */
    private ShareEnumerator() {
    }

    /**
     * Enumerates the shares on {@code server} over {@code pipe}, an already-open handle to the
     * {@code srvsvc} named pipe.
     *
     * @param pipe
     *            a {@code srvsvc} pipe handle
     * @param server
     *            the server's name or address — only used to build the {@code \\server} reference
     *            the call needs
     * @return one entry per share. IPC shares are listed too; the caller decides which to keep.
     * @throws IOException
     *             if the bind is refused, the call fails, or the response does not parse
     */
    public static List<SmbShareInfo> enumerate(SmbNamedPipe pipe, String server) throws IOException {
        // The bind must be acknowledged before any NetrShareEnum request goes down the pipe. A
        // refused bind surfaces from parseAck as an IOException.
        DcerpcBind bind = new DcerpcBind(SRVSVC_UUID, SRVSVC_VERSION_MAJOR, SRVSVC_VERSION_MINOR, 1);
        bind.parseAck(pipe.transact(bind.encode()));

        String uncName = uncName(server);

        List<SmbShareInfo> out = new ArrayList<>();
        long resumeHandle = 0; // nothing enumerated yet
        // Incremented per request, so every page request carries its own call id.
        int callId = 2;
        for (int round = 0; round < MAX_ROUNDS; round++) {
            DcerpcRequest request = new DcerpcRequest(OPNUM_NETR_SHARE_ENUM, callId++, encodeRequest(uncName, resumeHandle));
            byte[] stub = call(pipe, request);
            Result page = decodeResponse(stub);
            // Each page's shares are kept before its status is checked. A run that stops early for
            // lack of progress still returns everything received so far.
            out.addAll(page.shares);

            // Status 0 is the only successful end. The logged total is the TotalEntries of the
            // last page.
            if (page.status == 0) {
                LOG.debug("NetrShareEnum returned {0} share(s) of {1} total", out.size(), page.totalEntries);
                return out;
            }
            if (page.status != ERROR_MORE_DATA) {
                throw new SmbException("NetrShareEnum on " + uncName + " failed with status 0x" + Long.toHexString(page.status));
            }
            // ERROR_MORE_DATA: there is another page and the resume handle says where it starts.
            // Refuse to loop if the server does not make progress.
            if (page.shares.isEmpty() || page.resumeHandle == resumeHandle) {
                LOG.warn("NetrShareEnum on {0} reported ERROR_MORE_DATA without advancing the resume handle; stopping with {1} share(s)", uncName, out.size());
                return out;
            }
            // The handle returned by this page is sent back unchanged to ask for the next one.
            resumeHandle = page.resumeHandle;
        }
        throw new SmbProtocolException("NetrShareEnum on " + uncName + " did not finish in " + MAX_ROUNDS + " rounds");
    }

    /**
     * Writes one DCERPC request and returns the reassembled stub-data.
     * <p>
     * The {@code TRANSACT_NMPIPE} answer carries the first response fragment; further fragments
     * are fetched with pipe reads until {@link DcerpcRequest.Reassembler#isComplete}.
     */
    private static byte[] call(SmbNamedPipe pipe, DcerpcRequest request) throws IOException {
        DcerpcRequest.Reassembler reassembler = new DcerpcRequest.Reassembler();
        // The transact reply already holds the first response fragment. Reads are needed only
        // while the reassembler says the response is incomplete.
        reassembler.feed(pipe.transact(request.encode()));
        while (!reassembler.isComplete()) {
            // fetch the next response fragment
            byte[] more = pipe.read(DcerpcBind.MAX_RECV_FRAG);
            if (more == null || more.length == 0) {
                throw new SmbProtocolException("the srvsvc pipe ran dry before the last DCERPC response fragment arrived");
            }
            reassembler.feed(more);
        }
        return reassembler.stub();
    }

    // --------------------------------------------------------------------------------------
    // NetrShareEnum (level 1) request / response stub-data encoding
    // --------------------------------------------------------------------------------------

    /**
     * Encodes the NetrShareEnum level-1 request stub-data.
     *
     * <pre>
     *   [in, string, unique] wchar *ServerName;
     *   SHARE_ENUM_STRUCT *InfoStruct      // referent, then the union inline:
     *       DWORD Level                    //   switch_is(level)
     *       SHARE_INFO_1_CONTAINER *      //     referent, container with a NULL buffer
     *   DWORD PreferredMaximumLength
     *   [in,out] DWORD *ResumeHandle;
     * </pre>
     */
    public static byte[] encodeRequest(String uncServerName, long resumeHandle) {
        Ndr ndr = Ndr.writer();
        // ServerName is always sent behind a non-null referent, even when the name is empty.
        ndr.writeReferent();               // ServerName unique pointer
        ndr.writeString(uncServerName);    // conformant+varying string: max, offset, actual, data
        ndr.writeLong(LEVEL_1);            // InfoStruct.Level
        // The union discriminant must repeat the Level, or the server cannot tell which container
        // arm follows.
        ndr.writeLong(LEVEL_1);            //   union discriminant
        ndr.writeReferent();               //   SHARE_INFO_1_CONTAINER* referent (non-NULL)
        ndr.writeLong(0);                  //     EntriesRead = 0
        ndr.writeNullReferent();           //     Buffer = NULL => empty container
        // Written from a long because 0xFFFFFFFF does not fit in a signed int; on the wire it is
        // the DWORD 4294967295.
        ndr.writeLong(PREFERRED_MAXIMUM_LENGTH);
        // The resume handle is always present: 0 on the first page, then whatever the previous
        // reply returned.
        ndr.writeReferent();               // ResumeHandle [unique]
        ndr.writeLong(resumeHandle);       //   *ResumeHandle (DWORD)
        return ndr.toBytes();
    }

    /** Decoded NetrShareEnum level-1 response. */
    public static final class Result {
        public final List<SmbShareInfo> shares;
        public final long totalEntries;
        public final long resumeHandle;
        /** 0 = success, else a Win32 status ({@link #ERROR_MORE_DATA} means continue). */
        public final long status;

        Result(List<SmbShareInfo> shares, long totalEntries, long resumeHandle, long status) {
            this.shares = shares;
            this.totalEntries = totalEntries;
            this.resumeHandle = resumeHandle;
            this.status = status;
        }
    }

    /**
     * Decodes the NetrShareEnum level-1 response stub-data.
     *
     * <pre>
     *   DWORD Level, DWORD union discriminant
     *   SHARE_INFO_1_CONTAINER *           // container referent
     *     DWORD EntriesRead; SHARE_INFO_1 *Buffer;    // only if the container is non-NULL
     *     SHARE_INFO_1[EntriesRead]        // only if the buffer is non-NULL, with each
     *                                      // entry's netname and remark strings deferred
     *   DWORD TotalEntries
     *   DWORD *ResumeHandle                // value absent if the pointer was NULL
     *   DWORD Status (really the return value)
     * </pre>
     */
    public static Result decodeResponse(byte[] stubData) {
        Ndr ndr = Ndr.reader(stubData);

        // Fields are read strictly in wire order. Skipping one misaligns every later read.
        ndr.readLong();                    // SHARE_ENUM_STRUCT.Level (echo; we used level 1)
        ndr.readLong();                    //   union discriminant
        long containerRef = ndr.readReferent();

        List<SmbShareInfo> shares = new ArrayList<>();
        if (containerRef != 0) {
            int declaredEntries = (int) ndr.readLong();
            long bufferRef = ndr.readReferent();
            // A null buffer means no entries, even if EntriesRead is non-zero; shares then stays
            // empty.
            if (bufferRef != 0) {
                // Each entry's fixed part is read first, then its deferred strings.
                List<Entry> entries = ndr.readConformantArray(declaredEntries, ENTRY_READER);
                for (Entry entry : entries) {
                    // The cast keeps all 32 bits of the type, so STYPE_SPECIAL shows up as the
                    // sign bit of the int.
                    shares.add(new SmbShareInfo(entry.netname, (int) entry.type, entry.remark));
                }
            }
        }

        long totalEntries = ndr.readLong();
        long resumeReferent = ndr.readReferent();
        // A null resume pointer carries no value and is reported as 0. If that arrives with
        // ERROR_MORE_DATA on the first page, enumerate stops for lack of progress.
        long resumeHandle = (resumeReferent != 0) ? ndr.readLong() : 0;
        // The call's return value comes last, after all out-parameters.
        long status = ndr.readLong();
        return new Result(shares, totalEntries, resumeHandle, status);
    }

    /** One SHARE_INFO_1 entry, held across the fixed and deferred reads. */
    private static final class Entry {
        long netnameRef;
        long type;
        long remarkRef;
        /**
         * Defaults to "" so that a null string referent yields an empty name or remark, never
         * null.
         */
        String netname = "";
        String remark = "";
    }

    /**
     * readFixed must consume exactly the three fixed fields in wire order. readDeferred reads only
     * the strings whose referent was non-null, netname before remark.
     */
    private static final Ndr.StructReader<Entry> ENTRY_READER = new Ndr.StructReader<Entry>() {
        @Override
        public Entry readFixed(Ndr ndr) {
            Entry e = new Entry();
            e.netnameRef = ndr.readReferent();
            e.type = ndr.readLong();
            e.remarkRef = ndr.readReferent();
            return e;
        }

        @Override
        public void readDeferred(Ndr ndr, Entry e) {
            if (e.netnameRef != 0) {
                e.netname = ndr.readString();
            }
            if (e.remarkRef != 0) {
                e.remark = ndr.readString();
            }
        }
    };

    /** Renders {@code server} as the UNC form the call's {@code ServerName} parameter expects. */
    private static String uncName(String server) {
        // A null or empty server gives an empty ServerName rather than a bare "\\".
        if (server == null || server.isEmpty()) {
            return "";
        }
        String bare = server;
        // Any number of leading backslashes is stripped, then exactly two are prepended. "host",
        // "\host" and "\\host" all become \\host.
        while (bare.startsWith("\\")) {
            bare = bare.substring(1);
        }
        return "\\\\" + bare;
    }
}
