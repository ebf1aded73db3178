/*
 * Covers the IPC$ share: listing shares through the srvsvc pipe, opening a pipe that does not
 * exist, and DFS path resolution with its cache.
 */
package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import net.garnolia.client.dfs.DfsResolver;
import net.garnolia.client.msrpc.ShareEnumerator;

class SmbNamedPipeTest {

    @Test
    void srvsvcListsTheShares() throws Exception {
        try (SmbConnection c = TestServer.connect(SmbConfig.defaults());
                SmbSession s = c.login(TestServer.credentials());
                SmbPipeShare ipc = s.connectIpc();
                SmbNamedPipe srvsvc = ipc.openPipe("srvsvc")) {
            // The share enumeration goes over the already open srvsvc pipe and is given the
            // server's host name.
            List<SmbShareInfo> shares = ShareEnumerator.enumerate(srvsvc, TestServer.host());
            Map<String, Integer> types = new TreeMap<>();
            shares.forEach(i -> types.put(i.name(), i.type()));
            // An exact map shows the server has these four shares and no others, each with its
            // type.
            assertEquals(Map.of("data", SmbShareInfo.TYPE_DISK, "secure", SmbShareInfo.TYPE_DISK,
                    "dfsroot", SmbShareInfo.TYPE_DISK, "IPC$", SmbShareInfo.TYPE_IPC), types);
        }
    }

    @Test
    void missingPipe() throws Exception {
        try (SmbConnection c = TestServer.connect(SmbConfig.defaults());
                SmbSession s = c.login(TestServer.credentials());
                SmbPipeShare ipc = s.connectIpc()) {
            assertThrows(SmbNoSuchFileException.class, () -> ipc.openPipe("no-such-pipe"));
        }
    }

    @Test
    void dfsLinkResolvesToTheDataShareAndIsCached() throws Exception {
        String host = TestServer.host();
        DfsResolver resolver = new DfsResolver(SmbConfig.defaults());
        String path = "\\\\" + host + "\\dfsroot\\link\\dir\\file";
        String expected = "\\\\" + host + "\\data\\dir\\file";
        // session is declared outside the try so it is still in scope after its connection closes.
        SmbSession session;
        try (SmbConnection c = TestServer.connect(SmbConfig.defaults())) {
            session = c.login(TestServer.credentials());
            // A DFS link maps to the target share and keeps the rest of the path, while a path on
            // a plain share gives null.
            assertEquals(expected, resolver.resolve(session, path));
            assertNull(resolver.resolve(session, "\\\\" + host + "\\data\\dir\\file"));
        }
        // The connection is gone: only the cache can answer.
        assertEquals(expected, resolver.resolve(session, path));
    }
}
