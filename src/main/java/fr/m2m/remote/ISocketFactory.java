/*
 * Builds client sockets and server sockets for one transport, which getSocketType reports; UDP is
 * the only listed type.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;

public interface ISocketFactory
{
        enum SocketType
        {
                UDP
        }

        SocketType getSocketType();

        ISocket createSocket(InetAddress remoteAddr, int remotePort) throws IOException;

        IServerSocket createSocketServer(InetAddress remoteAddress, int portLocal) throws IOException;
}
