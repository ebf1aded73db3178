package net.garnolia.client.auth;

import net.garnolia.client.SmbException;

/**
 * One side of a GSS-style token exchange carried in SESSION_SETUP security buffers.
 */
public interface Authenticator extends AutoCloseable {

    /** The mechanism's name, for messages. */
    String mechanismName();

    /**
     * The next token to send, given the server's last token ({@code null} on the first call), or
     * {@code null} when there is nothing more to send.
     */
    byte[] nextToken(byte[] serverToken) throws SmbException;

    /** Whether this side's exchange is finished. */
    boolean isComplete();

    /** The session key, at most 16 bytes, or {@code null} when there is none. */
    byte[] sessionKey();

    /** The whole session key as the mechanism gives it, or {@code null} when there is none. */
    byte[] fullSessionKey();

    /** Wipes the keys. */
    @Override
    void close();
}
