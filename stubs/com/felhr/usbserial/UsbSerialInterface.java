/*
 * Stand-in for felHR85's UsbSerial library (com.felhr.usbserial), which no registry here serves.
 * Only the members that mSOLEN calls. The constants are the values that a USB CDC SET_LINE_CODING
 * request carries (bDataBits, bCharFormat, bParityType).
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_7 = 7;
    /**
     * Here 0, as in CDC line coding; UsbSerial's STOP_BITS_1 is 1.
     */
    int STOP_BITS_1 = 0;
    int PARITY_EVEN = 2;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
