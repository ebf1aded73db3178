package net.garnolia.client.dfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * One referral entry from a DFS referral response, as carried inside a
 * {@code DFS_REFERRAL_RESPONSE}.
 * <p>
 * Several wire shapes share this class:
 * <ul>
 *   <li><b>version 1</b> (8-byte header followed by the network address, no ttl);</li>
 *   <li><b>version 2</b> (22 bytes) - classic DFS Root/Link referral;</li>
 *   <li><b>version 3/4 link referral</b> - ttl, string offsets and an optional service site
 *       GUID;</li>
 *   <li><b>version 3/4 name-list referral</b> ({@link #FLAG_NAME_LIST_REFERRAL}) - used to describe
 *       the root targets of a domain-based DFS namespace.</li>
 * </ul>
 * Strings are stored as offsets relative to the start of the entry ({@code VersionNumber}).
 */
public final class DfsReferral {

  /** The target is a DFS Link. */
  public static final int SERVER_TYPE_LINK = 0;
  /** The target is a DFS Root. */
  public static final int SERVER_TYPE_ROOT = 1;

  /** Name-list referral flag: {@code SpecialName}/{@code ExpandedNames} form. */
  public static final int FLAG_NAME_LIST_REFERRAL = 0x0002;
  /** Target-set boundary: this entry starts a new set of targets. */
  public static final int FLAG_TARGET_SET_BOUNDARY = 0x0004;

  /** Size of the fields common to all referral versions: VersionNumber, Size, ServerType, ReferralEntryFlags. */
  static final int COMMON_HEADER_SIZE = 8;

  /** Size of a version-2 referral entry. */
  private static final int V2_FIXED_SIZE = 22;
  /** Size of a version-3/4 referral entry with a 16-byte service site GUID. */
  private static final int V34_LINK_FIXED_SIZE = 34;
  /** Size of a version-3/4 name-list referral entry. */
  private static final int V34_NAME_LIST_FIXED_SIZE = 18;

  private static final int GUID_SIZE = 16;

  private final int version;
  private final int size;
  private final int serverType;
  private final int entryFlags;
  private final int proximity;
  private final int timeToLive;
  private final String dfsPath;
  private final String dfsAlternatePath;
  private final String networkAddress;
  private final byte[] serviceSiteGuid;
  private final String specialName;
  private final List<String> expandedNames;

  DfsReferral(int version, int size, int serverType, int entryFlags, int proximity, int timeToLive,
              String dfsPath, String dfsAlternatePath, String networkAddress,
              byte[] serviceSiteGuid, String specialName, List<String> expandedNames) {
    this.version = version;
    this.size = size;
    this.serverType = serverType;
    this.entryFlags = entryFlags;
    this.proximity = proximity;
    this.timeToLive = timeToLive;
    this.dfsPath = dfsPath;
    this.dfsAlternatePath = dfsAlternatePath;
    this.networkAddress = networkAddress;
    this.serviceSiteGuid = serviceSiteGuid;
    this.specialName = specialName;
    // Null and empty both become the shared empty list, so expandedNames() never returns null. Any
    // other list is copied, so later changes to the caller's list do not show through.
    this.expandedNames = expandedNames == null || expandedNames.isEmpty()
        ? Collections.<String>emptyList()
        : Collections.unmodifiableList(new ArrayList<String>(expandedNames));
  }

  /**
   * Parse one referral entry starting at {@code entryStart}. The {@code size} field of the entry
   * tells the caller where the next entry begins.
   *
   * @throws Smb2DecodeException if the entry is truncated or structurally invalid.
   */
  static DfsReferral parse(Buf buf, int entryStart) {
    // Positions absolutely at the entry, so parsing does not depend on where an earlier entry's
    // reads left the buffer.
    buf.position(entryStart);
    int version = buf.readUShort();
    int size = buf.readUShort();

    if (version < 1) {
      throw new Smb2DecodeException("DFS referral entry version " + version + " at " + entryStart);
    }
    // Rejecting sizes below the common header means the caller always advances at least 8 bytes
    // per entry, so a zero size cannot make the entry loop repeat the same offset.
    if (size < COMMON_HEADER_SIZE) {
      throw new Smb2DecodeException("DFS referral entry size " + size + " at " + entryStart);
    }
    // The whole declared entry must fit inside the response before any field past the common
    // header is read.
    if (entryStart + size > buf.limit()) {
      throw new Smb2DecodeException("DFS referral entry at " + entryStart + " claims " + size
          + " bytes but only " + (buf.limit() - entryStart) + " remain");
    }

    int serverType = buf.readUShort();
    int entryFlags = buf.readUShort();

    int proximity = 0;
    int ttl = 0;
    String dfsPath = null;
    String dfsAlt = null;
    String netAddr = null;
    byte[] guid = null;
    String specialName = null;
    List<String> expanded = null;

    if (version == 1) {
      // Version 1: a single NetworkAddress string follows immediately (no offset, no ttl).
      netAddr = buf.readUnicodeZ();
    } else if (version == 2) {
      // A version-2 entry needs all 22 fixed bytes: the 8-byte header, Proximity and TimeToLive (4
      // bytes each) and three 2-byte string offsets.
      requireSize(size, V2_FIXED_SIZE, entryStart, "version 2");
      proximity = buf.readInt();
      ttl = buf.readInt();
      int dfsOff = buf.readUShort();
      int altOff = buf.readUShort();
      int netOff = buf.readUShort();
      // String offsets count from entryStart, not from the response start. A zero offset leaves
      // the field null.
      dfsPath = stringAt(buf, entryStart, dfsOff);
      dfsAlt = stringAt(buf, entryStart, altOff);
      netAddr = stringAt(buf, entryStart, netOff);
    } else {
      // Version 3 and later share one layout.
      ttl = buf.readInt();
      // Both version-3/4 shapes begin with TimeToLive, which is why it is read before this flag
      // picks the rest of the layout.
      if ((entryFlags & FLAG_NAME_LIST_REFERRAL) != 0) {
        // 18 bytes: the 8-byte header, TimeToLive, then the SpecialName offset, the expanded-name
        // count and the ExpandedNames offset.
        requireSize(size, V34_NAME_LIST_FIXED_SIZE, entryStart, "name list referral");
        int specialOff = buf.readUShort();
        int expCount = buf.readUShort();
        int expOff = buf.readUShort();
        specialName = stringAt(buf, entryStart, specialOff);
        expanded = stringsAt(buf, entryStart, expOff, expCount);
      } else {
        // A link entry is accepted at the same 18-byte minimum, which covers only TimeToLive and
        // the three string offsets.
        requireSize(size, V34_NAME_LIST_FIXED_SIZE, entryStart, "version " + version);
        int dfsOff = buf.readUShort();
        int altOff = buf.readUShort();
        int netOff = buf.readUShort();
        // The 16-byte service site GUID (18 + 16 = 34) is read only when the entry's size reaches
        // 34 and the response really holds those bytes. Otherwise it stays null.
        if (size >= V34_LINK_FIXED_SIZE && entryStart + V34_LINK_FIXED_SIZE <= buf.limit()) {
          guid = buf.readRaw16();
        }
        dfsPath = stringAt(buf, entryStart, dfsOff);
        dfsAlt = stringAt(buf, entryStart, altOff);
        netAddr = stringAt(buf, entryStart, netOff);
      }
    }

    return new DfsReferral(version, size, serverType, entryFlags, proximity, ttl,
        dfsPath, dfsAlt, netAddr, guid, specialName, expanded);
  }

  /**
   * The message names the layout that failed, so a bad entry can be told apart in the log.
   */
  private static void requireSize(int size, int min, int entryStart, String what) {
    if (size < min) {
      throw new Smb2DecodeException("DFS " + what + " entry at " + entryStart
          + " has size " + size + ", minimum " + min);
    }
  }

  /** Resolve a UTF-16 string at {@code entryStart + offset}, where offset 0 means "absent". */
  private static String stringAt(Buf buf, int entryStart, int offset) {
    if (offset == 0) {
      return null;
    }
    int pos = entryStart + offset;
    if (pos < 0 || pos > buf.limit()) {
      throw new Smb2DecodeException("DFS referral string offset " + offset
          + " from entry " + entryStart + " lands outside the response (" + buf.limit() + " bytes)");
    }
    // Saving and restoring the position lets string lookups jump into the string area without
    // disturbing the sequential reads of fixed fields.
    int saved = buf.position();
    try {
      buf.position(pos);
      return buf.readUnicodeZ();
    } finally {
      buf.position(saved);
    }
  }

  /** Read {@code count} consecutive NUL-terminated strings starting at {@code entryStart + offset}. */
  private static List<String> stringsAt(Buf buf, int entryStart, int offset, int count) {
    // A zero offset or a non-positive count yields an empty list, not an error.
    if (offset == 0 || count <= 0) {
      return Collections.emptyList();
    }
    int pos = entryStart + offset;
    if (pos < 0 || pos > buf.limit()) {
      throw new Smb2DecodeException("DFS expanded name offset " + offset
          + " from entry " + entryStart + " lands outside the response (" + buf.limit() + " bytes)");
    }
    int saved = buf.position();
    // Capacity is capped at 64 so a large declared count cannot force a big allocation before any
    // name has been read.
    List<String> out = new ArrayList<String>(Math.min(count, 64));
    try {
      buf.position(pos);
      // Stops early when the buffer runs out, so fewer than count names may be returned. The
      // shortfall raises no error.
      for (int i = 0; i < count && buf.hasRemaining(); i++) {
        out.add(buf.readUnicodeZ());
      }
      return out;
    } finally {
      buf.position(saved);
    }
  }

  // ---------------------------------------------------------------- accessors

  /** Referral {@code VersionNumber}. */
  public int version() {
    return version;
  }

  /** Size in bytes of this entry (the offset from its start to the next entry). */
  public int size() {
    return size;
  }

  /** {@link #SERVER_TYPE_LINK} or {@link #SERVER_TYPE_ROOT}. */
  public int serverType() {
    return serverType;
  }

  /** {@code ReferralEntryFlags} field. */
  public int entryFlags() {
    return entryFlags;
  }

  /** True if this is a name-list referral (root-targets form). */
  public boolean isNameListReferral() {
    return (entryFlags & FLAG_NAME_LIST_REFERRAL) != 0;
  }

  /** True if this entry starts a new target set. */
  public boolean isTargetSetBoundary() {
    return (entryFlags & FLAG_TARGET_SET_BOUNDARY) != 0;
  }

  /** True if the target is a DFS Root. */
  public boolean isRootTarget() {
    return serverType == SERVER_TYPE_ROOT;
  }

  /** Proximity of this target (version 2 only); 0 otherwise. */
  public int proximity() {
    return proximity;
  }

  /** Cache lifetime in seconds. */
  public int timeToLive() {
    return timeToLive;
  }

  /** The matched DFS path this entry refers to, or {@code null} for name-list referrals. */
  public String dfsPath() {
    return dfsPath;
  }

  /** The DFS alternate path, or {@code null} for name-list referrals. */
  public String dfsAlternatePath() {
    return dfsAlternatePath;
  }

  /** The target UNC, e.g. {@code \\fileserver\dfsdata}, or {@code null} for name-list referrals. */
  public String networkAddress() {
    return networkAddress;
  }

  /** The referral service site GUID (version 3/4), or {@code null} if absent. */
  public byte[] serviceSiteGuid() {
    // Returns a copy, so callers cannot alter the stored GUID bytes.
    return serviceSiteGuid == null ? null : serviceSiteGuid.clone();
  }

  /** The {@code SpecialName} of a name-list referral (version 3/4), or {@code null}. */
  public String specialName() {
    return specialName;
  }

  /** The {@code ExpandedNames} of a name-list referral (version 3/4); possibly empty. */
  public List<String> expandedNames() {
    return expandedNames;
  }

  /**
   * True if this entry points at a file server to dial (a network address is present and it is not
   * merely a name-list referral describing other roots).
   */
  public boolean isStorageTarget() {
    // An empty address counts as no address. Name-list entries never qualify, whatever they carry.
    return !isNameListReferral() && networkAddress != null && !networkAddress.isEmpty();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(96);
    sb.append("DfsReferral[v").append(version)
        .append(" size=").append(size)
        .append(serverType == SERVER_TYPE_ROOT ? " root" : " link");
    if (isTargetSetBoundary()) {
      sb.append(" setBoundary");
    }
    sb.append(" ttl=").append(timeToLive).append('s');
    if (isNameListReferral()) {
      sb.append(" nameList ").append(specialName).append(' ').append(expandedNames);
    } else {
      sb.append(' ').append(dfsPath).append(" -> ").append(networkAddress);
    }
    if (serviceSiteGuid != null) {
      sb.append(" site=").append(Hex.guid(serviceSiteGuid));
    }
    return sb.append(']').toString();
  }
}
