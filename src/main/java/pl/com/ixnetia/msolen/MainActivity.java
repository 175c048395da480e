/*
 * Hosts the Read and Share screens, swapping them in one container from the bottom navigation bar,
 * and drives meter reading. The Read screen reports through onFragmentInteraction, which either
 * starts MeterReaderService with the chosen read mode and a ResultReceiver, or broadcasts a stop
 * for BREAK. The service answers with numeric codes through readerReceiver. Those codes are
 * copied, moved to the UI thread and handled in onReaderResult, which updates the Read screen or
 * ends the reading with a message dialog. Both fragments are created once and reused on every
 * switch, so their fields outlive their views.
 */
package pl.com.ixnetia.msolen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity implements ReadFragment.OnFragmentInteractionListener,
        ShareFragment.OnFragmentInteractionListener {

    /**
     * This one instance is passed to replace on each switch; its getView() is null while Share is
     * shown or the activity is gone, and onReaderResult checks for that.
     */
    private ReadFragment readFragment = new ReadFragment();
    private ShareFragment shareFragment = new ShareFragment();

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected; any other id returns false, and
            // the bar keeps its previous selection.
            switch (item.getItemId()) {
                case R.id.navigation_read:
                    loadFragment(readFragment);
                    return true;
                case R.id.navigation_share:
                    loadFragment(shareFragment);
                    return true;
            }
            return false;
        }
    };

    // codes sent by MeterReaderService from its own thread, with a Bundle that it reuses
    private ResultReceiver readerReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            // With a null handler, ResultReceiver runs this on the sending thread. Copying fixes
            // the values before the reused Bundle is filled again, since run() reads them later on
            // the UI thread.
            final Bundle data = new Bundle(resultData);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onReaderResult(resultCode, data);
                }
            });
        }
    };

    private void onReaderResult(int resultCode, Bundle resultData) {
        if (readFragment.getView() == null) { // ekranu odczytu już nie ma: tylko kończy odczyt jak Przerwij
            // Only codes at or below 2 end a reading; progress and connection codes need no screen
            // and are dropped.
            if (resultCode <= 2)
                onFragmentInteraction("BREAK");
            return;
        }
        // Any code other than 5, 4, 2 or 1 changes nothing on screen.
        switch (resultCode) {
            case 5: // połączono z licznikiem
                // For example, MeterType "MT880" and MeterNumber "12345678" are passed on as
                // "MT880 12345678".
                readFragment.setConnected(resultData.getString("MeterType") + " " + resultData.getString("MeterNumber"));
                break;
            case 4: // postęp odczytu
                readFragment.updateProgress(String.valueOf(resultData.getLong("Bytes")));
                break;
            case 2: // odczyt zakończony
                // The byte given to MsgDialog is 0 for a completed reading and 1 for an error;
                // both paths reset the screen the same way.
                endReading(getResources().getString(R.string.dataCompleted), (byte) 0);
                break;
            case 1: // błąd
                endReading(getResources().getString(errorText(resultData.getInt("ErrorCode"))), (byte) 1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // without it MeterReaderService saves no readout
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: onCreate goes straight on to show the Read screen
            // without waiting for the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        loadFragment(readFragment);
    }

    private void loadFragment(Fragment fragment) {
        // commit() is asynchronous, so the fragment's view exists only after the main looper has
        // run the transaction; this is why the tests idle or call executePendingTransactions.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onFragmentInteraction(String msg) {
        // msg is either BREAK or a read mode, and it must not be null; any other string goes to
        // the service as the mode.
        if (msg.equals("BREAK")) {
            sendBroadcast(new Intent(MeterReaderService.StopReceiver.ACTION_STOP));
        } else {
            Intent intent = new Intent(this, MeterReaderService.class);
            intent.putExtra("readMode", msg);
            // The receiver travels in the intent so the service can send its codes back to
            // readerReceiver.
            intent.putExtra("receiverTag", readerReceiver);
            startService(intent);
        }
    }

    // pokazuje komunikat i wraca do ekranu odczytu tak, jak przycisk Przerwij
    private void endReading(String text, byte msType) {
        new MsgDialog(this, getResources().getString(R.string.app_name), text, msType).show();
        // The dialog is shown first, then the Break path runs. getView() is non-null here because
        // onReaderResult returns early when it is null.
        readFragment.onClick(readFragment.getView().findViewById(R.id.btnStart));
    }

    private int errorText(int errorCode) {
        // Maps the service's error codes to message strings; any code not listed, -3 included,
        // gets errDataTimeout.
        switch (errorCode) {
            case -1:
                return R.string.errPort;
            case -2:
                return R.string.errNoConnect;
            case -4:
                return R.string.errCRC;
            case -5:
                return R.string.errSave;
            case -6:
                return R.string.errSerial;
            case -7:
                return R.string.errDriver;
            default: // -8
                return R.string.errDataTimeout;
        }
    }
}
