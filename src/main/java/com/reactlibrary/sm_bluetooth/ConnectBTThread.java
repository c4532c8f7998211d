/*
 * Runs a classic Bluetooth RFCOMM client on its own thread and reports to a Handler with JSON
 * payloads of a message and the device address. The constructor creates an insecure socket for the
 * service UUID. run() connects and posts what 0, then reads in a loop, posting each chunk as
 * Base64 in what 3 until the socket no longer reports connected, and then posts what 2. A failed
 * connect posts what 1 and closes the socket. sendMessage() and close() act on the same socket
 * while run() loops.
 */
package com.reactlibrary.sm_bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接传统蓝牙的线程
 */
public class ConnectBTThread extends Thread {
    private BluetoothDevice mBTDevice;
    private BluetoothSocket mBTSocket;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    private Handler mHandler;
    /**
     * When true, run() waits until data is buffered and then sleeps mReceiveSleepTime ms before
     * reading, so more of a message arrives in one read.
     */
    private boolean mReceiveSleep = false;
    private  int mReceiveSleepTime = 100;

    /**
     * Static, so a UUID given to one constructor becomes the default for every later instance
     * built with a null or empty uuid.
     */
    public static UUID STR_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public ConnectBTThread(BluetoothDevice device, Handler h,String uuid) {
        mBTDevice = device;
        mHandler = h;
        BluetoothSocket temp = null;
        try {
            if(uuid!=null && uuid.length()>0){
                STR_UUID = UUID.fromString(uuid);
            }
            // Any creation error, including a malformed uuid, leaves mBTSocket null, and run()
            // turns that into a what 1 report.
            temp = mBTDevice.createInsecureRfcommSocketToServiceRecord(STR_UUID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBTSocket = temp;
    }

    @Override
    public void run() {
        try {
            if (mBTSocket != null) {
                if (!mBTSocket.isConnected()) {
                    // Blocks until the link is made or fails with an IOException, which the outer
                    // catch handles.
                    mBTSocket.connect();
                    outStream = mBTSocket.getOutputStream();
                }
            } else {
                // No socket could be created: the connect has failed.
                throw new IOException("socket not created");
            }

            // Without a handler the thread ends here, and the socket stays open with no reader.
            if (mHandler == null)
                return;

            Message msg = new Message();
            msg.what = 0;
            msg.obj = getData("");
            mHandler.sendMessage(msg);

            // Run receiving
            while (mBTSocket != null
                    && mBTSocket.isConnected()) {
                byte[] readBuffer = new byte[1024];
                try {
                    inStream = mBTSocket.getInputStream();
                    if (mReceiveSleep) {
                        //接收休眠
                        while (inStream.available() == 0) ;     //循环判断数据缓存是否有数据
                        try {
                            Thread.sleep(mReceiveSleepTime);    //数据休眠，保证长度完整
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("waitting for instream");
                    // read blocks, and each call forwards at most 1024 bytes as one what 3
                    // message. The end of the stream ends the link like an IOException.
                    int length = inStream.read(readBuffer);
                    if (length < 0) {
                        close();
                    } else {
                        processBuffer(readBuffer, length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    close();
                }
            }

            // Reached when the socket stops reporting connected, for example after close(); what 2
            // marks the end of a link that was reported open.
            msg = new Message();
            msg.what = 2;
            msg.obj = getData("");
            mHandler.sendMessage(msg);
        } catch (IOException connectException) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = getData("");
            // mHandler may be null here, because the failure can come before the null check above.
            if (mHandler != null)
                mHandler.sendMessage(msg);
            try {
                if (mBTSocket != null)
                    mBTSocket.close();

            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            connectException.printStackTrace();
        }

        Log.e("eee", "run()运行结束...");
    }

    public boolean isSockConnect() {
        return mBTSocket != null && mBTSocket.isConnected();
    }

    public BluetoothDevice getDevice() {
        return mBTDevice;
    }



    /**
     * run() reads these on each loop pass, so a change applies from the next read.
     */
    public void setReceiveSleep(boolean flag, int sleepTime) {
        mReceiveSleep = flag;
        mReceiveSleepTime = sleepTime;
    }

    /**
     * Decodes the Base64 text and writes all bytes in one call, without chunking. Nothing is sent
     * unless the socket reports connected.
     */
    public void sendMessage(String message) {
        // Send out the byte
        if (mBTSocket != null && mBTSocket.isConnected()) {
            try {
                byte[] bytes = Base64.decode(message, Base64.NO_WRAP);
                outStream.write(bytes);
            } catch (IOException e) {
                Log.e("error", "ON RESUME: Exception during write.", e);
            }
        }

    }


    private void processBuffer(byte[] buffer, int length) {
        // Copies only the bytes read; a 7-byte read yields 7 encoded bytes, not the whole
        // 1024-byte buffer.
        byte[] receivedMessage = new byte[length];
        for (int i = 0; i < length; i++)
            receivedMessage[i] = buffer[i];
        Message msg = Message.obtain();
        msg.what = 3;

        msg.obj = getData(Base64.encodeToString(receivedMessage, Base64.NO_WRAP));
        mHandler.sendMessage(msg);
    }

    /**
     * Closing the socket aborts a blocking read in run() with an IOException, after which the
     * receive loop ends. Exceptions here are ignored.
     */
    public void close() {
        Log.d("ReactNativeJS", "关闭蓝牙连接");
        try {
            if (mBTSocket != null) {
                mBTSocket.close();
            }
        } catch (Exception eq) {
        }
    }

    private JSONObject getData(String message) {
        JSONObject info = new JSONObject();
        try {
            info.put("message", message);
            info.put("device", mBTDevice.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
