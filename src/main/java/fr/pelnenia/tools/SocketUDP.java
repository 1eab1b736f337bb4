/*
 * Owns one native UDP socket handle and a pair of direct, native-ordered buffers that callers fill
 * or drain directly. The handle is -1 whenever the socket is closed. open always closes first, so
 * reopening releases the old handle. send transmits the TX buffer's written bytes. receive waits
 * for data, then loads one datagram into the RX buffer and leaves it flipped for reading. Both
 * report failure as false and log a warning.
 */
package fr.pelnenia.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketUDP
{
        private final Logger   logger              = Logger.getLogger(getClass().getName());
        private ByteBuffer     bufferTX            = null;
        private ByteBuffer     bufferRX            = null;
        /**
         * -1 means no native socket. isClosed and the guards in send and receive rely on this.
         */
        private int            handle              = -1;

        public SocketUDP(int bytesRX, int bytesTX, String address_local, int port_local, String address_remote,
                        int port_remote) throws Exception
        {
                logger.log(Level.WARNING, "Socket UDP: bytesRX=" + bytesRX + " bytesTX=" + bytesTX
                        + "  address_local=" + address_local + "  port_local=" + port_local + "  address_remote="
                        + address_remote + "  port_remote=" + port_remote);
                // The constructor logs its parameters at WARNING level, then fails with an
                // Exception that carries no message when open returns false.
                if (!open(bytesRX, bytesTX, address_local, port_local, address_remote, port_remote))
                        throw new Exception();
        }

        public ByteBuffer bufferTX()
        {
                return bufferTX;
        }

        public ByteBuffer bufferRX()
        {
                return bufferRX;
        }

        public boolean open(int bytesRX, int bytesTX, String address_local, int port_local, String address_remote,
                        int port_remote)
        {
                close();

                try
                {
                        bufferTX = ByteBuffer.allocateDirect(bytesTX);
                        bufferRX = ByteBuffer.allocateDirect(bytesRX);
                        // A limit of 0 makes remaining() zero before the first receive, so a
                        // reader finds no leftover bytes.
                        bufferRX.limit(0);
                }
                catch (Exception exception)
                {
                        logger.warning("Exception = " + exception.toString());
                        return false;
                }
                bufferTX.order(ByteOrder.nativeOrder());
                bufferRX.order(ByteOrder.nativeOrder());

                // Sockets returns -1 both when the native create fails and when the library is not
                // open.
                handle = Sockets.instance().create(address_local, port_local, address_remote, port_remote);

                if (handle == -1)
                {
                        logger.warning("handle == -1");
                        return false;
                }

                if (!Sockets.instance().start(handle))
                {
                        logger.warning("Sockets.instance().start(" + handle + ") == false");
                        return false;
                }

                return true;
        }

        public boolean isClosed()
        {
                return handle == -1;
        }
        public void close()
        {
                // Native teardown runs as abort, stop, destroy, and only while a handle is held.
                // Calling close twice is harmless.
                if (handle != -1)
                {
                        Sockets.instance().abort(handle);
                        Sockets.instance().stop(handle);
                        Sockets.instance().destroy(handle);
                        handle = -1;
                }
                // With the buffers nulled, send and receive return false after close, and callers
                // of bufferTX or bufferRX get null.
                bufferTX = null;
                bufferRX = null;
        }

        public boolean send()
        {
                if (bufferTX == null)
                {
                        logger.warning("bufferTX == null");
                        return false;
                }
                if (handle == -1)
                {
                        logger.warning("handle == -1");
                        return false;
                }
                // After the flip, limit equals the number of bytes put and position is 0. For
                // example, putting 100 bytes makes bytes 100.
                bufferTX.flip();
                final int bytes = bufferTX.limit();
                final int[] sent = { 0 };
                if (!Sockets.instance().send(handle, bufferTX, bytes, sent))
                {
                        logger.warning("Sockets.instance().send(" + handle + ", bufferTX, " + bytes + ", sent) == false");
                        return false;
                }
                // A partial send counts as a failure, even though the native call succeeded.
                if (sent[0] != bytes)
                {
                        logger.warning(sent[0] + " != " + bytes);
                        return false;
                }
                // Position returns to 0 while the limit stays. The next write clears the buffer
                // anyway.
                bufferTX.rewind();
                return true;
        }

        public boolean receive()
        {
                if (bufferRX == null)
                {
                        logger.warning("bufferRX == null");
                        return false;
                }
                if (handle == -1)
                {
                        logger.warning("handle == -1");
                        return false;
                }
                // One-element arrays act as out-parameters for the native layer, and the same
                // pattern is used in send.
                boolean[] aborted = { false };
                // If wait reports an abort, the receive fails just as if wait itself had failed.
                if (!Sockets.instance().wait(handle, aborted))
                {
                        logger.warning("Sockets.instance().wait(" + handle + ", aborted) == false");
                        return false;
                }
                if (aborted[0])
                {
                        logger.warning("aborted[0] == true");
                        return false;
                }
                bufferRX.clear();
                final int[] expected = { 0 };
                final int[] received = { 0 };
                if (!Sockets.instance().receive(handle, bufferRX, expected, received))
                {
                        logger.warning("Sockets.instance().receive(" + handle + ", bufferRX, expected, received) == false");
                        // Setting the limit to 0 on failure keeps stale bytes from a cleared
                        // buffer from being read as data.
                        bufferRX.limit(0);
                        return false;
                }
                if (received[0] != expected[0])
                {
                        logger.warning(received[0] + " != " + expected[0]);
                        bufferRX.limit(0);
                        return false;
                }
                // The native call fills the buffer without moving its Java position. Setting the
                // position to the expected length and flipping gives position 0 and limit equal to
                // that length, so a 1500-byte datagram yields limit 1500.
                bufferRX.position(expected[0]);
                bufferRX.flip();
                return true;
        }
}
