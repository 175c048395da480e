package pl.com.ixnetia.msolen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The reading job: MainActivity, MeterReaderService and the UsbSerial stand-in over Robolectric's USB. */
@RunWith(RobolectricTestRunner.class)
public class MeterReadingTest {
    private static final int FULL = 0, ARCHIVE = 1, CURRENT = 2;
    private static final String HEADER = "/POZ5MT880-12345678-1\r\n";
    private static final String DATA = "0.0.0(12345678)\r\n1.8.0(001234.5*kWh)\r\n!\r\n";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MeterReaderService service;
    private ShadowUsbDeviceConnection meter;
    private InputStream sent;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void readsMeterAndSavesReadout() throws Exception {
        attachHead(UsbConstants.USB_CLASS_CDC_DATA);
        assertEquals("Ixnetia Optical head", text(R.id.optoName));

        read(ARCHIVE);
        assertEquals(ARCHIVE, activity.getPreferences(Context.MODE_PRIVATE).getInt("READ_MODE", -1));
        connect(HEADER);
        assertEquals("\u0006053\r\n", receive(6));
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connectedWith) + " MT880 12345678", text(R.id.connectionText));

        // the progress: a chunk that comes over a second after the last one shows the bytes so far
        String readout = readout(DATA, true);
        playReadout(readout.substring(0, 20));
        await("the head handed on no readout", () -> (long) ReflectionHelpers.getField(service, "DataCounter") == 20);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        meter.writeIncomingData(bytes(readout.substring(20, 21)));
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
        await("no progress shown", () -> {
            shadowOf(getMainLooper()).idle();
            return progress.getProgress() > 0;
        });
        assertEquals(activity.getString(R.string.received) + " " + progress.getProgress(), text(R.id.progressText));
        assertEquals(56500, progress.getMax());

        meter.writeIncomingData(bytes(readout.substring(21)));
        finish();

        File[] saved = readings();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("MT880_12345678_\\d{14}\\.org"));
        assertEquals(HEADER + readout, new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
        assertMessage(R.string.dataCompleted);
        assertEquals(NotificationHelperHigher.NOTIFICATION_CHANNEL_ID, lastNotification().getChannelId());
        assertEquals(activity.getString(R.string.read), text(R.id.btnStart));
    }

    @Test
    public void wrongBccSavesNothingAndReportsCrcError() throws Exception {
        attachHead(UsbConstants.USB_CLASS_CDC_DATA);
        read(FULL);
        connect(HEADER);
        assertEquals("\u0006050\r\n", receive(6));
        playReadout(readout(DATA, false));
        finish();

        assertNull(readings());
        assertMessage(R.string.errCRC);
    }

    @Test
    public void readoutThatCannotBeWrittenIsReportedAsError() throws Exception {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        assertTrue(new File(documents, "mSOLEN").createNewFile()); // a file where the folder belongs
        attachHead(UsbConstants.USB_CLASS_CDC_DATA);
        read(FULL);
        connect(HEADER);
        receive(6);
        playReadout(readout(DATA, true));
        finish();

        assertMessage(R.string.errSave);
    }

    @Test
    public void readingThatEndsAfterTheAppIsClosedIsStillSaved() throws Exception {
        attachHead(UsbConstants.USB_CLASS_CDC_DATA);
        read(FULL);
        connect(HEADER);
        receive(6);
        shadowOf(getMainLooper()).idle();
        controller.pause().stop().destroy(); // Back: the Read screen's view is gone
        playReadout(readout(DATA, true));
        finish();

        assertEquals(1, readings().length);
    }

    @Test
    public void identificationLineAfterNoiseIsReadWhole() throws Exception {
        attachHead(UsbConstants.USB_CLASS_CDC_DATA);
        read(FULL);
        connect("?!" + HEADER); // what is left of a garbled echo of "/?!"
        assertEquals("\u0006050\r\n", receive(6));
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connectedWith) + " MT880 12345678", text(R.id.connectionText));

        activity.findViewById(R.id.btnStart).performClick();
        finish();
    }

    @Test
    public void silentMeterIsAskedThreeTimesThenReportsNoConnection() throws Exception {
        attachHead(UsbConstants.USB_CLASS_CDC_DATA);
        read(FULL);
        awaitState(5);
        openMeter();
        for (int i = 0; i < 3; i++) {
            assertEquals("/?!\r\n", receive(5));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        }
        finish();

        assertEquals(0, sent.available());
        assertMessage(R.string.errNoConnect);
    }

    @Test
    public void deviceWithoutSerialInterfaceReportsNoDriver() throws Exception {
        attachHead(UsbConstants.USB_CLASS_VENDOR_SPEC);
        read(FULL);
        finish();

        assertMessage(R.string.errDriver);
    }

    @Test
    public void headerWithoutNumberTakesItFromC10() throws Exception {
        attachHead(UsbConstants.USB_CLASS_CDC_DATA);
        read(CURRENT);
        connect("/POZ5MT880-1\r\n");
        assertEquals("\u0006057\r\n", receive(6)); // OBIS mode when the header has no number
        String readout = readout("C.1.0(87654321)\r\n1.8.0(001234.5*kWh)\r\n!\r\n", true);
        int numberLine = readout.indexOf('\n') + 1;
        playReadout(readout.substring(0, numberLine));
        await("no number taken from C.1.0", () -> {
            shadowOf(getMainLooper()).idle();
            return text(R.id.connectionText).equals(activity.getString(R.string.connectedWith) + " MT880 87654321");
        });

        meter.writeIncomingData(bytes(readout.substring(numberLine)));
        finish();
        assertTrue(readings()[0].getName().startsWith("MT880_87654321_"));
    }

    @Test
    public void breakStopsServiceWithBreakedNotification() throws Exception {
        attachHead(UsbConstants.USB_CLASS_CDC_DATA);
        read(FULL);
        connect(HEADER);
        receive(6);
        shadowOf(getMainLooper()).idle();

        activity.findViewById(R.id.btnStart).performClick();
        finish();

        assertEquals(activity.getString(R.string.breaked),
                lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getString(R.string.read), text(R.id.btnStart));
    }

    @Test
    public void readWithoutHeadShowsToastAndStartsNothing() {
        activity.findViewById(R.id.btnStart).performClick();

        assertEquals(activity.getString(R.string.connectOPTO), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    // a CDC head (or another device) on Robolectric's USB host, found by the Read screen's 2 s look
    private void attachHead(int interfaceClass) {
        UsbInterface data = new UsbInterface(1, 0, "data", interfaceClass, 0, 0);
        // Robolectric's UsbRequest.queue waits for a full buffer: the head hands on one byte at a time
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "head", 0, 0);
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice head = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
                "Ixnetia", "Optical head", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(head, true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    // picks the mode, presses Read and does the host's part: starts the service MainActivity asked for
    private void read(int mode) {
        ((Spinner) activity.findViewById(R.id.readSpinner)).setSelection(mode);
        activity.findViewById(R.id.btnStart).performClick();
        Intent intent = shadowOf(activity).getNextStartedService();
        service = Robolectric.buildService(MeterReaderService.class, intent).create().startCommand(0, 1).get();
    }

    private void openMeter() {
        meter = shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(service, "usbConnection"));
        sent = meter.getOutgoingDataStream();
    }

    // takes the "/?!" and answers with the identification line
    private void connect(String header) throws Exception {
        awaitState(5);
        openMeter();
        assertEquals("/?!\r\n", receive(5));
        meter.writeIncomingData(bytes(header));
    }

    // after the ACK: waits out the service's 300 ms before the new speed, then sends the readout
    private void playReadout(String readout) throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        awaitState(7);
        meter.writeIncomingData(bytes(readout));
    }

    // delivers the service's codes to MainActivity until the service has ended
    private void finish() throws Exception {
        await("the service did not end", () -> {
            shadowOf(getMainLooper()).idle();
            return state() == 0;
        });
        shadowOf(getMainLooper()).idle();
    }

    private void awaitState(int state) throws Exception {
        await("the service never reached state " + state, () -> state() == state);
    }

    private int state() {
        return ReflectionHelpers.getField(service, "MachineState");
    }

    private String receive(int length) throws Exception {
        await("the app sent no " + length + " bytes", () -> sent.available() >= length);
        byte[] buffer = new byte[length];
        assertEquals(length, sent.read(buffer));
        return new String(buffer, StandardCharsets.ISO_8859_1);
    }

    // the service and the head's reader run on threads of their own, in real time
    private static void await(String failure, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline)
                fail(failure);
            Thread.sleep(2);
        }
    }

    private static String readout(String data, boolean rightBcc) {
        char bcc = bcc(data + "\u0003");
        return "\u0002" + data + "\u0003" + (rightBcc ? bcc : (char) (bcc ^ 1));
    }

    // IEC 62056-21 block check: XOR of every byte after STX up to and including ETX
    private static char bcc(String block) {
        char bcc = 0;
        for (char c : block.toCharArray())
            bcc ^= c;
        return bcc;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static File[] readings() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "mSOLEN").listFiles();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertMessage(int message) {
        MsgDialog dialog = (MsgDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(R.id.msgMessage)).getText().toString());
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }
}
