/*
 * Runs a meter-read screen. A two-second timer repeatedly polls the USB manager for an attached
 * optical probe, asks for permission when a device lacks it, and shows the probe's name. The start
 * button sends the chosen read mode, or "BREAK", to the host activity through
 * OnFragmentInteractionListener. The static permissionClosed flag gates polling: it is cleared
 * when a permission request goes out and set again by UsbReceiver when the broadcast comes back,
 * so no new scan runs while a dialog is pending. Callers push read progress and connection state
 * back in through updateProgress and setConnected.
 */
package pl.com.ixnetia.msolen;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class ReadFragment extends Fragment implements View.OnClickListener {
    /**
     * Used both for the PendingIntent sent with the permission request and for the receiver's
     * IntentFilter, so the two must stay equal or the result never reaches UsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * True while no USB permission dialog is outstanding; static, so every instance of the
     * fragment shares it.
     */
    public static boolean permissionClosed;
    private ProgressBar progBar;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private TextView optoView,progTV,connTV;
    private WebView web;
    private EditText term;
    private Handler handler = new Handler();
    /**
     * Posted on the Handler created with the fragment and reposted at its own end, so it runs
     * about every two seconds until removeCallbacks in onStop or cancelTimer. Scanning is skipped
     * while the button shows the break label, that is while a read is running.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!((Button) getView().findViewById(R.id.btnStart)).getText().equals(getResources().getString(R.string.breakread))){
                //szuka miernika
                if (permissionClosed){
                    UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    if (!deviceList.isEmpty()) {
                        // Each device overwrites optoName, so with several devices attached the
                        // last one iterated is the name shown.
                        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                            UsbDevice usbDevice = entry.getValue();
                            Global.optoName = usbDevice.getManufacturerName()+" "+usbDevice.getProductName();
                            Intent intent = new Intent(ACTION_USB_PERMISSION);
                            PendingIntent permissionIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
                            // The flag is cleared before requesting, which pauses later scans
                            // until UsbReceiver sets it again.
                            if (!usbManager.hasPermission(usbDevice)) {
                                permissionClosed = false;
                                usbManager.requestPermission(usbDevice, permissionIntent);
                            }
                        }
                    }else{
                        // This text is what onClick compares against to refuse starting a read.
                        Global.optoName = getResources().getString(R.string.noopto);
                    }
                    optoView.setText(Global.optoName);
                }
            }
            // Rescheduling happens on every run, whether or not a scan took place.
            startTimer();
        }
    };

    private OnFragmentInteractionListener mListener;
    private UsbReceiver permissionReceiver;

    /**
     * Sets the flag on any broadcast of the action, granted or denied, without reading the result;
     * if the device still lacks permission, the next scan asks again.
     */
    public class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            permissionClosed = true;
        }
    };

    public ReadFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ReadFragment.
     */
    public static ReadFragment newInstance(String param1, String param2) {
        ReadFragment fragment = new ReadFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_read, container, false);
        // Reset on each new view so scanning can start even if an earlier instance left the static
        // flag false.
        permissionClosed = true;

        Button btn = (Button) view.findViewById(R.id.btnStart);
        btn.setOnClickListener(this);
        Spinner spin = (Spinner) view.findViewById(R.id.readSpinner);
        // Restores the mode that onClick saved under READ_MODE, defaulting to position 0 (FULL).
        spin.setSelection(getActivity().getPreferences(Context.MODE_PRIVATE).getInt("READ_MODE", 0));
        permissionReceiver = new UsbReceiver();
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Registered here and unregistered in onDestroyView; these two calls must stay paired to
        // the view's lifetime.
        getContext().registerReceiver(permissionReceiver, filter);
        web = (WebView) view.findViewById(R.id.webView);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(permissionReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Shows the received count as text and on the bar, making both visible on the first update
     * after ClearControls hid them.
     */
    public void updateProgress(String received) {
        progTV = (TextView) getView().findViewById(R.id.progressText);
        progTV.setText(getResources().getString(R.string.received)+" "+received);

        if(progTV.getVisibility() == View.INVISIBLE) {
            progTV.setVisibility(View.VISIBLE);
        }

        progBar =  (ProgressBar) getView().findViewById(R.id.progressBar);
        // parseInt throws NumberFormatException for non-integer text. The bar's max comes from
        // onClick, so in CURRENT mode (max 5000) "2500" fills half the bar, and values above max
        // are clamped.
        progBar.setProgress(Integer.parseInt(received));

        if(progBar.getVisibility() == View.INVISIBLE) {
            progBar.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Shows the connected device and re-enables the start button, which onClick disabled when the
     * read began; breaking a read is possible only after this call.
     */
    public void setConnected(String conDev) {
        connTV = (TextView) getView().findViewById(R.id.connectionText);
        connTV.setText(getResources().getString(R.string.connectedWith)+" "+conDev);
        if(connTV.getVisibility() == View.INVISIBLE) {
            connTV.setVisibility(View.VISIBLE);
        }
        Button btn = (Button) getView().findViewById(R.id.btnStart);
        btn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btn.setEnabled(true);
    }

    public void addTerminalText(String newText) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up here because both the runnable and onClick read it, so startTimer must come
        // after this line.
        optoView = (TextView) getView().findViewById(R.id.optoName);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On a load error the view is blanked instead of showing the error page.
                web.loadUrl("about:blank");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)  {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                startActivity(intent);
                return true;
            }
        });
        web.loadUrl("https://www.vendor.example/slider.html");
        // Paired with removeCallbacks in onStop, so polling runs only while the fragment is
        // started.
        startTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume hides and empties the progress and connection labels.
        ClearControls();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnStart) {
            //resetuje teksty, znikna
            ClearControls();
            // Compares against the noopto text that the runnable writes when no USB device is
            // present.
            if (!optoView.getText().toString().equals(getResources().getString(R.string.noopto))){
                Button btn = (Button) getView().findViewById(R.id.btnStart);
                Spinner spin = (Spinner) getView().findViewById(R.id.readSpinner);
                // The button label decides the direction: the read label starts a read, anything
                // else breaks it.
                if (btn.getText().equals(getResources().getString(R.string.read))){
                    progBar =  (ProgressBar) getView().findViewById(R.id.progressBar);
                    String msg = "";
                    int pos = spin.getSelectedItemPosition();
                    //zapisuje wartosc w wybranym spinnerze
                    SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editSet = settings.edit();
                    editSet.putInt("READ_MODE", pos);
                    // commit writes synchronously, so the mode is stored before the read begins.
                    editSet.commit();
                    spin.setEnabled(false);
                    // Maps the spinner position to a command and a bar maximum: 0 gives
                    // FULL/1000000, 1 gives ARCHIVE/56500, 2 gives CURRENT/5000. Any other
                    // position sends an empty message and keeps the max of 100 set by
                    // ClearControls.
                    switch (pos){
                        case 0:// pamiec
                            msg = "FULL";
                            progBar.setMax(1000000);
                            break;
                        case 1:// archiwum
                            msg = "ARCHIVE";
                            progBar.setMax(56500);
                            break;
                        case 2:// biezace
                            msg = "CURRENT";
                            progBar.setMax(5000);
                            break;
                    }

                    btn.setText(getResources().getString(R.string.breakread));
                    btn.setBackgroundColor(Color.GRAY);
                    // Left disabled until setConnected enables it again.
                    btn.setEnabled(false);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    BottomNavigationView navigation = (BottomNavigationView) getActivity().findViewById(R.id.navigation);
                    navigation.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams params = navigation.getLayoutParams();
                    // A height of 1 together with INVISIBLE collapses the bottom navigation so the
                    // user cannot switch screens during a read.
                    params.height = 1;
                    navigation.setLayoutParams(params);
                    mListener.onFragmentInteraction(msg);
                }else{
                    btn.setText(getResources().getString(R.string.read));
                    btn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    btn.setEnabled(true);
                    spin.setEnabled(true);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    BottomNavigationView navigation = (BottomNavigationView) getActivity().findViewById(R.id.navigation);
                    navigation.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = navigation.getLayoutParams();
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    navigation.setLayoutParams(params);
                    // Restores the button, spinner, screen timeout and navigation height before
                    // telling the host to stop.
                    mListener.onFragmentInteraction("BREAK");
                }
            }else{
                Toast.makeText(getActivity(), getResources().getString(R.string.connectOPTO), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Each call posts another copy of the runnable; removeCallbacks drops every pending post of it
     * at once.
     */
    public void startTimer(){
        handler.postDelayed(runnable, 2000);
    }
    public void cancelTimer(){
        handler.removeCallbacks(runnable);
    }

    /**
     * Resets the bar max to 100, which onClick overrides when a read starts.
     */
    public void ClearControls() {
        progTV = (TextView) getView().findViewById(R.id.progressText);
        progTV.setText("");
        progTV.setVisibility(View.INVISIBLE);
        connTV = (TextView) getView().findViewById(R.id.connectionText);
        connTV.setText("");
        connTV.setVisibility(View.INVISIBLE);
        progBar =  (ProgressBar) getView().findViewById(R.id.progressBar);
        progBar.setMax(100);
        progBar.setProgress(0);
        progBar.setVisibility(View.INVISIBLE);
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String msg);
    }

}
