package net.garnolia.client.util;

/**
 * SMB path handling.
 *
 * <p>Share-relative paths use backslash separators with no leading separator and no
 * {@code .} / {@code ..} components. This class accepts forward slashes and normalizes
 * to that form, so callers can use either convention.
 */
public final class SmbPaths {

    private SmbPaths() {
    }

    /**
     * Normalizes a share-relative path: backslash separators, no empty,
     * {@code .}, or {@code ..} segments, and no leading/trailing separators. An empty or
     * null input maps to the empty string (the share root).
     */
    public static String normalize(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        String p = path.replace('/', '\\');
        // The regex matches one literal backslash. Leading, trailing or doubled separators produce
        // empty parts, which the loop skips.
        String[] parts = p.split("\\\\");
        StringBuilder sb = new StringBuilder(p.length());
        int depth = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                // depth counts the kept segments, so ".." above the root throws instead of
                // clamping. Example: "a/b/../c" gives "a\c", and "a/../.." throws.
                if (depth == 0) {
                    throw new IllegalArgumentException("path escapes share root: " + path);
                }
                int cut = sb.lastIndexOf("\\");
                // No backslash means only one segment was kept, so the builder is emptied.
                sb.setLength(cut < 0 ? 0 : cut);
                depth--;
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\\');
            }
            sb.append(part);
            depth++;
        }
        return sb.toString();
    }

    /** Joins a parent and child path, normalizing the result. */
    public static String join(String parent, String child) {
        if (parent == null || parent.isEmpty()) {
            return normalize(child);
        }
        if (child == null || child.isEmpty()) {
            return normalize(parent);
        }
        // A child with a leading separator is not treated as absolute: join("a", "\\b") gives
        // "a\b". A child's ".." can climb into the parent but not above the root.
        return normalize(parent + "\\" + child);
    }

    /** Returns the last component of a normalized path (the entry name), or "" for the root. */
    public static String name(String path) {
        String p = normalize(path);
        int i = p.lastIndexOf('\\');
        return i < 0 ? p : p.substring(i + 1);
    }

    /** Returns the parent directory of a path, or "" for a top-level entry / root. */
    public static String parent(String path) {
        String p = normalize(path);
        int i = p.lastIndexOf('\\');
        return i < 0 ? "" : p.substring(0, i);
    }

    /** True for the {@code .} and {@code ..} directory-navigation entries. */
    public static boolean isDot(String name) {
        return ".".equals(name) || "..".equals(name);
    }

    /**
     * Splits a Windows UNC path ({@code \\server\share\dir\file}) into its three
     * components: {@code [server, share, share-relative-path]}. The path component is
     * {@link #normalize}d ({@code ""} for the share root).
     *
     * <p>Accepts backslashes or forward slashes. Input not starting with two separators
     * is rejected.
     */
    public static String[] parseUnc(String unc) {
        if (unc == null) {
            throw new IllegalArgumentException("null UNC path");
        }
        String s = unc.replace('/', '\\');
        // A single-slash path or a relative path is rejected here.
        if (!s.startsWith("\\\\")) {
            throw new IllegalArgumentException("not a UNC path: " + unc);
        }
        s = s.substring(2); // drop leading \\
        int i = s.indexOf('\\');
        if (i < 0) {
            throw new IllegalArgumentException("UNC path has no share: " + unc);
        }
        String server = s.substring(0, i);
        String rest = s.substring(i + 1);
        int j = rest.indexOf('\\');
        String share = j < 0 ? rest : rest.substring(0, j);
        // No separator after the share means the share root. A ".." escaping the root throws from
        // normalize.
        String path = j < 0 ? "" : normalize(rest.substring(j + 1));
        // Catches "\\\\\\share" (empty server) and "\\\\srv\\" (empty share).
        if (server.isEmpty() || share.isEmpty()) {
            throw new IllegalArgumentException("malformed UNC path: " + unc);
        }
        return new String[] {server, share, path};
    }

    /** Formats a UNC path: {@code \\server\share\path} (no trailing backslash for root). */
    public static String toUnc(String server, String share, String path) {
        String p = normalize(path);
        // server and share are inserted as given, without normalizing or checking them.
        return "\\\\" + server + "\\" + share + (p.isEmpty() ? "" : "\\" + p);
    }
}
