/*
 * Robolectric test of the information screen. It writes a full 19-field line into EPC_Data,
 * advances the looper one second so refresco calls actualiza, and then checks the text each field
 * becomes, including units, signs and words such as On, Abierto and Sí.
 */
package com.welteren.interfaces.epc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InformacionFragmentTest {

    @Test
    public void showsConvertedValuesEachSecond() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.mnu_info);
        EPC_Data datos = (EPC_Data) activity.getApplication();
        // Index 13 is given as 0480, and txtVoltajeDCLink shows "0480 V", so that field keeps its
        // raw digits.
        String[] linea = "1;0;1;0;45;1;3;7;1;0;52;-10;100;0480;15;10;10;150;0".split(";");
        for (int i = 0; i < linea.length; i++) datos.setValue(i, linea[i]);
        // Replaces the line's index 6 before the tick, so the error text starts from code 12.
        datos.setValue(6, "12");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("On", text(activity, R.id.txtEstadoVVVF));
        assertEquals("Abierto", text(activity, R.id.txtEchoEnableVVVF));
        assertEquals("Sí", text(activity, R.id.txtHabilitacionSistema));
        assertEquals("No", text(activity, R.id.txtEstadoCargador));
        assertEquals("45 %", text(activity, R.id.txtEstadoSOC));
        assertEquals("Aviso activo", text(activity, R.id.txtCodigosPeligro));
        // Codes beyond Error11 keep their digits.
        assertEquals("12", text(activity, R.id.txtCodigosError));
        assertEquals("7", text(activity, R.id.txtValorError));
        assertEquals("52 V", text(activity, R.id.txtVoltajeBateria));
        assertEquals("10 A", text(activity, R.id.txtCorrienteBateria));
        // A raw 100 at index 12 is shown as "-100 W".
        assertEquals("-100 W", text(activity, R.id.txtPotenciaDCLink));
        assertEquals("0480 V", text(activity, R.id.txtVoltajeDCLink));
        assertEquals("-1.5 A", text(activity, R.id.txtCorrienteDCLink));
        assertEquals("15.0 A", text(activity, R.id.txtCorrienteSolar));

        // A code of 3 shows as "Error 3" after the next tick.
        datos.setValue(6, "3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Error 3", text(activity, R.id.txtCodigosError));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
