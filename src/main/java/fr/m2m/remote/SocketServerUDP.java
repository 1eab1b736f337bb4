/*
 * Stands in for a listening socket over UDP, with no listening step. The constructor fixes both
 * ends at once, using the factory's address and port-offset rules, and accept hands back a socket
 * bound to those ends.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;

public class SocketServerUDP implements IServerSocket
{
        private final int localPort;
        private final InetAddress localAddress;
        private final int remotePort;
        private final InetAddress remoteAddress;

        public SocketServerUDP(InetAddress remoteAddress, int localPort) throws IOException
        {
                final boolean localMode = remoteAddress.getHostAddress().startsWith("127.0.0.1");

                this.localPort = localPort;
                this.localAddress = localMode ? InetAddress.getByName("127.0.0.1") : SocketUDP
                        .getSystemEthernetAddress();

                this.remotePort = localPort + 10000;
                this.remoteAddress = localMode ? InetAddress.getByName("127.0.0.2") : remoteAddress;
        }

        /**
         * Each call builds a fresh SocketUDP on the same fixed local and remote endpoints, using
         * the 16 MiB default buffers.
         */
        public ISocket accept() throws IOException
        {
                return new SocketUDP(localAddress, localPort, remoteAddress, remotePort);
        }

        public void close() throws IOException
        {
        }

}
