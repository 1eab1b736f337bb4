/*
 * Exercises the UDP factory over loopback. It checks that reads ignore write boundaries, including
 * for a payload far beyond one datagram. It checks that an oversized message is rejected without
 * corrupting later reads, and that close wakes a blocked reader. It also checks that accepting a
 * server twice fails, as does a client whose port would pass 65535. Each test picks a fresh port
 * with freePort and closes its sockets in finally.
 */
package fr.m2m.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SocketFactoryUDPTest
{
        private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
        private final SocketFactoryUDP factory = new SocketFactoryUDP();

        /** A free server port whose client port, 10000 above it, is valid too. */
        private static int freePort() throws IOException
        {
                // Port 0 lets the system choose, and the loop retries until the port is at most
                // 55535; for example, 55536 plus 10000 gives 65536, past the last valid port. The
                // probe is closed on return, so the port is unbound again.
                while (true)
                {
                        try (DatagramSocket probe = new DatagramSocket(0))
                        {
                                if (probe.getLocalPort() <= 55535)
                                        return probe.getLocalPort();
                        }
                }
        }

        private static byte[] read(ISocket socket, int bytes) throws IOException
        {
                final byte[] data = new byte[bytes];
                socket.read(data);
                return data;
        }

        @Test
        public void messagesCrossTheLinkWholeAndInOrder() throws Exception
        {
                final int port = freePort();
                final ISocket server = factory.createSocketServer(LOCAL, port).accept();
                final ISocket client = factory.createSocket(LOCAL, port);
                try
                {
                        client.write("hello".getBytes());
                        client.write(ByteBuffer.wrap("world!".getBytes()));
                        // The 5-byte and 6-byte writes come back as 3, 7 and 1 bytes, so reads
                        // must join and split messages rather than follow datagrams.
                        assertArrayEquals("hel".getBytes(), read(server, 3));
                        assertArrayEquals("loworld".getBytes(), read(server, 7));
                        assertArrayEquals("!".getBytes(), read(server, 1));

                        // 1,500,000 bytes is far more than one UDP datagram can carry, so this
                        // checks that a large write arrives whole and in order; seed 1 keeps the
                        // data repeatable.
                        final byte[] large = new byte[1500000];
                        new Random(1).nextBytes(large);
                        server.write(ByteBuffer.wrap("ok".getBytes()));
                        server.write(large);
                        assertArrayEquals("ok".getBytes(), read(client, 2));
                        assertArrayEquals(large, read(client, large.length));
                }
                finally
                {
                        client.close();
                        server.close();
                }
        }

        @Test
        public void aMessageLargerThanTheBufferFailsAndLeavesNoBytesBehind() throws Exception
        {
                final int port = freePort();
                // Built directly with 4 and 4 as its first two arguments, this server cannot take
                // the 8-byte "too long", so its read must fail and the next 2-byte "ok" must
                // arrive alone.
                final ISocket server = new SocketUDP(4, 4, LOCAL, port, InetAddress.getByName("127.0.0.2"), port + 10000);
                final ISocket client = factory.createSocket(LOCAL, port);
                try
                {
                        client.write("too long".getBytes());
                        assertThrows(IOException.class, () -> read(server, 1));
                        client.write("ok".getBytes());
                        assertArrayEquals("ok".getBytes(), read(server, 2));
                }
                finally
                {
                        client.close();
                        server.close();
                }
        }

        @Test
        public void closeWakesABlockedRead() throws Exception
        {
                final ISocket server = factory.createSocketServer(LOCAL, freePort()).accept();
                final AtomicReference<Exception> failure = new AtomicReference<>();
                // The reader thread blocks in read; its exception is stored in an AtomicReference
                // because it cannot propagate out of run.
                final Thread reader = new Thread(() ->
                {
                        try
                        {
                                read(server, 1);
                        }
                        catch (Exception e)
                        {
                                failure.set(e);
                        }
                });
                reader.start();
                // The 300 ms pause lets the reader block before close, and the 5-second join keeps
                // the test from hanging if close does not wake it.
                Thread.sleep(300);
                server.close();
                reader.join(5000);
                assertFalse(reader.isAlive());
                assertTrue(failure.get() instanceof IOException);
                assertTrue(server.isClosed());
        }

        @Test
        public void linksThatCannotBindFail() throws Exception
        {
                final IServerSocket serverSocket = factory.createSocketServer(LOCAL, freePort());
                final ISocket server = serverSocket.accept();
                try
                {
                        // One server socket yields one link, so a second accept must fail.
                        assertThrows(IOException.class, serverSocket::accept);
                        // The client's port would be 70000
                        assertThrows(IOException.class, () -> factory.createSocket(LOCAL, 60000));
                }
                finally
                {
                        server.close();
                }
        }
}
