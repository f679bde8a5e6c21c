/*
 * Keeps one Bluetooth serial link to a printer and reports each change to the handler given at
 * construction. connect() drops both worker threads, then a ConnectThread opens the RFCOMM socket
 * away from the caller's thread. On success connected() hands the socket to a ConnectedThread,
 * sends the device name and sets state 3; on failure connectionFailed() sets state 0 and sends
 * message 7. The ConnectedThread only reads, so a closed or broken socket ends its loop and calls
 * connectionLost(). mState and both thread fields are shared with the workers and change only
 * inside methods synchronized on the service.
 */
package selmetro.com.visualplus;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial-port (SPP) connection to a Bluetooth printer. Connecting runs on its own thread, and the
 * state changes go back to PrintActivity's handler.
 */
class BluetoothService {
    private static final String TAG = "BluetoothService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States, as PrintActivity reads them: only 3 counts as connected
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    // Messages to the handler
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_CONNECTION_LOST = 6;
    static final int MESSAGE_UNABLE_CONNECT = 7;

    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    BluetoothService(Context context, Handler handler) {
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg1 carries the new state and arg2 is unused (-1); every call posts one message, even
        // when the state is unchanged.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    synchronized int getState() {
        return mState;
    }

    /**
     * Drops any connection and waits for connect().
     */
    synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * The earlier attempt or link is dropped first; the new ConnectThread does the blocking
     * connect, and its outcome arrives later through connected() or connectionFailed().
     */
    synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Called from ConnectThread once the socket is open; streams that cannot be obtained count as
     * a failed connection, and the name goes out in a Bundle under device_name before the state
     * turns to 3.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        try {
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            connectionFailed();
            return;
        }
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * Sends the bytes to the printer; does nothing unless connected.
     */
    void write(byte[] out) {
        // The thread reference is copied under the lock and the write runs outside it, so a slow
        // write does not hold up the synchronized state changes; nothing is sent while the state
        // is other than 3.
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Not synchronized itself, since its callers start() and connect() already hold the lock;
     * closing a socket makes the thread blocked on it leave its connect or read.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connectionFailed() {
        mConnectThread = null;
        setState(STATE_NONE);
        mHandler.obtainMessage(MESSAGE_UNABLE_CONNECT).sendToTarget();
    }

    /**
     * cancelThreads nulls mConnectedThread before closing the socket, so when the cancelled
     * thread's read then fails the identity check no longer matches and no lost-connection message
     * is sent.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        // A thread cancelled on purpose is no loss
        if (thread != mConnectedThread) return;
        mConnectedThread = null;
        setState(STATE_NONE);
        mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect", e);
                cancel();
                connectionFailed();
                return;
            }
            connected(mmSocket, mmDevice);
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        // Reads what the printer sends back only to notice a lost connection
        public void run() {
            byte[] buffer = new byte[256];
            try {
                // read returns -1 at end of stream, which ends the loop just as an exception does;
                // the bytes read are discarded.
                while (mmInStream.read(buffer) >= 0) { }
            } catch (IOException e) {
                Log.i(TAG, "disconnected", e);
            }
            connectionLost(this);
        }

        /**
         * A failed write is only logged; the caller gets no error, and a broken link is reported
         * by run() instead.
         */
        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "write", e);
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }
}
