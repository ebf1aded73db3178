/*
 * Checks that MemorySocket.newPair links two sockets: bytes written on either side arrive in order
 * on the other, and closing one side gives the other end-of-stream.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class MemorySocketTest {

	@Test
	void carriesBytesBothWaysAndEndsWithEof() throws Exception {
		MemorySocket[] pair = MemorySocket.newPair();
		pair[0].getOutputStream().write(new byte[] {1, 2});
		pair[1].getOutputStream().write(3);

		InputStream in1 = pair[1].getInputStream();
		assertEquals(1, in1.read());
		assertEquals(2, in1.read());
		assertEquals(3, pair[0].getInputStream().read());

		// Closing pair[0] must give -1 on pair[1]'s stream once the bytes already written have
		// been read.
		pair[0].close();
		assertEquals(-1, in1.read());
	}
}
