/*
 * Robolectric tests of epcService's read loop, end to end. start saves an EpcDevice as the app's
 * device before MainActivity starts, so onCreate loads its MAC into EPC_Data. conectarbt and
 * desconectarbt then drive the service. Readings are checked through EPC_Data, whose getValue
 * returns formatted text, for example "45 %" for a raw 45 at index 4.
 */
package com.welteren.interfaces.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.welteren.interfaces.epc.stubs.AppHost;
import com.welteren.interfaces.epc.stubs.EpcDevice;
import com.welteren.interfaces.epc.stubs.ShadowEpcBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEpcBluetoothDevice.class)
public class EpcServiceTest {

    /**
     * ConfiguracionFragmentTest uses this MAC for its devices too.
     */
    static final String MAC = "00:12:6F:EC:00:01";

    /** Saves the device as the app's, as configuracionFragment does once connected. */
    static void saveDevice(EpcDevice device) {
        // commit writes synchronously, so the values are stored before setupActivity runs
        // onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("Configuracion", Context.MODE_PRIVATE).edit()
                .putString("mac_address", device.mac).putString("bt_name", device.name).commit();
    }

    private MainActivity activity;
    private EPC_Data datos;
    private AppHost host;

    /** Starts the app with a stand-in device saved as its own, which sends these lines. */
    private void start(String... lines) {
        saveDevice(new EpcDevice("EPC", MAC, Arrays.asList(lines)));
        activity = Robolectric.setupActivity(MainActivity.class);
        datos = (EPC_Data) activity.getApplication();
        host = new AppHost();
    }

    @Test
    public void screensConnectToSavedDeviceAndReadingsArrive() throws InterruptedException {
        start("1;0;1;1;45;0;0;0;1;1;52;-10;100;480;15;10;10;150;0");
        shadowOf(activity).clickMenuItem(R.id.mnu_info);

        // A raw 15 at index 14 reads back as "-1.5 A"; seeing it shows that the line was parsed.
        assertTrue(host.runUntil(() -> datos.getValue(14).equals("-1.5 A"), 10000));
        assertTrue(datos.isConnected());
        assertEquals("45 %", datos.getValue(4));
        // The SOC history keeps the raw 45 as an int in its newest slot, getnumval().
        assertEquals(45, datos.getGraficaSOC()[datos.getnumval()]);

        activity.desconectarbt();
        // desconectar closes the current socket, and because that socket is the current link,
        // cerrar clears the connected flag.
        assertTrue(host.runUntil(() -> !datos.isConnected(), 10000));
    }

    @Test
    public void badFieldKeepsItsOldValueOnly() throws InterruptedException {
        // The second line changes index 0 to 0 and index 4 to 46, and carries the unparsable 4x0
        // at index 13.
        start("1;0;1;1;45;0;0;0;1;1;52;-10;100;480;15;10;10;150;0",
                "0;0;1;1;46;0;0;0;1;1;52;-10;100;4x0;15;10;10;150;0");
        shadowOf(activity).clickMenuItem(R.id.mnu_graficas);

        // Seeing 46 means the second line has been applied.
        assertTrue(host.runUntil(() -> datos.getValue(4).equals("46 %"), 10000));
        // Index 13 keeps 480 while the other fields of the same line still take effect.
        assertEquals("480 V", datos.getValue(13));
        assertEquals("Off", datos.getValue(0));
        int[] vbus = datos.getGraficaVbus();
        assertEquals(480, vbus[datos.getnumval()]);
        // In the Vbus history, the newest entry holds 480 and the entry before it still holds 0.
        assertEquals(0, vbus[datos.getnumval() - 1]);
    }

    @Test
    public void noDeviceAtTheMacLeavesTheLinkDown() throws InterruptedException {
        start("1;0;1;1;45;0;0;0;1;1;52;-10;100;480;15;10;10;150;0");
        // No device answers at this MAC, so the connect fails and cerrar clears socket and the
        // connected flag.
        activity.conectarbt("00:12:6F:EC:00:02");
        // A condition that never holds makes this a plain 500 ms wait for the failing attempt.
        host.runUntil(() -> false, 500);
        assertFalse(datos.isConnected());

        // The failed link is gone, so the saved device can connect after it.
        activity.conectarbt(MAC);
        // If the failed socket were still held, conectar would return at once and this would time
        // out.
        assertTrue(host.runUntil(datos::isConnected, 10000));
    }
}
