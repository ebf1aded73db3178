package net.garnolia.client.msrpc;

import net.garnolia.client.SmbException;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Buf;

/**
 * The DCE/RPC connection-oriented request PDU (C706) and the response-stub reassembler.
 *
 * <p>Once an interface is bound ({@link DcerpcBind}), a call is a REQUEST — this class builds it as
 * version 5.0 little-endian, a 16-byte common header plus an 8-byte request body plus the NDR stub —
 * and {@link Reassembler} strips the RESPONSE headers back off, joining multi-fragment responses into
 * one stub byte[].</p>
 *
 * <p><b>Byteorder.</b> The outbound REQUEST and BIND are little-endian ({@code drep=0x10} in the common
 * header). Inbound PDUs must use the same representation; {@link #decodeCommonHeader} rejects any
 * other {@code drep}.</p>
 *
 * <p>A request is a single {@code PFC_FIRST_AND_LAST} PDU. The response side may fragment:
 * {@link Reassembler} accepts any number of fragments and yields the stub once the one whose
 * {@code PFC_LAST_FRAG} is set has arrived.</p>
 */
public final class DcerpcRequest {

    // PDU types.
    public static final int PTYPE_REQUEST = 0;
    public static final int PTYPE_RESPONSE = 2;
    public static final int PTYPE_FAULT = 3;
    public static final int PTYPE_BIND = 11;
    public static final int PTYPE_BIND_ACK = 12;
    public static final int PTYPE_BIND_NAK = 13;

    // pfc_flags bits.
    public static final int PFC_FIRST_FRAG = 0x01;
    public static final int PFC_LAST_FRAG = 0x02;
    /**
     * Equals 3, the only flags value this class and DcerpcBind write: every REQUEST and BIND goes
     * out as a single fragment.
     */
    public static final int PFC_FIRST_AND_LAST = PFC_FIRST_FRAG | PFC_LAST_FRAG;

    /** The shared 16-byte little-endian common-header prefix. */
    public static final int HEADER_SIZE = 16;
    /** Where a REQUEST's payload starts: the 16-byte common header plus the 8-byte request body. */
    public static final int STUB_OFFSET = 24;

    // Common-header constants (little-endian, connection-oriented version 5).
    static final int RPC_VERSION = 5;
    static final int RPC_VERSION_MINOR = 0;
    /**
     * In drep[0], high nibble 1 selects little-endian integers and low nibble 0 selects ASCII
     * characters. decodeCommonHeader requires this same byte back.
     */
    static final int DREP_LITTLE_ENDIAN_ASCII = 0x10;

    private final int opnum;
    private final int callId;
    private final byte[] stub;

    public DcerpcRequest(int opnum, int callId, byte[] stub) {
        this.opnum = opnum;
        this.callId = callId;
        this.stub = stub;
    }

    public int opnum() {
        return opnum;
    }

    public int callId() {
        return callId;
    }

    /**
     * Encode the REQUEST PDU: 16-byte common header ({@code ptype=PTYPE_REQUEST}, {@code pfc_flags=3},
     * {@code fragLength} patched last), the 8-byte request body ({@code alloc_hint} = stub length,
     * {@code contextId=0}, {@code opnum=opnum}), and the caller's stub, written verbatim.
     */
    public byte[] encode() {
        // The capacity is exact: 24 bytes of header and request body plus the stub, so a 40-byte
        // stub gives a 64-byte PDU.
        Buf b = new Buf(STUB_OFFSET + stub.length);
        writeCommonHeader(b, PTYPE_REQUEST, PFC_FIRST_AND_LAST, callId);
        // 8-byte request body. alloc_hint = the stub length (a single fragment); contextId = 0 (the sole
        // bound context).
        b.writeUInt(stub.length);
        // p_cont_id 0 must match the context id DcerpcBind proposes.
        b.writeShort(0);
        b.writeShort(opnum);
        b.writeBytes(stub);
        // This must run last, because frag_length is taken from the buffer size at this point.
        patchFragLength(b);
        return b.toBytes();
    }

    /**
     * Reassemble a complete response — one fragment or many with {@code PFC_FIRST_FRAG}/{@code
     * PFC_LAST_FRAG} bits — into the concatenated stub, or throw on a short/truncated, faulted, or
     * mis-typed PDU. The convenience form of {@link Reassembler} for a response already in memory; an
     * incomplete result ({@link Reassembler#isComplete()} false) is itself an error here.
     *
     * @return the response stub
     */
    public static byte[] parseResponseStub(byte[] pdu) throws SmbException {
        Reassembler r = new Reassembler();
        r.feed(pdu);
        // Without this check, a response cut before its PFC_LAST_FRAG fragment would return a
        // partial stub.
        if (!r.isComplete()) {
            throw new SmbProtocolException("DCERPC response is incomplete: the last-fragment flag was"
                    + " never seen in " + pdu.length + " bytes");
        }
        return r.stub();
    }

    // ---------------------------------------------------------------- headers

    /**
     * Write the shared 16 bytes of a connection-oriented PDU. {@code fragLength} and {@code authLength}
     * are left 0 (unused without auth); {@code fragLength} is patched by {@link #patchFragLength}.
     * Package-private so {@link net.garnolia.client.msrpc.DcerpcBind} reuses the one {@code drep 0x10}
     * definition.
     */
    static void writeCommonHeader(Buf b, int ptype, int pfcFlags, int callId) {
        // Field order is fixed by the wire format: rpc_vers, rpc_vers_minor, ptype, pfc_flags,
        // drep[4], frag_length, auth_length, call_id, 16 bytes in all.
        b.writeByte(RPC_VERSION);
        b.writeByte(RPC_VERSION_MINOR);
        b.writeByte(ptype);
        b.writeByte(pfcFlags);
        b.writeByte(DREP_LITTLE_ENDIAN_ASCII);
        b.writeByte(0); // drep[1]
        b.writeByte(0); // drep[2]: reserved
        b.writeByte(0); // drep[3]: reserved
        b.writeShort(0); // frag_length  (patched once the PDU is fully built)
        b.writeShort(0); // auth_length  (0 = no authentication)
        b.writeInt(callId);
    }

    /** Patch the {@code frag_length} field (PDU bytes 8..9) to the now-final PDU length, little-endian. */
    static void patchFragLength(Buf b) {
        // frag_length sits at bytes 8..9, after four 1-byte fields and the 4-byte drep. Its value
        // is the whole PDU size, header included.
        b.writeShortAt(8, b.size());
    }

    /** The fields shared by every PDU type, decoded off the wire. */
    static final class Common {
        int ptype;
        int pfcFlags;
        int fragLength;
        int authLength;
        int callId;

        boolean isLast() {
            return (pfcFlags & PFC_LAST_FRAG) != 0;
        }
    }

    /**
     * Validate and decode the 16-byte common header of the PDU at {@code [off, off+len)}. Requires
     * version 5, the little-endian ASCII data representation, and at least {@link #HEADER_SIZE} bytes.
     */
    static Common decodeCommonHeader(byte[] pdu, int off, int len) throws SmbException {
        // Checked first so every read below stays inside the 16 header bytes.
        if (len < HEADER_SIZE) {
            throw new SmbProtocolException("DCERPC PDU truncated: " + len + " bytes, need at least "
                    + HEADER_SIZE);
        }
        Buf b = new Buf(pdu, off, len);
        Common c = new Common();
        int vers = b.readUByte();
        int versMinor = b.readUByte();
        if (vers != RPC_VERSION) {
            throw new SmbProtocolException("DCERPC version " + vers + "." + versMinor
                    + " is not the connection-oriented version 5.0");
        }
        c.ptype = b.readUByte();
        c.pfcFlags = b.readUByte();
        int drep0 = b.readUByte();
        b.skip(3); // drep[1..3]
        // The whole 4-byte drep is consumed before this check, which keeps the cursor at byte 8
        // for frag_length.
        if (drep0 != DREP_LITTLE_ENDIAN_ASCII) {
            throw new SmbProtocolException("DCERPC peer replied with data representation 0x"
                    + Integer.toHexString(drep0) + ", expected 0x10 (little-endian, ASCII)");
        }
        c.fragLength = b.readUShort();
        c.authLength = b.readUShort();
        c.callId = b.readInt();
        // A frag_length below 16 would let Reassembler.drain advance by less than a header, or by
        // zero and loop forever. Rejecting it here guarantees each consumed PDU moves the cursor
        // by at least 16 bytes.
        if (c.fragLength < HEADER_SIZE) {
            throw new SmbProtocolException("DCERPC frag_length " + c.fragLength
                    + " is shorter than the header");
        }
        return c;
    }

    /**
     * Decode a FAULT PDU's 32-bit status at offset {@link #STUB_OFFSET} into an exception. A PDU too
     * short to hold the status yields a truncation exception instead.
     */
    static SmbException faultException(byte[] pdu, int off, int len) {
        // The status is the uint32 at bytes 24..27, after the common header and 8 bytes of fault
        // body, so at least 28 bytes are needed.
        if (len < STUB_OFFSET + 4) {
            return new SmbProtocolException("DCERPC fault PDU truncated to " + len + " bytes");
        }
        Buf b = new Buf(pdu, off, len);
        b.position(STUB_OFFSET);
        long status = b.readUInt();
        return new SmbProtocolException("DCERPC fault 0x" + hex8(status) + " ("
                + faultName(status) + ")");
    }

    private static String hex8(long v) {
        // Mask to 32 bits and left-pad with zeros, so 0x6f7 renders as 000006f7.
        String s = Long.toHexString(v & 0xffffffffL);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < 8; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /** Human-readable name for a DCE/RPC fault status. */
    static String faultName(long status) {
        // Statuses arrive from readUInt as 0..2^32-1. The int cast keeps the low 32 bits, which is
        // what the int case labels compare against.
        switch ((int) status) {
            case 0x00000005: return "nca_s_fault_access_denied";
            case 0x000006d3: return "RPC_S_UNKNOWN_AUTHN_SERVICE";
            case 0x000006f7: return "nca_s_fault_ndr (RPC_X_BAD_STUB_DATA)";
            case 0x1c000001: return "nca_s_fault_int_div_by_zero";
            case 0x1c000002: return "nca_s_fault_addr_error";
            case 0x1c000003: return "nca_s_fault_fp_div_zero";
            case 0x1c000004: return "nca_s_fault_fp_underflow";
            case 0x1c000005: return "nca_s_fault_fp_overflow";
            case 0x1c000006: return "nca_s_fault_invalid_tag";
            case 0x1c000007: return "nca_s_fault_invalid_bound";
            case 0x1c000008: return "nca_rpc_version_mismatch";
            case 0x1c000009: return "nca_unspec_reject";
            case 0x1c00000a: return "nca_s_bad_actid";
            case 0x1c00000b: return "nca_who_are_you_failed";
            case 0x1c00000c: return "nca_manager_not_entered";
            case 0x1c00000d: return "nca_s_fault_cancel";
            case 0x1c00000e: return "nca_s_fault_ill_inst";
            case 0x1c00000f: return "nca_s_fault_fp_error";
            case 0x1c000010: return "nca_s_fault_int_overflow";
            case 0x1c000012: return "nca_s_fault_unspec";
            case 0x1c000013: return "nca_s_fault_remote_comm_failure";
            case 0x1c000014: return "nca_s_fault_pipe_empty";
            case 0x1c000015: return "nca_s_fault_pipe_closed";
            case 0x1c000016: return "nca_s_fault_pipe_order";
            case 0x1c000017: return "nca_s_fault_pipe_discipline";
            case 0x1c000018: return "nca_s_fault_pipe_comm_error";
            case 0x1c000019: return "nca_s_fault_pipe_memory";
            case 0x1c00001a: return "nca_s_fault_context_mismatch";
            case 0x1c00001b: return "nca_s_fault_remote_no_memory";
            case 0x1c00001c: return "nca_invalid_pres_context_id";
            case 0x1c00001d: return "nca_unsupported_authn_level";
            case 0x1c00001f: return "nca_invalid_checksum";
            case 0x1c000020: return "nca_invalid_crc";
            case 0x1c010002: return "nca_op_rng_error";
            case 0x1c010003: return "nca_unk_if";
            case 0x1c010006: return "nca_wrong_boot_time";
            case 0x1c010009: return "nca_s_you_crashed";
            case 0x1c01000b: return "nca_proto_error";
            case 0x1c010013: return "nca_out_args_too_big";
            case 0x1c010014: return "nca_server_too_busy";
            case 0x1c010017: return "nca_unsupported_type";
            default: return "unknown fault";
        }
    }

    /**
     * Stateful reassembler for a connection-oriented response. Feed it the response bytes in order; it
     * joins the stubs of consecutive fragments and flips {@link #isComplete()} when the one flagged
     * {@code PFC_LAST_FRAG} lands.
     */
    public static final class Reassembler {

        /** Raw bytes not yet consumed as whole PDUs. */
        private final Buf pending = new Buf(4096);
        /**
         * Concatenated stub bytes of every accepted fragment, in arrival order.
         */
        private final Buf stub = new Buf(4096);
        private boolean complete;
        /**
         * Holds the call_id of the first RESPONSE fragment, which later fragments must repeat.
         * callIdKnown, not the -1, marks whether one has been latched, because -1 is a valid
         * 32-bit call_id.
         */
        private int callId = -1;
        private boolean callIdKnown;

        /** Feed one or more raw response PDUs (the whole ReadResponse payload). */
        public void feed(byte[] data) throws SmbException {
            feed(data, 0, data.length);
        }

        /** Feed the response bytes at {@code [off, off+len)}. */
        public void feed(byte[] data, int off, int len) throws SmbException {
            // Move to the end so the new bytes append after any partial PDU left by the previous
            // drain.
            pending.position(pending.size());
            pending.writeBytes(data, off, len);
            drain();
        }

        /**
         * Eat every whole PDU out of {@code pending}, leaving only a trailing partial one. The read
         * cursor {@code consumed} walks a single snapshot of the buffer.
         */
        private void drain() throws SmbException {
            // Take a snapshot, because pending is cleared below and refilled with only the
            // unconsumed tail.
            byte[] all = pending.toBytes();
            int consumed = 0;
            while (all.length - consumed >= HEADER_SIZE) {
                Common c = decodeCommonHeader(all, consumed, all.length - consumed);
                // A header can arrive before the rest of its fragment. Stopping here keeps that
                // fragment, header included, in pending.
                if (all.length - consumed < c.fragLength) {
                    break; // trailing partial PDU — keep it for the next feed
                }
                accept(all, consumed, c);
                consumed += c.fragLength;
                if (complete) {
                    break; // anything after the last fragment is not ours to swallow
                }
            }
            // The unconsumed tail is either a partial PDU or bytes after the last fragment, and it
            // is moved to the start of pending.
            pending.clear();
            if (consumed < all.length) {
                pending.writeBytes(all, consumed, all.length - consumed);
            }
        }

        /** Validate one decoded PDU's type/call-id and append its stub. */
        private void accept(byte[] all, int off, Common c) throws SmbException {
            // A FAULT ends the call with its status, even in the middle of reassembly.
            if (c.ptype == PTYPE_FAULT) {
                throw faultException(all, off, c.fragLength);
            }
            if (c.ptype != PTYPE_RESPONSE) {
                throw new SmbProtocolException(
                        "expected a DCERPC response PDU but got type " + c.ptype);
            }
            if (!callIdKnown) {
                callId = c.callId;
                callIdKnown = true;
            } else if (c.callId != callId) {
                throw new SmbProtocolException("DCERPC response fragment carries call_id " + c.callId
                        + ", expected " + callId);
            }
            // Stub bytes per fragment are frag_length minus the 24-byte header and response body
            // minus auth_length, so a 100-byte fragment with no auth carries 76.
            int stubLen = c.fragLength - STUB_OFFSET - c.authLength;
            // A negative value means the header claims more overhead than frag_length. It is
            // rejected before any copy.
            if (stubLen < 0) {
                throw new SmbProtocolException(
                        "DCERPC response fragment has a negative stub length");
            }
            // Append after the stubs of earlier fragments.
            stub.position(stub.size());
            stub.writeBytes(all, off + STUB_OFFSET, stubLen);
            if (c.isLast()) {
                complete = true;
            }
        }

        public boolean isComplete() {
            return complete;
        }

        public byte[] stub() {
            return stub.toBytes();
        }

        public int callId() {
            return callId;
        }
    }
}
