package net.garnolia.client.dfs;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbException;
import net.garnolia.client.SmbPipeShare;
import net.garnolia.client.SmbSession;
import net.garnolia.client.SmbShare;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Ioctl;
import net.garnolia.client.util.SmbLog;

/**
 * Resolves DFS paths to concrete storage paths.
 * <p>
 * For a request path the resolver
 * <ol>
 *   <li>consults a referral <b>cache</b> keyed by the UNC prefix it already resolved and returns
 *       the result if the entry has not expired;</li>
 *   <li>otherwise sends {@code FSCTL_DFS_GET_REFERRALS} (0x00060194) to the IPC$ tree of the
 *       session;</li>
 *   <li>picks the first {@linkplain DfsReferral#isStorageTarget() storage target}, caches it, and
 *       reconstructs the path: the consumed prefix of the original path is replaced by the target
 *       and whatever follows is kept verbatim.</li>
 * </ol>
 */
public final class DfsResolver {

  private static final SmbLog LOG = SmbLog.of(DfsResolver.class);

  /** Pluggable time source, so cache expiry is testable without sleeping. */
  public interface Clock {
    long millis();
  }

  private static final Clock SYSTEM_CLOCK = new Clock() {
    @Override
    public long millis() {
      return System.currentTimeMillis();
    }
  };

  /** Minimum FSCTL output capacity. */
  private static final int MIN_OUTPUT = 4096;
  /** Maximum FSCTL output capacity. */
  private static final int MAX_OUTPUT = 64 * 1024;

  private final SmbConfig config;
  private final Clock clock;
  private final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();

  /** Create a resolver with the system clock. */
  public DfsResolver(SmbConfig config) {
    this(config, SYSTEM_CLOCK);
  }

  /** Create a resolver with an explicit clock (for tests). */
  public DfsResolver(SmbConfig config, Clock clock) {
    if (config == null) {
      throw new IllegalArgumentException("null config");
    }
    if (clock == null) {
      throw new IllegalArgumentException("null clock");
    }
    this.config = config;
    this.clock = clock;
  }

  // ---------------------------------------------------------------- resolution

  /**
   * Resolve {@code uncPath} through DFS and return the absolute UNC to use instead, or {@code null}
   * if the path is not part of a DFS namespace (or DFS is disabled).
   *
   * @param session the session used to request the referral, over its IPC$ tree
   * @param uncPath the UNC path to resolve, with {@code \} or {@code /} separators
   * @return the resolved absolute UNC ({@code \\server\share\...}), or {@code null} for "not DFS"
   * @throws IOException if the referral request itself fails for a real (non-DFS) reason
   */
  public String resolve(SmbSession session, String uncPath) throws IOException {
    if (!config.dfsEnabled()) {
      return null;
    }
    String path = normalizeUnc(uncPath);
    if (path == null) {
      return null;
    }
    // The cache is consulted before any network request. A hit returns without using the session.
    String leftover = cachedTarget(path);
    if (leftover != null) {
      LOG.trace("DFS cache hit: {0} -> {1}", path, leftover);
      return leftover;
    }
    // Null means the path is not DFS, or the reply was too short to hold a header. The caller then
    // keeps the original path.
    DfsReferralResponse response = request(session, path);
    if (response == null) {
      return null;
    }
    DfsReferral target = response.firstStorageTarget();
    if (target == null) {
      LOG.debug("no DFS storage target for {0}: {1}", path, response);
      return null;
    }
    String targetUnc = cleanTarget(target.networkAddress());
    if (targetUnc == null) {
      return null;
    }
    String[] parts = splitConsumed(path, response);
    String consumedPrefix = parts[0];
    String remainder = parts[1];
    // The cache key is the consumed prefix, not the full path, so later paths below the same
    // prefix hit it.
    cacheReferral(consumedPrefix, targetUnc, target.timeToLive());
    String resolved = targetUnc + remainder;
    LOG.debug("DFS {0} -> {1} (consumed {2} bytes, ttl {3}s)", path, resolved, response.pathConsumed(), target.timeToLive());
    return resolved;
  }

  /** Send FSCTL_DFS_GET_REFERRALS for {@code path} on the session's IPC$ tree. */
  private DfsReferralResponse request(SmbSession session, String path) throws IOException {
    byte[] input = DfsReferralResponse.encodeRequest(requestFileName(path));
    byte[] output;
    // try-with-resources closes the IPC$ tree whether the ioctl succeeds or throws.
    try (SmbPipeShare ipc = session.connectIpc()) {
      output = ipc.ioctl(Smb2Ioctl.FSCTL_DFS_GET_REFERRALS, SmbShare.NO_FILE_ID, input, maxOutput(), true);
    } catch (SmbException e) {
      // A non-DFS path makes the server fault the request with one of the errors below.
      if (isNotDfs(e.status())) {
        LOG.trace("{0} is not a DFS path: {1}", path, NtStatus.name(e.status()));
        return null;
      }
      throw e;
    }
    // A reply shorter than the 8-byte header is treated as not DFS rather than raised as a decode
    // error.
    if (output == null || output.length < DfsReferralResponse.HEADER_SIZE) {
      return null;
    }
    return DfsReferralResponse.decode(output);
  }

  private int maxOutput() {
    // Clamps the configured buffer to the range 4096..65536. For example, 1 MiB gives 65536 and
    // 1024 gives 4096.
    return Math.max(MIN_OUTPUT, Math.min(config.transactBufferSize(), MAX_OUTPUT));
  }

  /** The statuses that mean "this path carries no DFS reference". */
  private static boolean isNotDfs(int status) {
    switch (status) {
      case NtStatus.NO_SUCH_DEVICE:
      case NtStatus.NO_SUCH_FILE:
      case NtStatus.INVALID_DEVICE_REQUEST:
      case NtStatus.OBJECT_NAME_NOT_FOUND:
      case NtStatus.OBJECT_PATH_NOT_FOUND:
      case NtStatus.NOT_SUPPORTED:
      case NtStatus.NOT_FOUND:
        return true;
      default:
        return false;
    }
  }

  // ---------------------------------------------------------------- cache

  /**
   * Look up a cached referral for {@code uncPath}. The cache is keyed by successively shorter
   * prefixes of the path, mirroring how a referral covers a whole subtree below the consumed
   * prefix: a hit on {@code \\c\ns} transfers to {@code \\c\ns\docs\plan.docx}. Returns the
   * reconstructed absolute UNC, or {@code null} on a miss.
   */
  public String cachedTarget(String uncPath) {
    String path = normalizeUnc(uncPath);
    if (path == null) {
      return null;
    }
    // minPrefix is the backslash after the server name. In \\c\ns\docs it is index 3.
    int minPrefix = path.indexOf('\\', 2); // never look up the bare server name
    if (minPrefix < 0) {
      return null;
    }
    String candidate = path;
    while (true) {
      // Keys are lowercased with Locale.ROOT, so matching ignores case and does not depend on the
      // default locale. The appended remainder keeps its original case.
      Entry hit = cache.get(candidate.toLowerCase(Locale.ROOT));
      if (hit != null) {
        if (hit.expiresAt > clock.millis()) {
          return hit.target + path.substring(candidate.length());
        }
        // The two-argument remove deletes only if this expired entry is still mapped. A fresh
        // entry put by another thread in the meantime is kept.
        cache.remove(candidate.toLowerCase(Locale.ROOT), hit);
      }
      int slash = candidate.lastIndexOf('\\');
      // Stops before cutting back to the server slash, so the shortest key tried is
      // \\server\share. For \\c\ns\docs\plan.docx the keys tried are the full path, then
      // \\c\ns\docs, then \\c\ns.
      if (slash <= minPrefix) {
        return null;
      }
      candidate = candidate.substring(0, slash);
    }
  }

  /**
   * Cache the outcome of resolving {@code consumedPrefix} to {@code target}. The TTL is the
   * referral's {@code TimeToLive}, clamped by the configured ceiling; a non-positive ceiling
   * disables caching.
   */
  public void cacheReferral(String consumedPrefix, String target, int ttlSeconds) {
    String key = normalizeUnc(consumedPrefix);
    String value = cleanTarget(target);
    if (key == null || value == null) {
      return;
    }
    long ttlMs = ttlMillis(ttlSeconds);
    if (ttlMs <= 0) {
      return;
    }
    cache.put(key.toLowerCase(Locale.ROOT), new Entry(value, clock.millis() + ttlMs));
  }

  /** Forget every cached referral. */
  public void clear() {
    cache.clear();
  }

  /** Number of cached referral entries (expired ones included until they are next consulted). */
  public int cacheSize() {
    return cache.size();
  }

  private long ttlMillis(int timeToLiveSeconds) {
    long cap = config.dfsCacheTtlMs();
    if (cap <= 0) {
      return 0;
    }
    if (timeToLiveSeconds <= 0) {
      // No TTL from the server: fall back to the configured ceiling.
      return cap;
    }
    // The cast to long comes before the multiply so large TTLs cannot overflow int. 300 s with a
    // 600000 ms cap gives 300000 ms.
    return Math.min(cap, (long) timeToLiveSeconds * 1000L);
  }

  // ---------------------------------------------------------------- helpers

  /**
   * The {@code RequestFileName} the FSCTL is issued against: the normalized UNC with one leading
   * {@code \} dropped, e.g. {@code \contoso.com\public\docs\plan.docx}. Returns {@code null} if
   * {@code unc} is not a UNC path.
   */
  public static String requestFileName(String unc) {
    String path = normalizeUnc(unc);
    if (path == null) {
      return null;
    }
    return path.substring(1); // drop one leading backslash
  }

  /**
   * Split a request path into the prefix that the namespace consumed and the remainder to resolve
   * on the target. The prefix is returned in UNC form ({@code \\contoso.com\public}) and the
   * remainder in path form ({@code \docs\plan.docx}). The two reassemble to the normalized input.
   *
   * <p>A referral with a zero {@code PathConsumed} that names a DFS link still matches that link
   * itself, so the consumed prefix defaults to the referral's own {@code dfsPath} length.
   */
  public static String[] splitConsumed(String uncPath, DfsReferralResponse response) {
    String path = normalizeUnc(uncPath);
    if (path == null) {
      throw new IllegalArgumentException("not a UNC path: " + uncPath);
    }
    int serverSlash = path.indexOf('\\', 2); // the leading double backslash is index 0..1
    int consumedChars = response.pathConsumedChars();
    // The request path drops one of the two leading backslashes, so shift by one.
    int cut = consumedChars > 0 ? consumedChars + 1 : consumedChars;
    // Example: for \\contoso.com\public\docs\plan.docx, a PathConsumed of 38 bytes (19 chars)
    // gives cut 20, which is exactly \\contoso.com\public. A cut past the end is clamped to the
    // path length.
    if (cut > path.length()) {
      cut = path.length();
    }
    // With nothing consumed, the first storage target's dfsPath length is used if it fits.
    // Otherwise the whole path counts as consumed and the remainder is empty.
    if (cut <= 0) {
      DfsReferral first = response.firstStorageTarget();
      String dfsPath = first == null ? null : first.dfsPath();
      if (dfsPath != null && !dfsPath.isEmpty() && dfsPath.length() <= path.length()) {
        cut = dfsPath.length();
      } else {
        cut = path.length();
      }
    }
    // PathConsumed can land mid-component; never split a directory name.
    if (cut < path.length() && path.charAt(cut) != '\\') {
      // Backs up to the previous separator. If that is the server slash or earlier, the whole path
      // is taken as consumed instead.
      int prevSlash = path.lastIndexOf('\\', cut);
      cut = prevSlash > serverSlash ? prevSlash : path.length();
    }
    String prefix = path.substring(0, cut);
    // Strips trailing separators but always keeps the leading two characters.
    while (prefix.length() > 2 && prefix.charAt(prefix.length() - 1) == '\\') {
      prefix = prefix.substring(0, prefix.length() - 1);
    }
    // rest starts where the trimmed prefix ends, so prefix + rest still equals the normalized
    // path.
    String rest = path.substring(prefix.length());
    return new String[] { prefix, rest };
  }

  /**
   * Normalize a UNC path: {@code /} becomes {@code \}, redundant separators collapse, trailing
   * separators are stripped and it is guaranteed to start with {@code \\}. Returns {@code null} if
   * nothing remains after the leading separators.
   */
  public static String normalizeUnc(String unc) {
    if (unc == null) {
      return null;
    }
    // Example: //srv//share/dir/ becomes \\srv\share\dir. An empty input, or one made only of
    // separators, yields null.
    String s = unc.replace('/', '\\');
    int i = 0;
    while (i < s.length() && s.charAt(i) == '\\') {
      i++;
    }
    s = s.substring(i);
    // All leading separators are dropped and exactly two are put back, so any number of leading
    // slashes collapses to \\.
    StringBuilder sb = new StringBuilder(s.length() + 2);
    sb.append("\\\\");
    boolean lastSlash = false;
    for (int j = 0; j < s.length(); j++) {
      char c = s.charAt(j);
      if (c == '\\') {
        if (lastSlash) {
          continue;
        }
        lastSlash = true;
      } else {
        lastSlash = false;
      }
      sb.append(c);
    }
    while (sb.length() > 2 && sb.charAt(sb.length() - 1) == '\\') {
      sb.setLength(sb.length() - 1);
    }
    return sb.length() > 2 ? sb.toString() : null;
  }

  private static String cleanTarget(String networkAddress) {
    if (networkAddress == null) {
      return null;
    }
    String t = normalizeUnc(networkAddress);
    return t != null && t.length() > 2 ? t : null;
  }

  private static final class Entry {
    final String target;
    final long expiresAt;

    Entry(String target, long expiresAt) {
      this.target = target;
      this.expiresAt = expiresAt;
    }
  }
}
