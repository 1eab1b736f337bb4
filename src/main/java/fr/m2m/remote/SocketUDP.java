/*
 * Adapts the native-backed UDP socket in fr.pelnenia.tools to the remote layer's stream-like
 * ISocket. Construction makes sure the shared Sockets library is open before creating the
 * underlying socket. Reads pull as many received datagrams as needed to fill the caller's array,
 * keeping any surplus in the RX buffer for the next read. Each write copies the payload into the
 * TX buffer and sends it with a single send call.
 */
package fr.m2m.remote;

import fr.pelnenia.tools.Sockets;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

public class SocketUDP implements ISocket
{
        /**
         * Kept only so getRemoteInetAddress can report it. The underlying socket receives it as a
         * host string.
         */
        final InetAddress                   remoteAddr;
        private final fr.pelnenia.tools.SocketUDP socket;

        public SocketUDP(InetAddress localAddr, int localPort, InetAddress remoteAddr, int remotePort) throws IOException
        {
                // Uses 16 MiB for both the RX and TX buffers. The client factory instead passes
                // 128 MiB RX and 2 MiB TX.
                this(1024 * 1024 * 16, 1024 * 1024 * 16, localAddr, localPort, remoteAddr, remotePort);
        }

        public SocketUDP(int bytesRX, int bytesTX, InetAddress localAddr, int localPort, InetAddress remoteAddr,
                        int remotePort) throws IOException
        {
                this.remoteAddr = remoteAddr;
                // Sockets.open is idempotent, so every construction after the first just confirms
                // the library is still ready.
                if (!Sockets.instance().open())
                        throw new RuntimeException("Fail to open Sockets !");
                try
                {
                        socket = new fr.pelnenia.tools.SocketUDP(bytesRX, bytesTX, localAddr.getHostAddress(), localPort,
                                remoteAddr.getHostAddress(), remotePort);
                }
                catch (Exception e)
                {
                        // The tools socket signals failure with a bare Exception, which is wrapped
                        // here to fit the IOException contract.
                        throw new IOException(e);
                }
        }

        /**
         * Walks the interfaces in enumeration order and returns the first IPv4 address of the
         * first interface that is up, not loopback, not virtual, and named with an eth prefix. It
         * returns null when nothing matches, and callers pass that null on as the bind address.
         */
        public static InetAddress getSystemEthernetAddress()
        {
                try
                {
                        final Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();

                        while (ni.hasMoreElements())
                        {
                                final NetworkInterface networkInterface = ni.nextElement();
                                if (!networkInterface.isUp() || networkInterface.isLoopback()
                                                || networkInterface.isVirtual())
                                        continue;

                                if (!networkInterface.getName().startsWith("eth"))
                                        continue;

                                final Enumeration<InetAddress> e = networkInterface.getInetAddresses();
                                while (e.hasMoreElements())
                                {
                                        final InetAddress addr = e.nextElement();
                                        if (!(addr instanceof Inet4Address))
                                                continue;

                                        return addr;
                                }
                        }
                }
                catch (SocketException e)
                {
                        throw new RuntimeException(e);
                }

                return null;
        }

        /**
         * Queries the system interfaces again on every call rather than returning the address
         * given to the constructor.
         */
        public InetAddress getInetAddress()
        {
                return getSystemEthernetAddress();
        }

        public InetAddress getRemoteInetAddress()
        {
                return remoteAddr;
        }

        /**
         * Blocks until data is completely filled or a receive fails. Datagram boundaries are
         * ignored, so the bytes form one continuous stream.
         */
        public void read(byte[] data) throws IOException
        {
                int offset = 0;
                int size = data.length;
                // Consume what is left of the previous datagram first
                if (socket.bufferRX().remaining() > 0 && size > 0)
                {
                        int remaining = Math.min(socket.bufferRX().remaining(), size);
                        socket.bufferRX().get(data, offset, remaining);
                        size -= remaining;
                        offset += remaining;
                }
                while (size > 0 && socket.receive())
                {
                        // After receive, position is 0, so limit is the datagram length. For
                        // example, with 100 bytes wanted and two 60-byte datagrams, the second
                        // contributes 40 bytes and leaves 20 for the next read.
                        final int count = Math.min(socket.bufferRX().limit(), size);
                        if (count > 0)
                                socket.bufferRX().get(data, offset, count);
                        size -= count;
                        offset += count;
                }
                // Reached when receive returned false before the array was full. Bytes already
                // copied stay in data, but the call still fails.
                if (size > 0)
                        throw new IOException("Fail to get all data !");
        }

        public void write(byte[] data) throws IOException
        {
                // Clearing discards whatever the last send left. ByteBuffer.put throws
                // BufferOverflowException if data is larger than the TX capacity.
                socket.bufferTX().clear();
                socket.bufferTX().put(data);
                if (!socket.send())
                        throw new IOException("Fail to send all data !");
        }

        public void write(ByteBuffer buffer) throws IOException
        {
                socket.bufferTX().clear();
                // This put consumes the caller's buffer from its position to its limit and
                // advances its position by that many bytes.
                socket.bufferTX().put(buffer);
                if (!socket.send())
                        throw new IOException("Fail to send all data !");
        }

        public boolean isClosed()
        {
                return socket.isClosed();
        }

        public void close() throws IOException
        {
                socket.close();
        }

}
