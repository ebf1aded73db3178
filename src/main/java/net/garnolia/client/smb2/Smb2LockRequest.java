package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * LOCK Request, MS-SMB2 2.2.26. Applies one or more byte-range locks on an open file.
 *
 * <pre>
 *  Offset Size Field
 *  0      2    StructureSize (48)
 *  2      2    LockCount — the number of elements following
 *  4      4    LockSequenceNumber (bits 0-3) | LockSequenceIndex (bits 4-31)
 *  8      16   FileId
 * 24      24*n Locks
 * </pre>
 *
 * <p>Each 24-byte lock element carries an {@code Offset} and {@code Length}, and a
 * {@code Flags} field composing the exclusive/shared/unlock/fail-now bits, followed by a
 * 4-byte {@code Reserved}.
 *
 * @see Smb2LockResponse
 * @see net.garnolia.client.smb2.Smb2LockRequest.Lock
 */
public final class Smb2LockRequest extends Smb2Request
{
    public static final int STRUCTURE_SIZE = 48;

    /** Wire size of one lock element. */
    public static final int LOCK_ELEMENT_SIZE = 24;

    /** One lock element, MS-SMB2 2.2.26.1. */
    public static final class Lock
    {
        /**
         * Flag bits are ORed together; the factories below pair a lock kind with
         * FLAG_FAIL_IMMEDIATELY.
         */
        public static final int FLAG_SHARED_LOCK = 1;
        public static final int FLAG_EXCLUSIVE_LOCK = 2;
        public static final int FLAG_UNLOCK = 4;
        public static final int FLAG_FAIL_IMMEDIATELY = 16;

        /** {@code MS-SMB2} 2.2.26.1: Offset. */
        public long offset;

        /** {@code MS-SMB2} 2.2.26.1: Length. */
        public long length;

        /** {@code MS-SMB2} 2.2.26.1: Flags (the {@code FLAG_*} constants). */
        public int flags;

        /**
         * All fields start at zero; decodeBody fills them in.
         */
        public Lock()
        {
        }

        public Lock(long offset, long length, int flags)
        {
            this.offset = offset;
            this.length = length;
            this.flags = flags;
        }

        /** Exclusive lock on {@code length} bytes at {@code offset}, failing immediately. */
        public static Lock exclusive(long offset, long length)
        {
            return new Lock(offset, length,
                FLAG_EXCLUSIVE_LOCK | FLAG_FAIL_IMMEDIATELY);
        }

        /** Shared (read) lock on {@code length} bytes at {@code offset}, failing immediately. */
        public static Lock shared(long offset, long length)
        {
            return new Lock(offset, length,
                FLAG_SHARED_LOCK | FLAG_FAIL_IMMEDIATELY);
        }

        /** Unlock — releases a lock; may not be mixed with lock elements in one request. */
        public static Lock unlock(long offset, long length)
        {
            // Only FLAG_UNLOCK is set here, with no fail-immediately bit.
            return new Lock(offset, length, FLAG_UNLOCK);
        }

        /**
         * This tests the unlock bit alone, so a flags word with both unlock and lock bits set
         * counts as an unlock.
         */
        public boolean isUnlock()
        {
            return (flags & FLAG_UNLOCK) != 0;
        }

        @Override
        public String toString()
        {
            return (isUnlock() ? "unlock[" : "lock[") + offset + "+" + length
                + " flags=0x" + Integer.toHexString(flags) + "]";
        }
    }

    /** {@code MS-SMB2} 2.2.26: FileId (16 bytes RawLE). */
    public byte[] fileId;

    /** {@code MS-SMB2} 2.2.26: Locks. */
    public List<Lock> locks = new ArrayList<>(2);

    /** {@code MS-SMB2} 2.2.26: LockSequenceNumber. */
    public int lockSequenceNumber;

    /** {@code MS-SMB2} 2.2.26: LockSequenceIndex. */
    public int lockSequenceIndex;

    public Smb2LockRequest()
    {
        super(Smb2Command.LOCK);
    }

    /** Lock request against {@code fileId}, with no locks yet. */
    public Smb2LockRequest(byte[] fileId)
    {
        this();
        // The array is kept as given. A null or wrongly sized one is rejected only by encodeBody.
        this.fileId = fileId;
    }

    public Smb2LockRequest(byte[] fileId, Lock... locks)
    {
        this(fileId);
        // Elements are appended in argument order, which becomes the wire order.
        this.locks.addAll(Arrays.asList(locks));
    }

    /** Returns {@code this} with {@code lock} appended to {@link #locks}, so requests chain. */
    public Smb2LockRequest add(Lock lock)
    {
        locks.add(lock);
        return this;
    }

    /** {@link #lockSequenceNumber} and {@link #lockSequenceIndex} packed into the header word. */
    public int packedLockSequence()
    {
        // The number keeps its low 4 bits in bits 0-3, and the index its low 28 bits in bits 4-31.
        // Example: number 3 and index 5 give 0x00000053; a number of 17 is cut to 1.
        return (lockSequenceNumber & 0xf) | ((lockSequenceIndex & 0x0fff_ffff) << 4);
    }

    @Override
    public void encodeBody(Buf b)
    {
        if (fileId == null || fileId.length != 16)
            throw new IllegalStateException("LOCK: fileId must be 16 bytes");
        // The list needs at least one element and at most 65535, the range of the 16-bit
        // LockCount.
        if (locks.isEmpty())
            throw new IllegalStateException("LOCK: LockCount must be at least 1");
        if (locks.size() > 0xffff)
            throw new IllegalStateException("LOCK: " + locks.size() + " elements exceeds LockCount");

        // All elements must be unlocks, or all must be locks.
        boolean unlock = locks.get(0).isUnlock();
        // The first element sets the kind that every other element must match.
        for (Lock l : locks)
        {
            if (l.isUnlock() != unlock)
                throw new IllegalStateException(
                    "LOCK: a single request may not mix unlock and lock elements");
        }

        b.writeShort(STRUCTURE_SIZE);
        b.writeShort(locks.size());
        b.writeInt(packedLockSequence());
        b.writeBytes(fileId, 0, 16);

        // Each element is 8 + 8 + 4 + 4 = 24 bytes, which is LOCK_ELEMENT_SIZE.
        for (Lock l : locks)
        {
            b.writeLong(l.offset);
            b.writeLong(l.length);
            b.writeInt(l.flags);
            b.writeInt(0); // Reserved
        }
    }

    @Override
    public void decodeBody(Buf b)
    {
        expectStructureSize(b, STRUCTURE_SIZE, "LOCK request");
        int lockCount = b.readUShort();
        int sequence = b.readInt();
        // This is the inverse of packedLockSequence: the low 4 bits, then the top 28.
        this.lockSequenceNumber = sequence & 0xf;
        this.lockSequenceIndex = sequence >>> 4;
        this.fileId = b.readRaw16();

        if (lockCount < 1)
            throw new Smb2DecodeException("LOCK request: LockCount must be at least 1");
        // This is checked before the list is allocated, so a large LockCount cannot size it, and
        // the product is taken in long. Example: 3 locks need 72 bytes.
        if ((long) lockCount * LOCK_ELEMENT_SIZE > b.remaining())
            throw new Smb2DecodeException("LOCK request: LockCount " + lockCount
                + " needs " + ((long) lockCount * LOCK_ELEMENT_SIZE)
                + " bytes but only " + b.remaining() + " remain in the PDU");

        // This replaces any earlier list rather than appending to it.
        locks = new ArrayList<>(lockCount);
        for (int i = 0; i < lockCount; i++)
        {
            Lock l = new Lock();
            l.offset = b.readLong();
            l.length = b.readLong();
            l.flags = b.readInt();
            b.skip(4); // Reserved
            locks.add(l);
        }
    }

    @Override
    public Smb2Response createResponse()
    {
        return new Smb2LockResponse();
    }

    @Override
    public int suggestedBufferSize()
    {
        // 88 is the 64-byte header plus the 24-byte fixed body. Example: 3 locks give 88 + 72 =
        // 160. An empty list is sized as one element.
        return 88 + LOCK_ELEMENT_SIZE * Math.max(1, locks.size());
    }

    @Override
    public String toString()
    {
        return "LOCK" + locks;
    }
}
