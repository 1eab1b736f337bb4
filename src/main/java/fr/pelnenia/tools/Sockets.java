/*
 * Holds one process-wide gateway to the native strmsckt library behind a ready flag. Until open
 * succeeds, or after close, create returns -1, start, send, wait and receive return false, and
 * destroy, stop and abort do nothing.
 */
package fr.pelnenia.tools;

import java.nio.ByteBuffer;

public class Sockets
{
        private static Sockets instance       = new Sockets();
        private final strmsckt strmsckt = new strmsckt();
        /**
         * Not synchronized, so open and close are not guarded against concurrent callers.
         */
        private boolean        ready        = false;

        private Sockets()
        {
        }

        public static Sockets instance()
        {
                return instance;
        }

        public boolean open()
        {
                // When a native open fails, ready stays false, and the next call tries again.
                if (!ready)
                        ready = strmsckt.open();
                return ready;
        }
                
        /**
         * Handles still held by SocketUDP instances are not destroyed here. Their later calls
         * simply fail once ready is false.
         */
        public void close()
        {
                if (ready)
                {
                        strmsckt.close();
                        ready = false;
                }
        }

        public int create(String address_local, int port_local, String address_remote, int port_remote)
        {
                return ready ? strmsckt.create(address_local,port_local,address_remote,port_remote) : -1;
        }

        public void destroy(int handle)
        {
                if (ready)
                   strmsckt.destroy(handle);
        }

        public boolean start(int handle)
        {
                return ready ? strmsckt.start(handle) : false;
        }

        public void stop(int handle)
        {
                if (ready)
                   strmsckt.stop(handle);
        }

        public void abort(int handle)
        {
                if (ready)
                   strmsckt.abort(handle);
        }

        public boolean send(int handle, ByteBuffer buffer, int bytes, int sent[])
        {
                return ready ? strmsckt.send(handle, buffer, bytes, sent) : false;
        }

        public boolean wait(int handle, boolean aborted[])
        {
                return ready ? strmsckt.wait(handle, aborted) : false;
        }

        public boolean receive(int handle, ByteBuffer buffer, int expected[], int received[])
        {
                return ready ? strmsckt.receive(handle,buffer,expected,received) : false;
        }
}
