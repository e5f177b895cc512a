/*
 * Holds one socket conversation driven by two threads. send, called by the user of the client,
 * stores the bytes and handler and opens a non-blocking connection under the object lock. run is
 * the selector loop, meant for its own thread; it registers that channel, finishes the connect,
 * writes every byte and then reads. Any I/O error, server close or finished conversation closes
 * the channel and selector, which ends the loop.
 */
package kz.alnenia.nio;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import kz.alnenia.R;
import kz.alnenia.app.MyApplication;
import kz.alnenia.listeners.NioExceptionListener;

/**
 * Non-blocking client of the payment socket server (host and port are settings). The server
 * answers with lines of JSON; each line goes to the handler, and the connection closes once the
 * handler says the conversation is over.
 */
public class NioClient implements Runnable {
    private static final String TAG = "AlneNia.NioClient";

    private final String host;
    private final int port;
    private final Selector selector;
    private final NioExceptionListener exceptionListener;

    private SocketChannel channel;
    private ByteBuffer pendingData;
    private RspHandler handler;
    /**
     * Holds the bytes of a line not yet ended. It lives across reads, so a line split over two
     * reads is joined.
     */
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final ByteBuffer readBuffer = ByteBuffer.allocate(1024);

    public NioClient(NioExceptionListener exceptionListener) throws IOException {
        Context context = MyApplication.getAppContext();
        this.host = context.getString(R.string.socket_host);
        this.port = context.getResources().getInteger(R.integer.socket_port);
        this.exceptionListener = exceptionListener;
        this.selector = Selector.open();
    }

    public void send(byte[] data, RspHandler handler) throws IOException {
        synchronized (this) {
            this.handler = handler;
            this.pendingData = ByteBuffer.wrap(data);
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(host, port));
        }
        // Wakes the selector out of select so the loop comes round and registers the new channel.
        selector.wakeup();
    }

    @Override
    public void run() {
        try {
            while (selector.isOpen()) {
                synchronized (this) {
                    // keyFor is null only for a channel not yet registered here, so each channel
                    // is registered once.
                    if (channel != null && channel.keyFor(selector) == null) {
                        // A connection to this machine may be made at once
                        channel.register(selector, channel.isConnected() ? SelectionKey.OP_WRITE : SelectionKey.OP_CONNECT);
                    }
                }
                selector.select();

                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // The selector does not clear its selected set, so without this removal the
                    // key would be handled again on the next pass.
                    keys.remove();
                    if (!key.isValid()) continue;

                    if (key.isConnectable()) {
                        finishConnection(key);
                    } else if (key.isWritable()) {
                        write(key);
                    } else if (key.isReadable()) {
                        read(key);
                    }
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "Socket client error", ex);
            // Closing the selector ends the while loop; the listener is not told on this path.
            close();
        }
    }

    private void finishConnection(SelectionKey key) {
        try {
            channel.finishConnect();
        } catch (IOException ex) {
            Log.e(TAG, "Could not connect to " + host + ":" + port, ex);
            close();
            // close shuts the selector first, so the loop ends once the listener has been told.
            exceptionListener.onFinishConnectionException();
            return;
        }
        key.interestOps(SelectionKey.OP_WRITE);
    }

    private void write(SelectionKey key) throws IOException {
        // A write may take only part of the buffer. The key then stays on OP_WRITE and the rest
        // goes on a later pass.
        channel.write(pendingData);
        if (!pendingData.hasRemaining()) {
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    private void read(SelectionKey key) throws IOException {
        readBuffer.clear();
        int numRead = channel.read(readBuffer);
        // -1 means the server closed its end, so the client closes too without calling the
        // handler.
        if (numRead == -1) {
            close();
            return;
        }

        // Every complete line is one reply
        for (int i = 0; i < numRead; i++) {
            // The absolute get reads byte i without moving the buffer position. With {a}\n{b read,
            // {a} is handed over and {b waits in line for the next read.
            byte b = readBuffer.get(i);
            if (b != '\n') {
                line.write(b);
            } else if (line.size() > 0) {
                byte[] rsp = line.toByteArray();
                line.reset();
                if (handler.handleResponse(rsp)) {
                    close();
                    return;
                }
            }
        }
    }

    private void close() {
        try {
            if (channel != null) channel.close();
            selector.close();
        } catch (IOException ex) {
            Log.e(TAG, "Could not close the socket", ex);
        }
    }
}
