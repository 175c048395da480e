/*
 * Reads one electricity meter through a USB serial head, as a state machine that a polling loop in
 * onHandleIntent runs on the IntentService worker thread. The loop opens the port, sends a sign-on
 * request and waits for an identification line. It then sends an ACK message that picks the read
 * mode, switches the baud rate and collects one block from STX through ETX and its check byte. If
 * the check passes, the block goes into a file under Documents/mSOLEN. The read callback fills
 * prtBuff and sets volatile flags that the loop polls, and results go out through the
 * ResultReceiver and notifications until a stop broadcast ends the run.
 */
package pl.com.ixnetia.msolen;

import android.Manifest;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MeterReaderService extends IntentService {

    /**
     * Result codes sent here: 1 is an error carrying ErrorCode (-1 no USB device, -2 no header
     * after three tries, -4 check byte mismatch, -5 file not written, -6 port not opened, -7 no
     * serial driver, -8 data timeout); 2 means the file was saved, 4 carries the byte count and 5
     * carries the meter type and number.
     */
    private ResultReceiver rec;
    /**
     * Null means not registered; onHandleIntent registers it once and ReleasePort unregisters it
     * and sets it back to null.
     */
    private StopReceiver receiver;
    /**
     * Start of the current wait, used by the state 1 delay and the 3000 ms sign-on timeout in
     * state 5.
     */
    private long LastTime;
    /**
     * Time of the last progress report; state 7 gives up 5000 ms after it.
     */
    private long LastTerminalTime;
    /**
     * Character at index 4 of the header; it is sent back in the ACK message and picks the baud
     * rate in state 9.
     */
    private String SpeedID;
    private volatile String MeterType;
    private volatile String MeterNumber;
    /**
     * Identification line from "/POZ" through its CRLF, written ahead of the data block in the
     * saved file.
     */
    private String Header;
    /**
     * Text of the last command sent; the callback removes it from prtBuff until an STX arrives.
     */
    private volatile String lastCommand;
    /**
     * 0 ends the run, 1 delays, 2 finds the device, 3 opens the port, 4 sends sign-on, 5 waits for
     * the header, 6 sends the mode, 9 changes the baud rate, 7 receives data and 8 waits for stop;
     * the callback also reads it.
     */
    private volatile int MachineState = 0;
    /**
     * State 1 moves to this state once DelayTime ms have passed since LastTime.
     */
    private int NextStateAfterDelay;
    private long DelayTime;
    /**
     * Sign-on attempts so far, kept between 1 and 3 by states 4 and 5.
     */
    private int TryNo;
    private StringBuilder sbBuff = new StringBuilder();
    /**
     * All text received since the last ClearBuffer; the callback appends to it while the loop
     * reads it, and StringBuffer methods are synchronized.
     */
    private StringBuffer prtBuff = new StringBuffer();
    /**
     * Characters of one callback only, reset at its start.
     */
    private StringBuffer tmpBuff = new StringBuffer();
    /**
     * These three flags stay set until state 6 clears them before the data phase.
     */
    private volatile boolean GotSTX;
    private volatile boolean GotETX;
    private volatile boolean GotBCC;
    private volatile boolean GotHeader;
    private volatile boolean DataArrived;
    /**
     * Bytes received since state 9 zeroed it, reported to the receiver as "Bytes".
     */
    private volatile long DataCounter;
    private int MachineError;
    /**
     * 1000 to 1003 for CURRENT, ARCHIVE, FULL and EXTENDED, 0 for anything else; state 6 turns it
     * into the mode digit.
     */
    private int readMode;
    /**
     * Set once a whole block is in; when true, the final "breaked" notification is skipped.
     */
    private boolean gotDataCompleted;
    /**
     * One Bundle reused for every send and cleared first, so keys from an earlier result do not go
     * out with a later one.
     */
    private Bundle extras = new Bundle();
    /**
     * Set by StopReceiver and checked at the top of each loop pass.
     */
    private volatile boolean stop = false;

    NotificationHelper serviceNotifier;
    NotificationHelperHigher serviceNotifierHigher;

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbSerialDevice serialPort;
    private UsbDeviceConnection usbConnection;

    /**
     * Called with each chunk read from the port; it only touches the buffers and volatile flags,
     * which the loop in onHandleIntent picks up on its next pass.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        //Defining a Callback which triggers whenever data is read.
        @Override
        public void onReceivedData(byte[] data) {
            DataArrived = true;
            tmpBuff.setLength(0);

            Log.i("Comm_Received:", "Są dane");

            for (int i = 0; i < data.length; i++) {
                // Masking keeps bytes above 0x7F in 0 to 255; a plain cast of a negative byte
                // would sign-extend to a char near 0xFFFF.
                char c = (char) (data[i] & 0xFF);

                if (c == STX) {
                    GotSTX = true;
                }

                if (c == ETX) {
                    GotETX = true;
                }

                tmpBuff.append(c);
                DataCounter++;
            }

            Log.e("Comm_Received:", tmpBuff.toString());
            SaveToLog("Received: " + tmpBuff.toString());


            // prtBuff only grows here; the loop empties it through ClearBuffer.
            prtBuff.append(tmpBuff.toString());

            // Before any STX, the first copy of the last command found in the buffer is removed,
            // so that text is not read as part of the header or data.
            if (!GotSTX) {
                int pos = prtBuff.indexOf(lastCommand);
                if (pos > -1) {
                    prtBuff.delete(pos, pos + lastCommand.length());
                }
            }

            // Only flags the header; state 5 cuts the line out of prtBuff.
            if (MachineState == 5) {
                if (prtBuff.indexOf("/POZ") > -1) {
                    if (prtBuff.indexOf(CRLF) > -1) {
                        Log.i("Parser", "GOT HEADER");
                        GotHeader = true;
                    }
                }
            }

            if (MachineState == 7) {
                // When the header gave no number, it is taken from the data, e.g.
                // "C.1.0(12345678)" followed by CRLF gives "12345678", and result 5 is sent again
                // with it.
                if (MeterNumber.equals("")) {
                    if (prtBuff.indexOf("C.1.0") > -1) {
                        String sn = prtBuff.substring(prtBuff.indexOf("C.1.0"));
                        if (sn.indexOf(CRLF) > -1) {
                            // skip "C.1.0(" and drop the closing bracket
                            String FinalSN = sn.substring(0, sn.indexOf(CRLF) - 1).substring(6);
                            Log.i("Parser", "GOT NUMBER " + FinalSN);
                            MeterNumber = FinalSN;

                            extras.clear();
                            extras.putString("MeterType", MeterType);
                            extras.putString("MeterNumber", MeterNumber);
                            rec.send(5, extras);
                            sendNotification(getResources().getString(R.string.connectedWith) + " " + MeterType + " " + MeterNumber, false);
                        }
                    }
                }

                // GotBCC means at least one character follows the first ETX, which is the check
                // byte that CheckBCC compares.
                if (GotETX) {
                    int posEnd = prtBuff.indexOf(Character.toString(ETX));
                    if (posEnd < (prtBuff.length() - 1))
                        GotBCC = true;
                }
            }
        }
    };

    public MeterReaderService() {
        // Used to name the worker thread, important only for debugging.
        super("MRS_Thread");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MachineState <= 0) // a reading in progress keeps its state; this start waits for it
            MachineState = 2;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both helpers are rebuilt for each handled intent.
        serviceNotifier = new NotificationHelper(getApplicationContext());
        serviceNotifierHigher = new NotificationHelperHigher(getApplicationContext());

        String tmpText;

        rec = intent.getParcelableExtra("receiverTag");
        // Starts the clock for the state 7 data timeout.
        LastTerminalTime = SystemClock.elapsedRealtime();

        // Registered only while receiver is null, so it is never registered twice.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter(StopReceiver.ACTION_STOP);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new StopReceiver();

            registerReceiver(receiver, filter);
        }

        if (intent != null) {
            // This same intent is later sent as a local broadcast when the port opens or fails.
            intent.setAction("SERVICE_READER");

            Log.i("MeterReaderService", "Service Started");

            tmpText = intent.getStringExtra("readMode");
            if (tmpText.equals("CURRENT")) {
                readMode = 1000;
                Log.d("MeterReaderService", "Odczyt danych bieżących");
            } else {
                if (tmpText.equals("ARCHIVE")) {
                    readMode = 1001;
                    Log.d("MeterReaderService", "Odczyt z archiwami");
                } else {
                    if (tmpText.equals("FULL")) {
                        readMode = 1002;
                        Log.d("MeterReaderService", "Odczyt pełny");
                    } else {
                        if (tmpText.equals("EXTENDED")) {
                            readMode = 1003;
                            Log.d("MeterReaderService", "Odczyt rozszerzony");
                        } else {
                            readMode = 0;
                            Log.d("MeterReaderService", "Nie ustawiony typ odczytu");
                        }
                    }
                }
            }

            // Each handled intent starts over at device discovery with the stop flag cleared.
            MachineState = 2;
            MachineError = 0;
            stop = false;
        }

        // Busy polling with no sleep: each pass runs one state step, while the callback changes
        // the flags between passes.
        while (true) {

            // Error paths set state 0, which leaves through here after releasing the port and
            // without the "breaked" notification.
            if (MachineState <= 0) {
                ReleasePort();
                return;
            }

            if (stop) {
                break;
            }

            switch (MachineState) {
                case 1: //Wait for new state
                    // E.g. with DelayTime 300 the state changes on the first pass more than 300 ms
                    // after LastTime.
                    if ((SystemClock.elapsedRealtime() - LastTime) > DelayTime) {
                        MachineState = NextStateAfterDelay;
                    }
                    break;

                case 2: // INIT USB Connection
                    Log.d("MeterReaderService", "Wywołano INIT");

                    usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    TryNo = 0;
                    ClearBuffer();

                    HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
                    if (!usbDevices.isEmpty()) {
                        // Every entry is visited, so usbDevice ends up as the last device the map
                        // yields.
                        for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                            usbDevice = entry.getValue();

                            Log.i("MeterReaderService", "Znaleziono urządenie USB");
                            MachineState = 3;
                        }
                    } else {
                        Log.e("MeterReaderService", "BRAK GŁOWICY");

                        extras.clear();
                        extras.putInt("ErrorCode", -1);
                        rec.send(1, extras);

                        sendNotification(getResources().getString(R.string.errPort), false);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        MachineState = 0;
                        stopSelf();
                    }
                    break;

                case 3: //INIT serial port
                    gotDataCompleted = false;
                    Log.i("MeterReaderService", "Inicjalizuję port");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    // The result is not used; the null check on createUsbSerialDevice below
                    // decides whether a driver exists.
                    UsbSerialDevice.isSupported(usbDevice);
                    usbConnection = usbManager.openDevice(usbDevice);
                    serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);

                    if (serialPort != null) {
                        if (serialPort.open()) { //Set Serial Connection Parameters.
                            // The sign-on runs at 300 baud, 7 data bits, even parity and 1 stop
                            // bit; state 9 may raise the rate later.
                            serialPort.setBaudRate(300);
                            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_7);
                            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            serialPort.setParity(UsbSerialInterface.PARITY_EVEN);
                            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                            serialPort.setDTR(true);
                            serialPort.setRTS(true);
                            // From here on, incoming bytes reach mCallback.
                            serialPort.read(mCallback);
                            Log.e("MeterReaderService", "Przypisano parametry portu");
                            MachineState = 4;
                        } else {
                            Log.e("MeterReaderService", "BŁĄD UTWORZENIA PORTU");

                            extras.clear();
                            extras.putInt("ErrorCode", -6);
                            rec.send(1, extras);

                            sendNotification(getResources().getString(R.string.errSerial), false);

                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            MachineState = 0;
                            stopSelf();
                        }
                    } else {
                        Log.e("MeterReaderService", "BRAK STEROWNIKA");

                        extras.clear();
                        extras.putInt("ErrorCode", -7);
                        intent.putExtras(extras);
                        rec.send(1, extras);

                        sendNotification(getResources().getString(R.string.errDriver), false);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        MachineState = 0;
                        stopSelf();
                    }
                    break;

                case 4: // Send Initiation Message
                    Log.i("MeterReaderService", "Nawiązywanie połączenia");

                    if (TryNo < 1)
                        TryNo = 1;

                    // Cleared before every sign-on so values from an earlier attempt are not
                    // reused.
                    GotHeader = false;
                    MeterNumber = "";
                    MeterType = "";

                    //trying to connect
                    LastTime = SystemClock.elapsedRealtime();
                    lastCommand = "/?!" + CRLF;
                    MyPutString(lastCommand);
                    MachineState = 5;
                    break;

                case 5:
                    Log.i("MeterReaderService", "Oczekiwanie na licznik");

                    if (GotHeader) {
                        SaveToLog("Buffer: " + prtBuff.toString());

                        // E.g. "/POZ5ABC-123-X" plus CRLF gives SpeedID "5", MeterType "ABC" and
                        // MeterNumber "123"; with only one "-" MeterNumber is "", and the callback
                        // can fill it later from the data.
                        Header = prtBuff.substring(prtBuff.indexOf("/POZ"));
                        Header = Header.substring(0, Header.indexOf(CRLF) + CRLF.length());

                        ClearBuffer();

                        SaveToLog("Header: " + Header);

                        SpeedID = Header.substring(4, 5);

                        MeterType = Header;
                        // "\\2" is a literal backslash followed by 2, taken out before the type is
                        // cut at index 5.
                        if (MeterType.indexOf("\\2") > -1) {
                            MeterType = MeterType.replace("\\2", "");
                        }

                        MeterType = MeterType.substring(5);
                        MeterType = MeterType.substring(0, MeterType.indexOf("-"));

                        MeterNumber = Header;
                        MeterNumber = MeterNumber.substring(MeterNumber.indexOf("-") + 1);
                        if (MeterNumber.indexOf("-") > -1)
                            MeterNumber = MeterNumber.substring(0, MeterNumber.indexOf("-"));
                        else
                            MeterNumber = "";

                        Log.i("Meter Header", Header);

                        extras.clear();
                        extras.putString("MeterType", MeterType);
                        extras.putString("MeterNumber", MeterNumber);
                        rec.send(5, extras);
                        sendNotification(getResources().getString(R.string.connectedWith) + " " + MeterType + " " + MeterNumber, false);

                        MachineState = 6;
                    } else {
                        // Each sign-on gets 3000 ms; TryNo runs 1, 2, 3, so the request goes out
                        // three times before error -2 ends the run.
                        if (((SystemClock.elapsedRealtime() - LastTime) > 3000) && (TryNo < 3)) { //timeout -> new init
                            ClearBuffer();
                            TryNo++;
                            MachineState = 4;
                        } else if (((SystemClock.elapsedRealtime() - LastTime) > 3000) && (TryNo >= 3)) { //timeout
                            extras.clear();
                            extras.putInt("ErrorCode", -2);
                            intent.putExtras(extras);
                            rec.send(1, extras);
                            sendNotification(getResources().getString(R.string.errNoConnect), false);
                            MachineState = 0;
                            stopSelf();
                        }
                    }
                    break;

                case 6: //2nd state
                    Log.i("MeterReaderService", "Zmiana trybu i odczyt tabeli");

                    String speed = "0";

                    // An empty MeterNumber selects 7, 6 or 8 instead of 4, 3 or 5; FULL keeps "0",
                    // and an unset mode sends no mode digit.
                    boolean obis = isOBIS(MeterNumber);

                    switch (readMode) {
                        case 1000: // Current Reading
                            speed = obis ? "7" : "4";
                            break;

                        case 1001: // Current + Archive
                            speed = obis ? "6" : "3";
                            break;

                        case 1002: // FULL
                            break;

                        case 1003: // Extended Last
                            speed = obis ? "8" : "5";
                            break;

                        default:
                            speed = "";
                            break;
                    }

                    LastTime = SystemClock.elapsedRealtime();
                    GotSTX = false;
                    GotETX = false;
                    GotBCC = false;
                    // E.g. SpeedID "5" and CURRENT with a known number give ACK "054" CRLF.
                    lastCommand = ACK + "0" + SpeedID + speed + CRLF;
                    MyPutString(lastCommand);
                    LastTime = SystemClock.elapsedRealtime();
                    // State 1 holds for 300 ms at the current rate, then state 9 sets the new one.
                    NextStateAfterDelay = 9;
                    DelayTime = 300;
                    MachineState = 1;
                    break;

                case 7:
                    if (GotSTX && GotETX && GotBCC) {
                        gotDataCompleted = true;

                        Log.i("MeterReaderService", "ODEBRANO DANE");

                        // Takes the block from the first STX through ETX plus one more character;
                        // posEnd + 2 keeps both ETX and the check byte.
                        int posBegin = prtBuff.indexOf(Character.toString(STX));
                        String buff = prtBuff.substring(posBegin);

                        int posEnd = buff.indexOf(Character.toString(ETX));
                        buff = buff.substring(0, posEnd + 2);

                        if (CheckBCC(buff)) {
                            boolean saved = false;
                            if (isStoragePermissionGranted()) {
                                // A failed mkdirs is only logged; the write below then fails and
                                // the run reports -5.
                                File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "mSOLEN");
                                if (!path.exists() && !path.mkdirs()) {
                                    Log.d("App", "failed to create directory");
                                }

                                // The file name is MeterType_MeterNumber_yyyyMMddHHmmss.org, so
                                // each run writes a new file.
                                File myFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                                        "mSOLEN//" +MeterType + "_" + MeterNumber + "_" +
                                        new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".org");

                                try (BufferedWriter writer = new BufferedWriter(new FileWriter(myFile))) {
                                    writer.write(Header + buff);
                                    saved = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }

                            // saved stays false when the permission is missing or the write threw,
                            // and both cases give -5.
                            if (saved) {
                                extras.clear();
                                rec.send(2, extras);

                                sendNotificationHigher(getResources().getString(R.string.dataCompleted), false);
                            } else {
                                extras.clear();
                                extras.putInt("ErrorCode", -5);
                                sendNotificationHigher(getResources().getString(R.string.errSave), false);
                                rec.send(1, extras);
                            }
                        } else {
                            extras.clear();
                            extras.putInt("ErrorCode", -4);
                            sendNotificationHigher(getResources().getString(R.string.errCRC), false);
                            rec.send(1, extras);
                        }
                        // State 8 follows both a good and a bad block.
                        MachineState = 8;
                    } else {
                        // Each arrival restarts LastTime; result 4 goes out at most once per 1000
                        // ms since the last report.
                        if (DataArrived) {
                            DataArrived = false;
                            LastTime = SystemClock.elapsedRealtime();

                            if ((SystemClock.elapsedRealtime() - LastTerminalTime) > 1000) {
                                extras.clear();
                                extras.putLong("Bytes", DataCounter);
                                rec.send(4, extras);

                                LastTerminalTime = SystemClock.elapsedRealtime();
                            }
                        } else {
                            // The 5000 ms are counted from the last progress report, or from the
                            // start of the run if none was sent.
                            if (!DataArrived && (SystemClock.elapsedRealtime() - LastTerminalTime) > 5000) {
                                Log.e("MeterReaderService", "TIMEOUT KOMUNIKACJI");

                                extras.clear();
                                extras.putInt("ErrorCode", -8);
                                rec.send(1, extras);

                                sendNotificationHigher(getResources().getString(R.string.errDataTimeout), false);

                                MachineState = 8;
                            }
                        }
                    }
                    break;

                case 8: // Czekaj na stop
                    // State 8 has no exit of its own: the loop keeps passing through here until
                    // the stop broadcast breaks it.
                    if (serialPort != null)
                        serialPort.close();
                    break;

                case 9: // Zmiana predkosci
                    // Zeroed so progress counts only bytes of the data phase.
                    DataCounter = 0;

                    int baudRate = 9600;

                    // SpeedID "0" keeps 300 baud; any other value gives 9600.
                    if (SpeedID.equals("0")) {
                        baudRate = 300;
                    }
                    else if (SpeedID.equals("5")) {
                        baudRate = 9600;
                    }

                    serialPort.setBaudRate(baudRate);
                    MachineState = 7;
                    break;
            }
        }

        Log.i("MeterReaderService", "Wywołano przerwij");
        if (!gotDataCompleted)
            sendNotification(getResources().getString(R.string.breaked), false);
        MachineState = 0;
        ReleasePort();
        stopSelf();
    }

    /**
     * True only for an empty string; a null meterNo would throw here.
     */
    private boolean isOBIS(String meterNo) {
        if (meterNo.isEmpty())
            return true;

        return false;
    }

    private void MyPutString(String text) {
        // Commands are plain ASCII, so the default charset gives one byte per character.
        serialPort.write(text.getBytes());
        Log.i("Comm_Sended:", text);
    }

    /**
     * Called only from the loop, before discovery and after a header or a retry.
     */
    private void ClearBuffer() {
        sbBuff.setLength(0);
        prtBuff.setLength(0);
        tmpBuff.setLength(0);
    }

    // closes the head and drops the stop receiver, on every way out of onHandleIntent
    private void ReleasePort() {
        if (serialPort != null)
            serialPort.close();
        if (usbConnection != null)
            usbConnection.close();
        unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * XORs every character after STX up to and including ETX and compares it with the last
     * character, e.g. STX "A" ETX gives 0x41 ^ 0x03 = 0x42, so the block must end in "B".
     */
    private boolean CheckBCC(String buf) {
        String msg = buf.substring(1);
        msg = msg.substring(0, msg.indexOf(Character.toString(ETX)) + 1);

        char BCCin = buf.charAt(buf.length() - 1);
        byte calcedBCC = 0;

        for (int i = 0; i < msg.length(); i++) {
            calcedBCC = (byte) (calcedBCC ^ (byte) msg.charAt(i));
        }

        if (calcedBCC != (byte) BCCin)
            return false;
        return true;
    }

    /**
     * Only checks the permission and never asks for it; without it state 7 skips the file and
     * reports -5.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Shown on the quiet channel; both helpers post with id 0, so each notification replaces the
     * one before.
     */
    public void sendNotification(String t, boolean r) {
        serviceNotifier.createNotification("mSOLEN", t, r);
    }

    public void sendNotificationHigher(String t, boolean r) {
        serviceNotifierHigher.createNotification("mSOLEN", t, r);
    }

    private void SaveToLog(String s) {
    }


    /**
     * Framing characters that the callback, state 7 and CheckBCC search for.
     */
    public static final String CRLF = "\r\n";
    public static final char STX = 0x02;
    public static final char ETX = 0x03;
    public static final char LF = 0x0A;
    public static final char CR = 0x0D;
    public static final char ACK = 0x06;

    /**
     * Registered in onHandleIntent for the "stop" action; onReceive only sets the flag, and the
     * loop then leaves and releases the port.
     */
    public class StopReceiver extends BroadcastReceiver
    {
        public static final String ACTION_STOP = "stop";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            stop = true;
        }
    }
}
