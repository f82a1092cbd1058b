/*
 * Robolectric tests of the configuration screen, reached through MainActivity's menu. openConfig
 * sets the shadow adapter's state before the activity starts, so the screen opens with Bluetooth
 * on or off as asked. The tests then drive the screen through clicks and system broadcasts, idling
 * the main looper after each broadcast so the receivers have run before any assertion. They cover
 * the Bluetooth switch, discovery listing, connecting a found device and connecting the saved one,
 * with EpcDevice answering at its MAC.
 */
package com.welteren.interfaces.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.welteren.interfaces.epc.stubs.AppHost;
import com.welteren.interfaces.epc.stubs.EpcDevice;
import com.welteren.interfaces.epc.stubs.ShadowEpcBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEpcBluetoothDevice.class)
public class ConfiguracionFragmentTest {

    /**
     * Has 19 ';'-separated fields, matching indices 0 to 18, which epcService copies into
     * EPC_Data.
     */
    private static final String LINEA = "1;0;1;1;45;0;0;0;1;1;52;-10;100;480;15;10;10;150;0";
    /**
     * Tests change its enabled state and discovery through shadowOf.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private MainActivity openConfig(boolean bluetoothOn) {
        shadowOf(adapter).setEnabled(bluetoothOn);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // clickMenuItem goes through onOptionsItemSelected, whose commitNow lets the screen's
        // views be found right after.
        shadowOf(activity).clickMenuItem(R.id.mnu_config);
        return activity;
    }

    private static void broadcast(MainActivity activity, Intent intent) {
        activity.sendBroadcast(intent);
        // idle runs the receivers that sendBroadcast queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void found(MainActivity activity, BluetoothDevice device) {
        // Delivers ACTION_FOUND with the device in EXTRA_DEVICE, as discovery does for each device
        // it sees.
        broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private static BluetoothDevice device(String mac, String name) {
        // A null name is allowed; searchListsEachNamedDeviceOnce uses one for an unnamed device.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void switchFollowsAdapterAndRefusal() {
        MainActivity activity = openConfig(false);
        Switch sw = activity.findViewById(R.id.switch_bluetooth);
        Button buscar = activity.findViewById(R.id.btn_buscar_dispositivos);
        assertEquals(activity.getString(R.string.no_configured), text(activity, R.id.txtDispBluetooth));
        assertFalse(activity.findViewById(R.id.btn_conectar).isEnabled());

        // Checking the switch must ask for ACTION_REQUEST_ENABLE. A RESULT_CANCELED reply must
        // turn the switch back off and keep searching disabled.
        sw.setChecked(true);
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.intent.getAction());
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);
        assertFalse(sw.isChecked());
        assertFalse(buscar.isEnabled());

        // An outside change, reported by ACTION_STATE_CHANGED with STATE_ON, must check the switch
        // and enable searching without any user action.
        shadowOf(adapter).setEnabled(true);
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(sw.isChecked());
        assertTrue(buscar.isEnabled());

        // Unchecking must turn the adapter off directly, with no request dialog.
        sw.setChecked(false);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void searchListsEachNamedDeviceOnce() {
        MainActivity activity = openConfig(true);
        activity.findViewById(R.id.btn_buscar_dispositivos).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressSpinner).getVisibility());

        found(activity, device("00:12:6F:EC:00:01", "EPC"));
        found(activity, device("00:12:6F:EC:00:03", "Otro"));
        // Four reports give two rows: the repeat of 00:01 adds no row, and the device with a null
        // name is left out.
        found(activity, device("00:12:6F:EC:00:01", "EPC"));
        found(activity, device("00:12:6F:EC:00:04", null));

        ListView lista = activity.findViewById(R.id.listView);
        assertEquals(2, lista.getAdapter().getCount());
        // Row 1 is the second kept device, with its name in text1 and its MAC in text2.
        View fila = lista.getAdapter().getView(1, null, lista);
        assertEquals("Otro", ((TextView) fila.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("00:12:6F:EC:00:03", ((TextView) fila.findViewById(android.R.id.text2)).getText().toString());

        // ACTION_DISCOVERY_FINISHED must hide the spinner and enable the search button again.
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.GONE, activity.findViewById(R.id.progressSpinner).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_buscar_dispositivos).isEnabled());
    }

    @Test
    public void connectingToAFoundDeviceShowsAndSavesIt() throws InterruptedException {
        EpcDevice epc = new EpcDevice("EPC", EpcServiceTest.MAC, Arrays.asList(LINEA));
        MainActivity activity = openConfig(true);
        AppHost host = new AppHost();
        activity.findViewById(R.id.btn_buscar_dispositivos).performClick();
        found(activity, device("00:12:6F:EC:00:09", "Apagado"));
        found(activity, epc.asBluetoothDevice());

        // A device that doesn't answer first: the attempt locks the list until it times out.
        ListView lista = activity.findViewById(R.id.listView);
        // Position 0 is Apagado and position 1 is the EPC, in the order they were found. The
        // positive button of the dialog confirms the choice.
        lista.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Allows 5 s for the lock to appear and 30 s for it to lift.
        assertTrue(host.runUntil(() -> !lista.isEnabled(), 5000));
        assertTrue(host.runUntil(lista::isEnabled, 30000));

        lista.performItemClick(null, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        EPC_Data datos = (EPC_Data) activity.getApplication();
        // Success means EPC_Data holds the device's MAC and the label reads "name (MAC)". Only
        // after that are the flag, the status text and the saved preferences checked.
        assertTrue(host.runUntil(() -> epc.mac.equals(datos.getMAC())
                && text(activity, R.id.txtDispBluetooth).equals("EPC (" + epc.mac + ")"), 10000));
        assertTrue(datos.isConnected());
        assertEquals(activity.getString(R.string.conectado), text(activity, R.id.textView6));
        // These are the keys MainActivity.onCreate reads, so the device comes back on the next
        // start.
        assertEquals(epc.mac, activity.getSharedPreferences("Configuracion", Context.MODE_PRIVATE).getString("mac_address", null));
        assertEquals("EPC", activity.getSharedPreferences("Configuracion", Context.MODE_PRIVATE).getString("bt_name", null));
    }

    @Test
    public void conectarButtonConnectsTheSavedDevice() throws InterruptedException {
        EpcDevice epc = new EpcDevice("EPC", EpcServiceTest.MAC, Arrays.asList(LINEA));
        // Saving before the activity starts lets onCreate load the device into EPC_Data.
        EpcServiceTest.saveDevice(epc);
        MainActivity activity = openConfig(true);
        // Left undelivered, the screen's own start of epcService can't be what connects.
        shadowOf(activity.getApplication()).clearStartedServices();
        AppHost host = new AppHost();
        // A saved device is shown as the name, a newline and the MAC in brackets, unlike the "name
        // (MAC)" shown after connecting from the list.
        assertEquals("EPC\n[" + epc.mac + "]", text(activity, R.id.txtDispBluetooth));
        assertEquals(activity.getString(R.string.sin_conexion), text(activity, R.id.textView6));

        activity.findViewById(R.id.btn_conectar).performClick();

        assertTrue(host.runUntil(() -> text(activity, R.id.textView6).equals(activity.getString(R.string.conectado)), 10000));
        // Once the status reads conectado, btn_conectar must be disabled.
        assertFalse(activity.findViewById(R.id.btn_conectar).isEnabled());
    }
}
