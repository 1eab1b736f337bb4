/*
 * Declares JNI entry points into the strmsckt native library, which is loaded when the class
 * initialises. Sockets are named by int handles, and counts and abort flags come back through
 * one-element arrays.
 */
package fr.pelnenia.tools;

import java.nio.ByteBuffer;

public class strmsckt
{
  static {System.loadLibrary("strmsckt");}
  
  
  public native boolean open();
  
  public native void close();
  
  public native int create(String address_local, int port_local, String address_remote, int port_remote);

  public native void destroy(int handle);

  public native boolean start(int handle);

  public native void stop(int handle);

  public native void abort(int handle);

  public native boolean send(int handle, ByteBuffer buffer, int bytes, int[] sent);

  public native boolean wait(int handle, boolean[] aborted);
  
  public native boolean receive(int handle, ByteBuffer buffer, int[] expected, int[] received);
}
