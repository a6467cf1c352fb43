/*
 * Stand-in for android.net.LocalSocket under Robolectric, whose connect always fails: a shadow,
 * registered in robolectric.properties, over java.nio's UNIX-domain SocketChannel (FILESYSTEM
 * namespace). Its streams read and write the channel directly, so a write goes through while
 * another thread waits in a read; close() ends that read. Like LocalSocket, a socket that never
 * connected has no streams.
 */
package com.elvetro.usbng.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Opens a fresh channel on every call with no already-connected check, unlike LocalSocket,
        // which throws an IOException when it is connected already.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        checkCreated();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        checkCreated();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining())
                    channel.write(buf);
            }
        };
    }

    private void checkCreated() throws IOException {
        if (channel == null)
            throw new IOException("socket not created");
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null)
            channel.close();
    }
}
