package net.garnolia.client.smb2;

/**
 * SMB2/SMB3 dialect revisions.
 *
 * <p>The {@link #value()} returned here is the 16-bit dialect code carried in the
 * NEGOTIATE request/response.
 */
public enum Smb2Dialect {

    SMB_2_0_2    (0x0202, "2.0.2"),
    SMB_2_1      (0x0210, "2.1"),
    SMB_3_0      (0x0300, "3.0"),
    SMB_3_0_2    (0x0302, "3.0.2"),
    SMB_3_1_1    (0x0311, "3.1.1"),
    /**
     * Wildcard "2.???" used in initial NEGOTIATE so the server picks the rev.
     * See [MS-SMB2] 2.2.3.
     */
    SMB_2_WILDCARD(0x02FF, "2.???");

    private final int value;
    private final String label;

    Smb2Dialect(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int value() {
        return value;
    }

    public String label() {
        return label;
    }

    public boolean isSmb3() {
        return value >= SMB_3_0.value && value != SMB_2_WILDCARD.value;
    }

    /**
     * The wildcard 0x02FF compares above 0x0210, so it has to be excluded explicitly.
     */
    public boolean supportsMultiCredit() {
        return value >= SMB_2_1.value && value != SMB_2_WILDCARD.value;
    }

    /** Only SMB 3.1.1 uses negotiate contexts. */
    public boolean supportsNegotiateContexts() {
        return value >= SMB_3_1_1.value;
    }

    /** True if this dialect is at least {@code other} (numeric comparison). */
    public boolean atLeast(Smb2Dialect other) {
        // The wildcard is compared by number too: 0x02FF is at least SMB_2_1 (0x0210) but below
        // SMB_3_0 (0x0300).
        return this.value >= other.value;
    }

    public static Smb2Dialect of(int value) {
        // A code that is not listed returns null, so callers must check before use.
        for (Smb2Dialect d : values()) if (d.value == value) return d;
        return null;
    }

    @Override
    public String toString() {
        return "SMB " + label;
    }
}
