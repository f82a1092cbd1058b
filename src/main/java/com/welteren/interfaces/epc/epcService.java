package com.welteren.interfaces.epc;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Keeps the Bluetooth link to the EPC controller and copies each line of readings that it sends
 * into EPC_Data. The extra "conectar" is "true" to connect (to the extra "mac", else to the saved
 * device) and "false" to drop the link.
 */
public class epcService extends Service {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The link being opened or open; null when there is none.
     */
    private BluetoothSocket socket;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String conectar = intent.getStringExtra("conectar");
        if ("false".equals(conectar)) {
            desconectar();
        } else if ("true".equals(conectar)) {
            String mac = intent.getStringExtra("mac");
            if (mac == null) mac = ((EPC_Data) getApplication()).getMAC();
            if (mac != null && !mac.equals("NULL")) conectar(mac);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        desconectar();
        super.onDestroy();
    }

    private synchronized void conectar(String mac) {
        if (socket != null) return;
        final BluetoothSocket enlace;
        try {
            enlace = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            return;
        }
        socket = enlace;
        new Thread(new Runnable() {
            @Override
            public void run() {
                EPC_Data datos = (EPC_Data) getApplication();
                try {
                    enlace.connect();
                    datos.setConnected(true);
                    BufferedReader lector = new BufferedReader(new InputStreamReader(enlace.getInputStream()));
                    String linea;
                    // One reading set a line: the raw values of indices 0 to 18, separated by ';'.
                    while ((linea = lector.readLine()) != null) {
                        String[] campos = linea.trim().split(";");
                        for (int i = 0; i < campos.length && i < 19; i++) {
                            try {
                                datos.setValue(i, campos[i]);
                            } catch (NumberFormatException e) {
                                // A bad field keeps the old value of its index.
                            }
                        }
                    }
                } catch (IOException e) {
                    // The link failed or was closed.
                }
                cerrar(enlace);
            }
        }).start();
    }

    private synchronized void desconectar() {
        if (socket != null) cerrar(socket);
    }

    private synchronized void cerrar(BluetoothSocket enlace) {
        try {
            enlace.close();
        } catch (IOException e) {
            // Already closed.
        }
        // Only the current link's end clears the flag: an old one may end after a new one is up.
        if (socket == enlace) {
            socket = null;
            ((EPC_Data) getApplication()).setConnected(false);
        }
    }
}
