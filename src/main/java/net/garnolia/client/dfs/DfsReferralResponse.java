package net.garnolia.client.dfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * The {@code DFS_REFERRAL_RESPONSE} that a {@code FSCTL_DFS_GET_REFERRALS} request returns. It is
 * the top-level frame wrapping a list of {@link DfsReferral} entries:
 * <pre>
 *   8 bytes   DFS_REFERRAL_RESPONSE_HEADER   (PathConsumed, NumberOfReferrals, ReferralHeaderFlags)
 *   constant  DFS_REFERRAL_V* entries         (NumberOfReferrals of them)
 *   variable  NetworkAddress strings          (referenced from the entries by offset)
 * </pre>
 *
 * <p><b>PathConsumed</b> is the length in bytes of the prefix of the request path that matched a
 * namespace root or DFS link. The client substitutes that prefix with the link's target and
 * resolves the remainder on the resulting server (see {@link DfsResolver#splitConsumed}).
 */
public final class DfsReferralResponse {

  /** {@code DFS_REFERRAL_SERVERS}: the response lists servers hosting the namespace root. */
  public static final int FLAG_REFERRAL_SERVERS = 0x00000001;
  /** {@code DFS_STORAGE_SERVERS}: the response lists storage servers. */
  public static final int FLAG_STORAGE_SERVERS = 0x00000002;
  /** {@code DFS_TARGET_FAILBACK}. */
  public static final int FLAG_TARGET_FAILBACK = 0x00000004;

  /** Size of the response header preceding the referral entries. */
  public static final int HEADER_SIZE = 8;

  /** The maximum referral-request level we advertise. */
  public static final int DEFAULT_MAX_REFERRAL_LEVEL = 4;

  /**
   * Hard cap on parsed entries, applied whatever NumberOfReferrals declares.
   */
  private static final int MAX_ENTRIES = 4096;

  private final int pathConsumed;
  private final int declaredReferralCount;
  private final int headerFlags;
  private final List<DfsReferral> referrals;

  private DfsReferralResponse(int pathConsumed, int declaredReferralCount, int headerFlags,
                              List<DfsReferral> referrals) {
    this.pathConsumed = pathConsumed;
    this.declaredReferralCount = declaredReferralCount;
    this.headerFlags = headerFlags;
    this.referrals = Collections.unmodifiableList(referrals);
  }

  /**
   * Encode the FSCTL 0x00060194 input buffer:
   * {@code MaxReferralLevel} (USHORT) followed by the null-terminated UTF-16 path to resolve.
   *
   * @param requestFileName the DFS path with {@code \}-separators, typically
   *     {@link DfsResolver#requestFileName(String)} of the requested UNC
   */
  public static byte[] encodeRequest(String requestFileName) {
    return encodeRequest(DEFAULT_MAX_REFERRAL_LEVEL, requestFileName);
  }

  /** @see #encodeRequest(String) */
  public static byte[] encodeRequest(int maxReferralLevel, String requestFileName) {
    if (requestFileName == null) {
      throw new IllegalArgumentException("null request path");
    }
    // Two bytes for MaxReferralLevel, two per UTF-16 unit and two for the terminator. A
    // 4-character path needs 2 + 5 * 2 = 12 bytes.
    Buf out = new Buf(2 + (requestFileName.length() + 1) * 2);
    out.writeShort(maxReferralLevel);
    out.writeUnicodeZ(requestFileName);
    return out.toBytes();
  }

  /**
   * Decode a raw referral response.
   *
   * @throws Smb2DecodeException if the response is structurally malformed
   */
  public static DfsReferralResponse decode(byte[] output) {
    if (output == null) {
      throw new IllegalArgumentException("null referral response");
    }
    return decode(new Buf(output));
  }

  /** @see #decode(byte[]) */
  public static DfsReferralResponse decode(Buf buf) {
    if (buf.limit() < HEADER_SIZE) {
      throw new Smb2DecodeException("DFS referral response is " + buf.limit()
          + " bytes, minimum " + HEADER_SIZE);
    }

    buf.position(0);
    int pathConsumed = buf.readUShort();
    int count = buf.readUShort();
    int flags = buf.readInt();

    // Initial capacity is capped, so the declared count alone cannot drive allocation.
    List<DfsReferral> entries = new ArrayList<DfsReferral>(Math.min(count, 16));
    int entryStart = HEADER_SIZE;
    // Ends at the declared count, at MAX_ENTRIES, or when fewer than 8 bytes remain for another
    // entry header, whichever comes first. The list may therefore hold fewer entries than
    // declared.
    for (int i = 0; i < Math.min(count, MAX_ENTRIES) && entryStart + DfsReferral.COMMON_HEADER_SIZE <= buf.limit(); i++) {
      DfsReferral ref = DfsReferral.parse(buf, entryStart);
      entries.add(ref);
      // parse rejects sizes below 8, so entryStart strictly increases every round.
      entryStart += ref.size();
    }
    // The server's count is kept as declared even when fewer entries were parsed.
    return new DfsReferralResponse(pathConsumed, count, flags, entries);
  }

  /** Bytes of the request path consumed by the matched namespace prefix. */
  public int pathConsumed() {
    return pathConsumed;
  }

  /** {@link #pathConsumed()} expressed in UTF-16 characters. */
  public int pathConsumedChars() {
    // PathConsumed counts UTF-16 bytes, so 38 bytes is 19 characters. An odd byte count rounds
    // down.
    return pathConsumed / 2;
  }

  /** The {@code NumberOfReferrals} the server declared. */
  public int declaredReferralCount() {
    return declaredReferralCount;
  }

  /** Raw {@code ReferralHeaderFlags}. */
  public int headerFlags() {
    return headerFlags;
  }

  /** True if the entries list servers that host the namespace root. */
  public boolean hasReferralServers() {
    return (headerFlags & FLAG_REFERRAL_SERVERS) != 0;
  }

  /** True if the entries list storage servers. */
  public boolean hasStorageServers() {
    return (headerFlags & FLAG_STORAGE_SERVERS) != 0;
  }

  /** True if the target failback flag is set. */
  public boolean hasTargetFailback() {
    return (headerFlags & FLAG_TARGET_FAILBACK) != 0;
  }

  /** The referral entries, in response order. */
  public List<DfsReferral> referrals() {
    return referrals;
  }

  /** True when the list is non-empty and every entry is a name-list referral. */
  public boolean isDomainReferral() {
    // An empty list is never a domain referral.
    if (referrals.isEmpty()) {
      return false;
    }
    for (DfsReferral r : referrals) {
      if (!r.isNameListReferral()) {
        return false;
      }
    }
    return true;
  }

  /** The first entry that names a file server to dial, in list order, or {@code null}. */
  public DfsReferral firstStorageTarget() {
    for (DfsReferral r : referrals) {
      if (r.isStorageTarget()) {
        return r;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "DfsReferralResponse[pathConsumed=" + pathConsumed
        + "B declared=" + declaredReferralCount
        + " flags=0x" + String.format("%08X", headerFlags)
        + " entries=" + referrals + "]";
  }
}
