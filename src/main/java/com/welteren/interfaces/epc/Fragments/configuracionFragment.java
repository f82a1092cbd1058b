/*
 * Drives a Bluetooth settings screen: it shows the saved device and connection state, turns the
 * adapter on or off, scans for nearby named devices and connects to one the user picks. State
 * flows through the EPC_Data application object, which holds the saved MAC, name and connected
 * flag, and through MainActivity, which performs the actual connect and disconnect. One Timer runs
 * three tasks. tskRefresh redraws the status every second. After a pick, tskConexion polls every
 * 100 ms to start a single attempt and to save the device once it is connected, while tskUpdate
 * ticks through each second of that attempt and unlocks the controls on success or after about 20
 * seconds. Timer tasks read state off the UI thread and post view changes through runOnUiThread.
 */
package com.welteren.interfaces.epc.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.welteren.interfaces.epc.BluetoothDeviceArrayAdapter;
import com.welteren.interfaces.epc.EPC_Data;
import com.welteren.interfaces.epc.MainActivity;
import com.welteren.interfaces.epc.R;
import com.welteren.interfaces.epc.epcService;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the search and connect buttons and as the checked-change
 * listener of the Bluetooth switch; fields shared with the timer tasks are written from both the
 * timer thread and the UI thread.
 */
public class configuracionFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    Button btn_buscar, btn_conectar;
    TextView txtDispBT, txtDispState,txtDispositivos;
    Switch sw_bluetooth;
    View separadorDispositivos;
    /**
     * isconnected caches the application's connected flag; conectando becomes true once
     * tskConexion has launched an attempt, so each dialog confirmation starts only one attempt.
     */
    private boolean isconnected, conectando;
    private BluetoothAdapter BA;
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Request code matched in onActivityResult to recognise the answer to the system
     * enable-Bluetooth prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private ArrayList<BluetoothDevice> arrayDevices;
    private ListView lv;
    private ArrayAdapter mAdapter;
    private View view;
    /**
     * macaddress holds the saved device address, where the string "NULL" means none is configured;
     * direccion_bt and nombre_bt hold the device chosen in the dialog until it connects.
     */
    private String macaddress, nombre_bt, direccion_bt,bt_name;
    private tskUpdate tskBT;
    private tskConexion tskCon;
    private Timer tmrRefresh;
    /**
     * Seconds elapsed in the current attempt, incremented by tskUpdate; the attempt is abandoned
     * once this exceeds 20.
     */
    private int contador_tiempo;
    private BluetoothDevice ultimoDispositivo;
    private ProgressDialog dlg_lock;
    public int counter=0;
    /**
     * Every timer task skips its work while this is true.
     */
    private boolean paused=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated before configurarControles runs, because it looks up every
        // control in view.
        view= inflater.inflate(R.layout.configuracion, container, false);
        ((TextView) getActivity().findViewById(R.id.txtSubtitle)).setText(R.string.mnu_config);
        getActivity().findViewById(R.id.subtitleDivider).setVisibility(View.VISIBLE);

        // Starts epcService with the extra conectar set to "true" each time the screen is created.
        Intent intServicio = new Intent(getActivity(), epcService.class);
        intServicio.putExtra("conectar", "true");
        getActivity().startService(intServicio);

        configurarControles();
        tmrRefresh = new Timer();
        // The status refresh first runs one second after creation and then repeats every second on
        // the timer's own thread.
        tmrRefresh.schedule(new tskRefresh(), 1000, 1000);

        getActivity().findViewById(R.id.progressSpinner).setVisibility(View.GONE);

        return view;
    }

    /**
     * Listens for adapter on/off changes, for each device a scan finds and for the end of a scan;
     * the receiver stays registered until onDestroy.
     */
    private void registrarEventosBluetooth(){
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops every task scheduled on it, so no later tick touches the
        // views after destruction.
        tmrRefresh.cancel();
        try {
            // tskCon and tskBT stay null until a connection has been attempted; the resulting
            // exception is caught and printed.
            tskCon.cancel();
            tskBT.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * With no adapter the switch is disabled; otherwise the switch and the search button reflect
     * whether the adapter is on.
     */
    private void configurarAdaptadorBluetooth() {
        BA = BluetoothAdapter.getDefaultAdapter();
        if (BA == null) {
            sw_bluetooth.setEnabled(false);
        } else if (BA.isEnabled()) {
            sw_bluetooth.setChecked(true);
            btn_buscar.setEnabled(true);
        } else {
            sw_bluetooth.setChecked(false);
            btn_buscar.setEnabled(false);
        }
    }

    private void configurarControles() {
        // referenciarControles runs first because every later step uses the fields it fills.
        // Listeners are attached before the adapter state is applied, so setChecked here can reach
        // onCheckedChanged, which then finds the adapter already in the requested state and does
        // nothing.
        referenciarControles();
        registrarEventosControles();
        configurarAdaptadorBluetooth();
        registrarEventosBluetooth();

        // The scan results list and its heading stay hidden until the first search.
        lv.setVisibility(View.INVISIBLE);
        txtDispositivos.setVisibility(View.INVISIBLE);
        separadorDispositivos.setVisibility(View.INVISIBLE);

        configurarListaDispositivos();

        // The saved device address and name come from the application object, so they persist when
        // this screen is recreated.
        macaddress=((EPC_Data) getActivity().getApplication()).getMAC();
        bt_name=((EPC_Data) getActivity().getApplication()).getBt_name();

        // Configuracion del estado del dispositivo bluetooth
        if(macaddress.equals("NULL")){
            // With no saved device the connect button stays disabled, since there is no address to
            // pass to conectarbt.
            txtDispBT.setText(getResources().getString(R.string.no_configured));
            view.findViewById(R.id.btn_conectar).setEnabled(false);
        }else{
            txtDispBT.setText(bt_name +'\n'+"["+macaddress+"]");
            view.findViewById(R.id.btn_conectar).setEnabled(true);
        }

        isconnected=((EPC_Data) getActivity().getApplication()).isConnected();
        if(isconnected){
            txtDispState.setText(getResources().getString(R.string.conectado));
        }else{
            txtDispState.setText(getResources().getString(R.string.sin_conexion));
        }
    }

    private void referenciarControles() {
        btn_buscar = view.findViewById(R.id.btn_buscar_dispositivos);
        btn_conectar = view.findViewById(R.id.btn_conectar);
        txtDispBT = view.findViewById(R.id.txtDispBluetooth);
        txtDispState=view.findViewById(R.id.textView6);
        sw_bluetooth = view.findViewById(R.id.switch_bluetooth);
        lv = view.findViewById(R.id.listView);
        txtDispositivos= view.findViewById(R.id.textView12);
        separadorDispositivos=view.findViewById(R.id.separator_tv12);
    }

    private void registrarEventosControles() {
        btn_buscar.setOnClickListener(this);
        btn_conectar.setOnClickListener(this);
        sw_bluetooth.setOnCheckedChangeListener(this);
    }

    private void configurarListaDispositivos(){
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked device is taken from the adapter built from scan results; its name
                // and address go into the confirmation dialog.
                BluetoothDevice dispositivo=(BluetoothDevice)lv.getAdapter().getItem(position);
                crearDialogoConexion(
                        getResources().getString(R.string.conectar),
                        getResources().getString(R.string.pregunta_conectar)+" "+dispositivo.getName()+"?",
                        dispositivo.getAddress(),
                        dispositivo.getName()).show();
            }
        });
    }

    /**
     * Builds the yes/no dialog but does not show it. Confirming stores the chosen address and name
     * in fields that tskConexion reads later.
     */
    private AlertDialog crearDialogoConexion(String titulo, String mensaje, final String direccion, final String nombre){
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setTitle(titulo);
        builder.setMessage(mensaje);

        DialogInterface.OnClickListener listenerAceptar = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These fields must be set before tskConexion is scheduled, because its first tick
                // passes them to conectarDispositivo.
                direccion_bt=direccion;
                nombre_bt=nombre;
                ((MainActivity) getActivity()).desconectarbt(); //Primero desconectamos la conexion existente
                // After dropping the current link, tskConexion is polled every 100 ms (first run
                // at 100 ms) until the new device reports connected or the attempt times out.
                conectando=false;
                tskCon=new tskConexion();
                tmrRefresh.schedule(tskCon,100,100);
            }
        };

        DialogInterface.OnClickListener listenerCancelar = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Aqui no hay nada porque no se necesita
            }
        };

        builder.setPositiveButton(getResources().getString(R.string.conectar),listenerAceptar);
        builder.setNegativeButton(getResources().getString(R.string.cancelar),listenerCancelar);
        return builder.create();
    }

    /**
     * Runs on the main thread for the three actions registered in registrarEventosBluetooth and
     * keeps the controls in step with the adapter and the scan.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_OFF and STATE_ON are handled; the turning-on and turning-off states
                // leave the controls unchanged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: //Si el bluetooth esta apagado

                        // Both buttons are locked while the radio is off. Unchecking the switch
                        // here reaches onCheckedChanged, which finds the adapter already off and
                        // does nothing.
                        view.findViewById(R.id.btn_buscar_dispositivos).setEnabled(false);
                        view.findViewById(R.id.btn_conectar).setEnabled(false);
                        ((Switch) view.findViewById(R.id.switch_bluetooth)).setChecked(false);

                        break;
                    case BluetoothAdapter.STATE_ON: //Si el bluetooth esta encendido

                        view.findViewById(R.id.btn_buscar_dispositivos).setEnabled(true);
                        // Connect is re-enabled only when a saved address exists, using the same
                        // "NULL" test as configurarControles.
                        if(macaddress!=null && !macaddress.equals("NULL")) {
                            view.findViewById(R.id.btn_conectar).setEnabled(true);
                        }
                        ((Switch) view.findViewById(R.id.switch_bluetooth)).setChecked(true);

                        break;
                }
            }


            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // The list is created on the first result and reused afterwards; a new search
                // clears it in onClick.
                if(arrayDevices == null) arrayDevices = new ArrayList<BluetoothDevice>();

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices without a name are skipped. indexOf compares with equals, so a device
                // reported more than once is added only once.
                if(device.getName()!=null) {
                    if (arrayDevices.indexOf(device) == -1) {
                        arrayDevices.add(device);
                        String item = device.getName() + " [" + device.getAddress() + "]";

                        // Each new device gets a fresh adapter over the whole list, so the
                        // ListView redraws with every result found so far.
                        BluetoothDeviceArrayAdapter adapter = new BluetoothDeviceArrayAdapter(getActivity().getBaseContext(), android.R.layout.simple_list_item_2, arrayDevices);

                        lv.setAdapter(adapter);
                    }
                }
            }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When the scan ends, the spinner is hidden and the search button that was
                // disabled at scan start is re-enabled.
                getActivity().findViewById(R.id.progressSpinner).setVisibility(View.GONE);
                btn_buscar.setEnabled(true);

            }
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the switch asks the system to show its enable-Bluetooth prompt, whose answer
        // arrives in onActivityResult; unchecking turns the adapter off directly. Nothing happens
        // when the adapter is already in the requested state.
        if (buttonView.getId() == R.id.switch_bluetooth) {
            if (isChecked) {
                if (!BA.isEnabled()) {
                    Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(turnOn, REQUEST_ENABLE_BT);
                }
            } else {
                if (BA.isEnabled()) {
                    BA.disable();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Any result other than RESULT_OK means Bluetooth was not turned on, so the switch and
            // search button go back to off.
            if (resultCode != Activity.RESULT_OK) {
                sw_bluetooth.setChecked(false);
                btn_buscar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_buscar_dispositivos:
                // Search shows the list area, drops earlier results, restarts any running scan and
                // keeps the button locked until ACTION_DISCOVERY_FINISHED arrives.
                lv.setVisibility(View.VISIBLE);
                txtDispositivos.setVisibility(View.VISIBLE);
                separadorDispositivos.setVisibility(View.VISIBLE);
                if(arrayDevices!=null) arrayDevices.clear();
                if(BA.isDiscovering())BA.cancelDiscovery();
                BA.startDiscovery();
                lv.setAdapter(null);
                getActivity().findViewById(R.id.progressSpinner).setVisibility(View.VISIBLE);
                btn_buscar.setEnabled(false);
                break;
            // Connects to the saved address, not to a device picked from the list.
            case R.id.btn_conectar:
                ((MainActivity) getActivity()).conectarbt(macaddress);
                break;
        }
    }

    /**
     * Starts one connection attempt: it shows the connecting state, asks MainActivity to connect,
     * and locks the list, search button and switch. It then schedules tskUpdate to run at once and
     * every second after to watch the attempt. Called from tskConexion on the UI thread.
     */
    public void conectarDispositivo(String direccion_bt, String nombre_bt) {
        this.nombre_bt = nombre_bt;
        this.direccion_bt = direccion_bt;
        txtDispState.setText(getResources().getString(R.string.connecting));
        ((MainActivity) getActivity()).conectarbt(direccion_bt);
        lv.setEnabled(false);
        btn_buscar.setEnabled(false);
        sw_bluetooth.setEnabled(false);
        // Resetting the counter and the cached flag gives each attempt a fresh 20-second budget,
        // so a stale connected value cannot end it early.
        contador_tiempo=0;
        isconnected=false;

        tskBT = new tskUpdate();
        tmrRefresh.schedule(tskBT, 0, 1000);

    }

    /**
     * Every second, reads the connection state, name and MAC from the application on the timer
     * thread, then updates the labels on the UI thread.
     */
    class tskRefresh extends TimerTask {
        private String namebt,macbt;

        @Override
        public void run() {
            if(!paused) {
                isconnected = ((EPC_Data) getActivity().getApplication()).isConnected();
                namebt = ((EPC_Data) getActivity().getApplication()).getBt_name();
                macbt = ((EPC_Data) getActivity().getApplication()).getMAC();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The saved-device test uses the fragment's macaddress, while the label
                        // shows the name and MAC held by the application.
                        if(!macaddress.contains("NULL")) {
                            txtDispBT.setText(namebt+" ("+macbt+")");
                            view.findViewById(R.id.btn_conectar).setEnabled(true);
                        }else{
                            view.findViewById(R.id.btn_conectar).setEnabled(false);
                        }

                        // An active connection overrides the earlier branch and disables connect
                        // again.
                        if(isconnected){
                            txtDispState.setText(getResources().getString(R.string.conectado));
                            view.findViewById(R.id.btn_conectar).setEnabled(false);
                        }else{
                            txtDispState.setText(getResources().getString(R.string.desconectado));
                        }
                    }
                });
            }
        }
    }

    /**
     * Polled every 100 ms after the user confirms a device. The first tick that finds no
     * connection starts the attempt. Once the application reports connected and the status label
     * already reads connected, the task cancels itself, saves the device in the application and
     * closes the lock dialog if one is showing.
     */
    class tskConexion extends TimerTask {
        boolean estado;
        String texto;

        @Override
        public void run(){
            try {
                // If the activity is gone this lookup throws, and the tick is skipped so the
                // exception stays off the timer thread.
                estado = ((EPC_Data) getActivity().getApplication()).isConnected();
            }
            catch(Exception ex){
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    texto=txtDispState.getText().toString();
                    // conectando lets this branch run only once; until the attempt connects, later
                    // ticks match neither branch.
                    if(!estado && !conectando) {
                        conectarDispositivo(direccion_bt, nombre_bt);

                        conectando=true;
                    }else if(conectando && estado && texto.equals(getResources().getString(R.string.conectado))){
                        // The device is saved only after tskUpdate or tskRefresh has shown it as
                        // connected; cancelling stops further ticks of this task only.
                        tskCon.cancel();

                        conectando=false;
                        ((EPC_Data) getActivity().getApplication()).setBt_name(nombre_bt);
                        ((EPC_Data) getActivity().getApplication()).setMAC(direccion_bt);

                        if(dlg_lock!=null){
                            if(dlg_lock.isShowing()) dlg_lock.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Ticks each second of an attempt. On timeout or success it unlocks the list, search button
     * and switch; on success it also makes the new device the current one and stops. Example: the
     * task starts at 0 ms, so the tick at 20 seconds is the 21st, which raises contador_tiempo to
     * 21, above 20.
     */
    class tskUpdate extends TimerTask{

        @Override
        public void run() {
            if(!paused) {
                // The counter is advanced on the timer thread before the UI runnable reads it.
                contador_tiempo++;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!paused) {
                            if(contador_tiempo>20 || isconnected){
                                if(contador_tiempo>20){
                                    // Timed out: this attempt stops polling and ticking.
                                    tskCon.cancel();
                                    tskBT.cancel();
                                }
                                contador_tiempo=0;
                                lv.setEnabled(true);
                                btn_buscar.setEnabled(true);
                                sw_bluetooth.setEnabled(true);
                            }

                            // The connection is read fresh here, after the unlock check, which
                            // uses the value cached by tskRefresh or by an earlier tick.
                            isconnected = ((EPC_Data) getActivity().getApplication()).isConnected();
                            if (isconnected) {
                                // On success the chosen device becomes the fragment's saved
                                // address and name, and this task stops ticking.
                                macaddress = direccion_bt;
                                bt_name = nombre_bt;
                                txtDispBT.setText(nombre_bt + " (" + macaddress + ")");
                                txtDispState.setText(getResources().getString(R.string.conectado));
                                view.findViewById(R.id.btn_conectar).setEnabled(false);
                                tskBT.cancel();
                            }
                        }
                    }
                });
                // The task also cancels itself from the timer thread, so no further tick is queued
                // after the timeout.
                if(contador_tiempo>20) {
                    this.cancel();
                }
            }

        }
    }

}
