package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;

public class SocketFactoryUDP implements ISocketFactory
{
        @Override
        public ISocketFactory.SocketType getSocketType()
        {
                return ISocketFactory.SocketType.UDP;
        }

        @Override
        public ISocket createSocket(InetAddress remoteAddr, int remotePort) throws IOException
        {
                final boolean localMode = remoteAddr.getHostAddress().startsWith("127.0.0.1");

                // For example, remote port 5000 gives local port 15000, the same offset
                // SocketServerUDP adds to find its peer.
                final int localPort = remotePort + 10000;
                final InetAddress localAddress = localMode ? InetAddress.getByName("127.0.0.2") : SocketUDP
                        .getSystemEthernetAddress();

                int bytesTX = 1024 * 1024 * 2;
                int bytesRX = 1024 * 1024 * 128;
                return new SocketUDP(bytesRX, bytesTX, localAddress, localPort, remoteAddr, remotePort);
        }

        @Override
        public IServerSocket createSocketServer(InetAddress remoteAddress, int portLocal) throws IOException
        {
                return new SocketServerUDP(remoteAddress, portLocal);
        }

}
