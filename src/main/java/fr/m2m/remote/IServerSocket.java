/*
 * Server side of a link: accept yields an ISocket, and close releases the server.
 */
package fr.m2m.remote;

import java.io.IOException;

public interface IServerSocket
{
        ISocket accept() throws IOException;

        void close() throws IOException;
}
