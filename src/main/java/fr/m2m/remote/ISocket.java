/*
 * A two-way byte link to a peer; the tests expect read to fill the whole array and close to wake a
 * blocked read.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public interface ISocket
{
        InetAddress getInetAddress();

        InetAddress getRemoteInetAddress();

        void read(byte[] data) throws IOException;

        void write(byte[] data) throws IOException;

        void write(ByteBuffer buffer) throws IOException;

        boolean isClosed();

        void close() throws IOException;
}
