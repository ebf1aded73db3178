/*
 * Exercises file operations on the data and secure shares, with each test working inside a fresh
 * t-<uuid> folder that connect creates. Setup caps reads, writes and stream buffers at 64 KiB and
 * allows 8 requests in flight, so a 5 MiB round trip spans many pipelined requests. The tests
 * cover stream round trips, listing and info, directory and rename errors, byte-range locks, the
 * lock sequence encoding, change notify past the request timeout, and truncation through SET_INFO.
 * disconnect closes only the connection, and the folders stay on the server.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.Smb2ChangeNotifyRequest;
import net.garnolia.client.smb2.Smb2ChangeNotifyResponse;
import net.garnolia.client.smb2.Smb2LockRequest;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.info.FileEndOfFileInformation;
import net.garnolia.client.util.Buf;

class SmbFileTest {

    /**
     * Opened fresh by connect before each test and closed by disconnect; session and data live on
     * it.
     */
    private SmbConnection connection;
    private SmbSession session;
    private SmbShare data;
    /** A folder of this test's own in the data share. */
    private String dir;

    @BeforeEach
    void connect() throws Exception {
        connection = TestServer.connect(SmbConfig.defaults().maxReadSize(65536).maxWriteSize(65536)
                .streamBufferSize(65536).pipelineDepth(8));
        session = connection.login(TestServer.credentials());
        data = session.connectShare("data");
        // A random name keeps tests and runs from seeing each other's files.
        dir = "t-" + UUID.randomUUID();
        data.mkdir(dir);
    }

    @AfterEach
    void disconnect() {
        connection.close();
    }

    private void writeFile(SmbShare share, String path, byte[] content) throws Exception {
        // FILE_OVERWRITE_IF creates the file or truncates an existing one, so a rewrite never
        // keeps old tail bytes.
        try (SmbFile f = share.open(path, NtCreate.ACCESS_READ_WRITE, NtCreate.FILE_OVERWRITE_IF, 0)) {
            f.write(0, content, 0, content.length);
        }
    }

    private static void streamRoundTrip(SmbShare share, String path) throws Exception {
        // 5 << 20 is 5 MiB, which is 80 writes at the 64 KiB size set in connect; the fixed seed
        // makes the content the same on every run.
        byte[] content = new byte[5 << 20];
        new Random(42).nextBytes(content);
        try (SmbFile f = share.open(path, NtCreate.ACCESS_READ_WRITE, NtCreate.FILE_CREATE, 0);
                SmbOutputStream out = new SmbOutputStream(f)) {
            // A 1000-byte write, a sync and then the remaining bytes check that the stream keeps
            // its offset across the sync.
            out.write(content, 0, 1000);
            out.sync();
            out.write(content, 1000, content.length - 1000);
        }
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        try (SmbInputStream in = new SmbInputStream(share.open(path, NtCreate.ACCESS_READ, NtCreate.FILE_OPEN, 0), true)) {
            in.transferTo(back);
        }
        assertArrayEquals(content, back.toByteArray());
    }

    @Test
    void fiveMebibytesThroughTheStreams() throws Exception {
        streamRoundTrip(data, dir + "/big.bin");
        try (SmbShare secure = session.connectShare("secure")) {
            // The secure share is written at its root under a random name, since dir exists only
            // in data.
            streamRoundTrip(secure, "big-" + UUID.randomUUID() + ".bin");
        }
    }

    @Test
    void listInfoAndVolume() throws Exception {
        writeFile(data, dir + "/a.txt", "hello".getBytes(StandardCharsets.US_ASCII));
        // The backslash separator must reach the same folder as the forward slash, as the listing
        // below expects both files.
        writeFile(data, dir + "\\b.txt", new byte[0]);
        data.mkdir(dir + "/sub");

        List<SmbFileInfo> entries = data.list(dir);
        TreeSet<String> names = new TreeSet<>();
        // Names are compared as a set, so list order does not matter; the expected set has no . or
        // .. entries, so list must not return them.
        entries.forEach(e -> names.add(e.name()));
        assertEquals(new TreeSet<>(List.of("a.txt", "b.txt", "sub")), names);

        // A day in milliseconds; lastWriteTime is read as epoch milliseconds and checked loosely
        // so clock skew with the server cannot fail the test.
        long day = 86_400_000L;
        entries.forEach(e -> assertTrue(Math.abs(e.lastWriteTime() - System.currentTimeMillis()) < day, e.toString()));
        SmbFileInfo a = data.info(dir + "/a.txt");
        assertEquals(5, a.size());
        assertTrue(Math.abs(a.lastWriteTime() - System.currentTimeMillis()) < day, a.toString());
        assertFalse(a.isDirectory());
        assertTrue(data.info(dir + "/sub").isDirectory());

        SmbVolumeInfo volume = data.volumeInfo();
        assertTrue(volume.totalBytes() > 0);
        assertTrue(volume.freeBytes() <= volume.totalBytes());
    }

    @Test
    void mkdirDeleteRmdirAndRenameFailures() throws Exception {
        String sub = dir + "/sub";
        data.mkdir(sub);
        // A second mkdir of the same name must raise SmbFileExistsException, and rmdir on a
        // non-empty folder must raise SmbNotEmptyException.
        assertThrows(SmbFileExistsException.class, () -> data.mkdir(sub));
        writeFile(data, sub + "/f", new byte[] {1});
        assertThrows(SmbNotEmptyException.class, () -> data.rmdir(sub));

        data.delete(sub + "/f");
        assertThrows(SmbNoSuchFileException.class, () -> data.info(sub + "/f"));
        data.rmdir(sub);
        assertThrows(SmbNoSuchFileException.class, () -> data.info(sub));

        writeFile(data, dir + "/x", new byte[] {1});
        writeFile(data, dir + "/y", new byte[] {2, 2});
        // Without the replace flag, renaming onto y fails; with it, x's 1 byte replaces y's 2,
        // which the size check of 1 shows.
        assertThrows(SmbFileExistsException.class, () -> data.rename(dir + "/x", dir + "/y", false));
        data.rename(dir + "/x", dir + "/y", true);
        assertEquals(1, data.info(dir + "/y").size());
        // Renaming to a free name works with the flag false.
        data.rename(dir + "/y", dir + "/z", false);
        assertEquals(1, data.info(dir + "/z").size());
    }

    @Test
    void exclusiveLockBlocksASecondHandle() throws Exception {
        String path = dir + "/locked";
        writeFile(data, path, new byte[100]);
        // Two handles on one file, so the lock taken through the first must refuse an overlapping
        // lock through the second.
        try (SmbFile first = data.open(path, NtCreate.ACCESS_READ_WRITE, NtCreate.FILE_OPEN, 0);
                SmbFile second = data.open(path, NtCreate.ACCESS_READ_WRITE, NtCreate.FILE_OPEN, 0)) {
            data.send(new Smb2LockRequest(first.fileId(), Smb2LockRequest.Lock.exclusive(0, 10)), "LOCK");
            // The range starting at 5 overlaps the first lock's range from 0, and
            // FLAG_FAIL_IMMEDIATELY makes the server refuse at once instead of waiting.
            Smb2LockRequest.Lock conflicting = new Smb2LockRequest.Lock(5, 10,
                    Smb2LockRequest.Lock.FLAG_EXCLUSIVE_LOCK | Smb2LockRequest.Lock.FLAG_FAIL_IMMEDIATELY);
            // The client reports the refusal as SmbSharingViolationException, while status() keeps
            // the raw NTSTATUS.
            SmbException e = assertThrows(SmbSharingViolationException.class,
                    () -> data.send(new Smb2LockRequest(second.fileId(), conflicting), "LOCK"));
            assertEquals(0xC0000055, e.status()); // STATUS_LOCK_NOT_GRANTED
        }
    }

    @Test
    void lockSequenceNumberTakesTheLowFourBits() {
        // Nothing is sent; the 16-byte file id only fills the field for encoding.
        Smb2LockRequest lock = new Smb2LockRequest(new byte[16], Smb2LockRequest.Lock.exclusive(0, 10));
        lock.lockSequenceNumber = 3;
        lock.lockSequenceIndex = 5;
        Buf body = new Buf();
        lock.encodeBody(body);
        // The 32-bit field at body offset 4 holds the sequence number 3 in bits 0 to 3 and the
        // index 5 above them: 3 | 5 << 4 = 0x53.
        assertEquals(0x53, body.readIntAt(4));
    }

    @Test
    void changeNotifyWaitsForANewFilePastTheRequestTimeout() throws Exception {
        // The request timeout stops at the server's interim STATUS_PENDING.
        try (SmbConnection c = TestServer.connect(SmbConfig.defaults().requestTimeoutMs(300));
                SmbSession s = c.login(TestServer.credentials());
                SmbShare share = s.connectShare("data");
                SmbFile watched = share.open(dir, NtCreate.ACCESS_LIST_DIRECTORY, NtCreate.FILE_OPEN,
                        NtCreate.FILE_DIRECTORY_FILE)) {
            // The notify runs on another thread because send blocks until the server reports a
            // change.
            CompletableFuture<Smb2ChangeNotifyResponse> notify = CompletableFuture.supplyAsync(() -> {
                try {
                    return (Smb2ChangeNotifyResponse) share.send(new Smb2ChangeNotifyRequest(watched.fileId(),
                            Smb2ChangeNotifyRequest.FILE_NOTIFY_CHANGE_FILE_NAME, false, 4096), "CHANGE_NOTIFY");
                } catch (Exception e) {
                    // supplyAsync's supplier cannot throw checked exceptions, so the failure is
                    // wrapped and get reports it as an ExecutionException.
                    throw new RuntimeException(e);
                }
            });
            // One second is over three times the 300 ms timeout, so a future that is still pending
            // shows the timeout did not fire after the interim response.
            Thread.sleep(1000);
            assertFalse(notify.isDone());
            // The file is written through the setup connection's data share, and creating it
            // completes the notify.
            writeFile(data, dir + "/arrived.txt", new byte[] {1});
            // The ten-second limit makes a lost notification fail the test rather than hang it.
            Smb2ChangeNotifyResponse resp = notify.get(10, TimeUnit.SECONDS);
            assertEquals("arrived.txt", resp.notifications.get(0).fileName);
        }
    }

    @Test
    void setInfoEndOfFileTruncates() throws Exception {
        String path = dir + "/trunc";
        writeFile(data, path, new byte[1000]);
        try (SmbFile f = data.open(path, NtCreate.ACCESS_READ_WRITE, NtCreate.FILE_OPEN, 0)) {
            // Info type 1 selects file information and class 20 the end-of-file class that
            // FileEndOfFileInformation encodes, so the 1000-byte file is cut to 10.
            data.send(new Smb2SetInfoRequest(f.fileId(), 1, 20, new FileEndOfFileInformation(10).encode()),
                    "SET_INFO");
        }
        assertEquals(10, data.info(path).size());
    }
}
