/*
 * Stand-in for felHR85's UsbSerial library (com.felhr.usbserial), which no registry here serves.
 * A plain USB CDC serial driver over Android's USB host API, with only the members that mSOLEN
 * calls: the data interface's bulk endpoints carry the bytes, the line settings go out as CDC
 * class requests (SET_LINE_CODING, SET_CONTROL_LINE_STATE) to the communication interface.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    private static final int CDC_CONTROL_INTERFACE = 0;
    private static final int TIMEOUT = 5000;

    private final UsbDeviceConnection connection;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    // dwDTERate (little endian), bCharFormat, bParityType, bDataBits: 9600 8N1
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};
    private int controlLines;
    private volatile UsbRequest readRequest;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        inEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
    }

    public static boolean isSupported(UsbDevice device) {
        return dataInterface(device) != null;
    }

    /** null when there is no connection or the device has no CDC data interface. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Only a CDC data interface is looked for in this stub, which also decides isSupported.
        // The library's createUsbSerialDevice also picks FTDI, CP210x, CH34x and PL2303 drivers by
        // vendor and product id.
        UsbInterface dataInterface = dataInterface(device);
        if (connection == null || dataInterface == null)
            return null;
        return new UsbSerialDevice(connection, dataInterface);
    }

    private static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && bulkEndpoint(intf, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(intf, UsbConstants.USB_DIR_OUT) != null)
                return intf;
        }
        return null;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction)
                return endpoint;
        }
        return null;
    }

    public boolean open() {
        return connection.claimInterface(dataInterface, true);
    }

    public void setBaudRate(int baudRate) {
        lineCoding[0] = (byte) baudRate;
        lineCoding[1] = (byte) (baudRate >> 8);
        lineCoding[2] = (byte) (baudRate >> 16);
        lineCoding[3] = (byte) (baudRate >> 24);
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        setLineCoding();
    }

    public void setFlowControl(int flowControl) {
        // CDC has no flow control request: the line always runs without it
    }

    public void setDTR(boolean state) {
        setControlLine(1, state);
    }

    public void setRTS(boolean state) {
        setControlLine(2, state);
    }

    /** Hands each chunk that arrives on the IN endpoint to the callback, on a thread of its own. */
    public void read(final UsbReadCallback callback) {
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        readRequest = request;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (readRequest == request && request.queue(buffer, buffer.capacity())
                        && connection.requestWait() == request) {
                    if (buffer.position() > 0)
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    buffer.clear();
                }
            }
        }).start();
    }

    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    public void close() {
        UsbRequest request = readRequest;
        if (request != null) {
            readRequest = null;
            request.cancel();
            request.close();
        }
        connection.releaseInterface(dataInterface);
    }

    private void setLineCoding() {
        connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_LINE_CODING, 0, CDC_CONTROL_INTERFACE,
                lineCoding, lineCoding.length, TIMEOUT);
    }

    private void setControlLine(int line, boolean state) {
        controlLines = state ? controlLines | line : controlLines & ~line;
        connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_CONTROL_LINE_STATE, controlLines,
                CDC_CONTROL_INTERFACE, null, 0, TIMEOUT);
    }
}
