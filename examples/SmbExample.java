/*
 * Runs a command-line walkthrough of the client. It checks for exactly four arguments, connects
 * and negotiates, logs in with a user and password, and prints the dialect. It then lists the
 * server's shares over the srvsvc named pipe of the IPC share. Next it opens the named share,
 * prints the entries of its root, writes a timestamped UTF-8 text file there and reads it back
 * into memory. Every connection, session, share, pipe and stream sits in try-with-resources, so
 * each is closed in reverse order of opening even when a step throws.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbConnection;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbFileInfo;
import net.garnolia.client.SmbInputStream;
import net.garnolia.client.SmbNamedPipe;
import net.garnolia.client.SmbOutputStream;
import net.garnolia.client.SmbPipeShare;
import net.garnolia.client.SmbSession;
import net.garnolia.client.SmbShare;
import net.garnolia.client.SmbShareInfo;
import net.garnolia.client.msrpc.ShareEnumerator;
import net.garnolia.client.smb2.NtCreate;

/**
 * Connects, logs in, lists the server's shares and the share's root, then writes a small file and
 * reads it back.
 *
 * <pre>
 * java -cp target/garnolia-smb-client-1.0.0-SNAPSHOT.jar examples/SmbExample.java host share user password
 * </pre>
 */
public class SmbExample {

    public static void main(String[] args) throws Exception {
        // Exit status 2 marks a usage error, and it comes before any network work is done.
        if (args.length != 4) {
            System.err.println("usage: SmbExample <host> <share> <user> <password>");
            System.exit(2);
        }
        String host = args[0];
        String shareName = args[1];
        // The session is declared after the connection, so try-with-resources closes the session
        // first and the connection last.
        try (SmbConnection connection = SmbConnection.connect(host, SmbConfig.defaults());
                SmbSession session = connection.login(SmbCredentials.of(args[2], args[3]))) {
            System.out.println("connected to " + host + " with " + connection.dialect());

            // Share enumeration needs the IPC share and its srvsvc pipe; both are closed before
            // the disk share is opened.
            try (SmbPipeShare ipc = session.connectIpc(); SmbNamedPipe srvsvc = ipc.openPipe("srvsvc")) {
                System.out.println("shares:");
                for (SmbShareInfo info : ShareEnumerator.enumerate(srvsvc, host)) {
                    System.out.println("  " + info.name() + (info.isIpc() ? " (IPC)" : info.isDisk() ? " (disk)" : ""));
                }
            }

            try (SmbShare share = session.connectShare(shareName)) {
                System.out.println("root of " + share.unc("") + ":");
                for (SmbFileInfo entry : share.list("")) {
                    System.out.println("  " + entry);
                }

                String name = "garnolia-example.txt";
                byte[] text = ("written by SmbExample at " + java.time.Instant.now()).getBytes(StandardCharsets.UTF_8);
                // FILE_OVERWRITE_IF creates the file or replaces an existing one, so repeated runs
                // leave only the newest text.
                try (SmbOutputStream out = new SmbOutputStream(
                        share.open(name, NtCreate.ACCESS_READ_WRITE, NtCreate.FILE_OVERWRITE_IF, 0), true)) {
                    out.write(text);
                }
                System.out.println("wrote " + text.length + " bytes to " + share.unc(name));

                ByteArrayOutputStream back = new ByteArrayOutputStream();
                // FILE_OPEN needs the file to exist, which the write just above ensures.
                try (SmbInputStream in = new SmbInputStream(
                        share.open(name, NtCreate.ACCESS_READ, NtCreate.FILE_OPEN, 0), true)) {
                    in.transferTo(back);
                }
                System.out.println("read back: " + back.toString(StandardCharsets.UTF_8));
            }
        }
    }
}
