package net.garnolia.client.msrpc;

import net.garnolia.client.SmbException;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Buf;

/**
 * DCE/RPC {@code BIND} and {@code BIND_ACK} PDUs (C706).
 * <p>Before any request can run, the client must bind an <em>interface</em> (UUID + major/minor
 * version) to a <em>presentation context</em> and negotiate a <em>transfer syntax</em>. Every interface
 * this client speaks binds with exactly one context proposing the single {@link #NDR_SYNTAX_UUID 8a885d04}
 * NDR transfer syntax; {@link #parseAck} confirms the acceptance and returns the negotiated
 * {@code max_xmit_frag}.
 *
 * <p><b>Byteorder.</b> A BIND is written <strong>little-endian</strong> ({@code drep=0x10}, set by
 * {@link DcerpcRequest#writeCommonHeader}); its body is not itself NDR, so the {@link Buf}
 * {@code writeShort}/{@code writeInt} calls below are already in wire order.
 */
public final class DcerpcBind {

    /** The single NDR transfer syntax every bind proposes. */
    public static final String NDR_SYNTAX_UUID = "8a885d04-1ceb-11c9-9fe8-08002b104860";

    /** The NDR transfer-syntax version proposed alongside it. */
    public static final int NDR_SYNTAX_VERSION = 2;

    /** Maximum transmit/receive fragment size. */
    public static final int MAX_XMIT_FRAG = 4280;
    /**
     * Both sizes go into the BIND body, and parseAck clamps the peer's max_xmit_frag to
     * MAX_XMIT_FRAG, so raising it also raises the largest fragment size handed back to callers.
     */
    public static final int MAX_RECV_FRAG = 4280;

    /** Total size of the encoded BIND PDU. */
    public static final int BIND_PDU_SIZE = 72;

    /** {@code p_cont_def_result_t.result}: the server accepted the presentation context. */
    public static final int RESULT_ACCEPTANCE = 0x0000;

    private final String interfaceUuid;
    private final int versionMajor;
    private final int versionMinor;
    private final int callId;

    public DcerpcBind(String interfaceUuid, int versionMajor, int versionMinor, int callId) {
        this.interfaceUuid = interfaceUuid;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.callId = callId;
    }

    public int callId() {
        return callId;
    }

    /**
     * Encode the BIND PDU: 16-byte common header ({@code ptype=PTYPE_BIND}, {@code pfc_flags=3},
     * {@code fragLength=0x48}), the 8-byte BIND body ({@code max_xmit_frag}, {@code max_recv_frag},
     * {@code assoc_group_id=0}), the context list header, and a single context carrying the interface
     * UUID + version and the NDR transfer syntax — 72 bytes total.
     */
    public byte[] encode() {
        // The capacity is exact: 16 header + 8 body + 4 context-list header + 4 for context id,
        // count and pad + 20 abstract syntax + 20 transfer syntax = 72. Keep BIND_PDU_SIZE in step
        // with the fields written below.
        Buf b = new Buf(BIND_PDU_SIZE);
        // frag_length is written as 0 here and is valid only after patchFragLength at the end, so
        // nothing may be appended after that patch.
        DcerpcRequest.writeCommonHeader(b, DcerpcRequest.PTYPE_BIND, DcerpcRequest.PFC_FIRST_AND_LAST, callId);

        // 8-byte BIND body.
        b.writeShort(MAX_XMIT_FRAG);
        b.writeShort(MAX_RECV_FRAG);
        b.writeInt(0); // assoc_group_id (0 = new association group)

        // 1-byte p_num_ctx_items + alignment, then the one presentation context.
        b.writeByte(1);
        b.writeByte(0); // alignment pad
        b.writeShort(0); // padding / alignment
        // p_cont_elem_t: context id, 1 transfer syntax, alignment pad, then the abstract syntax
        // (16-byte iface UUID + 4-byte version) and ONE transfer syntax (16-byte UUID + 4-byte version).
        b.writeShort(0); // context id 0
        b.writeByte(1); // number of transfer syntaxes
        b.writeByte(0); // alignment pad
        b.writeBytes(Ndr.uuidToBytes(interfaceUuid));
        // Version word: major in the low 16 bits, minor in the high 16 bits, so v3.1 encodes as
        // 0x00010003 and v1.0 as 0x00000001.
        b.writeInt(versionMinor << 16 | (versionMajor & 0xffff));
        b.writeBytes(Ndr.uuidToBytes(NDR_SYNTAX_UUID));
        b.writeInt(NDR_SYNTAX_VERSION);

        DcerpcRequest.patchFragLength(b);
        return b.toBytes();
    }

    /**
     * Parse the BIND_ACK (or BIND_NAK) and return the negotiated {@code max_xmit_frag}, clamped to
     * {@link #MAX_XMIT_FRAG}. Throws if the context was rejected, the PDU is a BIND_NAK or FAULT, or it
     * is truncated/malformed.
     *
     * @return the negotiated max transmit fragment
     */
    public int parseAck(byte[] pdu) throws SmbException {
        return parseAck(pdu, 0, pdu.length);
    }

    /**
     * Parse a BIND_ACK embedded at {@code [off, off+len)} of {@code pdu}, which may carry trailing bytes
     * past the PDU's own {@code fragLength}.
     */
    public int parseAck(byte[] pdu, int off, int len) throws SmbException {
        // This rejects fewer than 16 bytes, a version other than 5, a non-little-endian drep and a
        // frag_length below the header size before ptype is trusted.
        DcerpcRequest.Common c = DcerpcRequest.decodeCommonHeader(pdu, off, len);

        if (c.ptype == DcerpcRequest.PTYPE_FAULT) {
            // FAULT is tested before the type check so a server fault surfaces with its status.
            // The length is capped at frag_length so trailing bytes are never read as the status.
            throw DcerpcRequest.faultException(pdu, off, Math.min(len, c.fragLength));
        }
        if (c.ptype == DcerpcRequest.PTYPE_BIND_NAK) {
            throw new SmbProtocolException("DCERPC bind rejected: " + nakReason(pdu, off, len));
        }
        if (c.ptype != DcerpcRequest.PTYPE_BIND_ACK) {
            throw new SmbProtocolException(
                    "expected a DCERPC bind_ack but got PDU type " + c.ptype);
        }
        // A bind_ack carrying another call_id belongs to a different exchange. It is rejected
        // before any body field is read.
        if (c.callId != callId) {
            throw new SmbProtocolException(
                    "DCERPC bind_ack carries call_id " + c.callId + ", expected " + callId);
        }
        // This is checked only after the type tests, so truncated FAULT and BIND_NAK PDUs still
        // produce their own messages.
        if (len < c.fragLength) {
            throw new SmbProtocolException(
                    "DCERPC bind_ack truncated: " + len + " of " + c.fragLength + " bytes");
        }
        // The view stops at frag_length, so bytes trailing this PDU cannot be read as part of the
        // result list.
        Buf b = new Buf(pdu, off, c.fragLength);
        b.position(DcerpcRequest.HEADER_SIZE);

        int maxXmit = b.readUShort();
        b.readUShort(); // max_recv_frag
        b.readInt(); // assoc_group_id

        // sec_addr: ushort length, then the ASCII string; the result list starts at the next 4-aligned
        // offset.
        int secAddrLen = b.readUShort();
        // Bound the skip by the bytes left within frag_length instead of trusting the peer's
        // length.
        if (secAddrLen > b.remaining()) {
            throw new SmbProtocolException(
                    "DCERPC bind_ack sec_addr length " + secAddrLen + " runs past the end of the PDU");
        }
        b.skip(secAddrLen);
        // Padding counts from the PDU start, as position(HEADER_SIZE) above implies. A 13-byte
        // sec_addr ends at 16 + 8 + 2 + 13 = 39, so pad = (4 - 39 % 4) % 4 = 1 and the result list
        // starts at 40.
        int pad = (4 - b.position() % 4) % 4;
        // Room is needed for the pad, n_results plus 3 reserved bytes, and the first result and
        // reason (2 + 2).
        if (b.remaining() < pad + 4 + 2 + 2) {
            throw new SmbProtocolException("DCERPC bind_ack has no room for a result list");
        }
        b.skip(pad);

        int nResults = b.readUByte();
        b.skip(3); // reserved
        // Only the first result is examined, since encode proposes exactly one context.
        if (nResults < 1) {
            throw new SmbProtocolException("DCERPC bind_ack contains no presentation context results");
        }
        int result = b.readUShort();
        int reason = b.readUShort();
        if (result != RESULT_ACCEPTANCE) {
            throw new SmbProtocolException("DCERPC bind of interface " + interfaceUuid + " v"
                    + versionMajor + "." + versionMinor + " was refused: " + resultName(result) + " / "
                    + reasonName(reason));
        }
        // transfer_syntax (16) + version (4) follow; not needed, only one was proposed.

        // Never exceed the fragment size this client proposed.
        return Math.min(maxXmit, MAX_XMIT_FRAG);
    }

    /**
     * Returns text instead of throwing, so even a short BIND_NAK still yields the bind-rejected
     * exception in parseAck.
     */
    private static String nakReason(byte[] pdu, int off, int len) {
        // The reject reason is the ushort right after the 16-byte header, so 18 bytes are needed.
        if (len < DcerpcRequest.HEADER_SIZE + 2) {
            return "reason unavailable (truncated bind_nak)";
        }
        Buf b = new Buf(pdu, off, len);
        b.position(DcerpcRequest.HEADER_SIZE);
        int reason = b.readUShort();
        switch (reason) {
            case 0: return "reason not specified";
            case 1: return "temporary congestion";
            case 2: return "local limit exceeded";
            case 3: return "called paddr unknown";
            case 4: return "protocol version not supported";
            case 5: return "default context not supported";
            case 6: return "user data not readable";
            case 7: return "no PSAP available";
            case 8: return "authentication type not recognized";
            case 9: return "invalid checksum";
            default: return "reject reason " + reason;
        }
    }

    /**
     * Names for p_cont_def_result_t.result. Unknown values fall back to the number.
     */
    private static String resultName(int result) {
        switch (result) {
            case 0: return "acceptance";
            case 1: return "user rejection";
            case 2: return "provider rejection";
            case 3: return "negotiate ack";
            default: return "result " + result;
        }
    }

    private static String reasonName(int reason) {
        switch (reason) {
            case 0: return "reason not specified";
            case 1: return "abstract syntax not supported";
            case 2: return "proposed transfer syntaxes not supported";
            case 3: return "local limit exceeded";
            default: return "reason " + reason;
        }
    }
}
