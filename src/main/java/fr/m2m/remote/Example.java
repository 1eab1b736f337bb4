/*
 * Runs a length-prefixed echo over the UDP socket factory. It opens a server and a client on the
 * given address and port. For each message argument, the client sends a 4-byte length and then the
 * bytes; the server reads the length, reads that many bytes and writes them back; the client
 * prints the echo. Both sockets are closed in the finally block even if an exchange fails.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class Example
{
        public static void main(String[] args) throws IOException
        {
                if (args.length < 3)
                {
                        System.err.println("usage: Example ADDRESS PORT MESSAGE...");
                        System.exit(1);
                }
                final InetAddress address = InetAddress.getByName(args[0]);
                final int port = Integer.parseInt(args[1]);
                final SocketFactoryUDP factory = new SocketFactoryUDP();
                final ISocket server = factory.createSocketServer(address, port).accept();
                final ISocket client = factory.createSocket(address, port);
                try
                {
                        for (int i = 2; i < args.length; i++)
                        {
                                final byte[] message = args[i].getBytes();
                                // ByteBuffer is big-endian by default, so "hi" gives 00 00 00 02;
                                // flip sets position 0 and limit 4 so exactly those four bytes are
                                // written.
                                client.write(ByteBuffer.allocate(4).putInt(message.length).flip());
                                client.write(message);

                                final byte[] length = new byte[4];
                                server.read(length);
                                final byte[] received = new byte[ByteBuffer.wrap(length).getInt()];
                                server.read(received);
                                server.write(received);

                                final byte[] echo = new byte[message.length];
                                client.read(echo);
                                System.out.println(new String(echo));
                        }
                }
                finally
                {
                        client.close();
                        server.close();
                }
        }
}
