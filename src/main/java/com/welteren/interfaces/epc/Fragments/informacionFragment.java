/*
 * Shows the current values of eighteen readings as text, each read by index from the application
 * object cast to EPC_Data. onCreateView inflates the layout, binds every TextView in
 * configurarControles and starts epcService with the conectar extra. actualiza later copies each
 * value into its view on the UI thread. Because actualiza depends on the views bound in
 * onCreateView, it must not run before that.
 */
package com.welteren.interfaces.epc.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welteren.interfaces.epc.EPC_Data;
import com.welteren.interfaces.epc.R;
import com.welteren.interfaces.epc.epcService;

public class informacionFragment extends Fragment
{
    /**
     * One field per displayed value; actualiza fills each one from a fixed getValue index.
     */
    TextView txtEstadoVVVF, txtEchoEnableVVVF, txtHabilitacionSistema, txtPotenciaDCLink
            , txtVoltajeDCLink, txtCorrienteDCLink, txtEstadoCargador, txtHabilitacionCargador
            , txtCorrienteCargador, txtHabilitacionInversor, txtCorrienteInversor,
            txtEstadoSOC,txtVoltajeBateria, txtCorrienteBateria, txtCodigosPeligro, txtCodigosError,
            txtValorError, txtCorrienteSolar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.informacion_equipo, container, false);
        ((TextView)getActivity().findViewById(R.id.txtSubtitle)).setText(R.string.mnu_info);
        View divider = getActivity().findViewById(R.id.subtitleDivider);
        divider.setVisibility(View.VISIBLE);
        configurarControles(rootView);

        Intent serviceIntent = new Intent(getActivity(), epcService.class);
        serviceIntent.putExtra("conectar", "true");
        getActivity().startService(serviceIntent);

        // The progress spinner belongs to the host activity, not to this fragment's layout, so it
        // is reached through getActivity.
        getActivity().findViewById(R.id.progressSpinner).setVisibility(View.GONE);
        return rootView;
    }

    public void actualiza()
    {
        // Runs on the UI thread because TextViews may only be changed there. The application
        // object is looked up again for every field.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The getValue indices do not follow the field order. The 18 views use indices 0
                // to 17, each exactly once. For example, txtPotenciaDCLink, txtVoltajeDCLink and
                // txtCorrienteDCLink read 12, 13 and 14, while txtVoltajeBateria and
                // txtCorrienteBateria read 10 and 11.
                txtEstadoVVVF.setText(((EPC_Data)getActivity().getApplication()).getValue(0));
                txtEchoEnableVVVF.setText(((EPC_Data)getActivity().getApplication()).getValue(1));
                txtHabilitacionSistema.setText(((EPC_Data)getActivity().getApplication()).getValue(2));
                txtPotenciaDCLink.setText(((EPC_Data)getActivity().getApplication()).getValue(12));
                txtVoltajeDCLink.setText(((EPC_Data)getActivity().getApplication()).getValue(13));
                txtCorrienteDCLink.setText(((EPC_Data)getActivity().getApplication()).getValue(14));
                txtEstadoCargador.setText(((EPC_Data)getActivity().getApplication()).getValue(3));
                txtHabilitacionCargador.setText(((EPC_Data)getActivity().getApplication()).getValue(9));
                txtCorrienteCargador.setText(((EPC_Data)getActivity().getApplication()).getValue(15));
                txtHabilitacionInversor.setText(((EPC_Data)getActivity().getApplication()).getValue(8));
                txtCorrienteInversor.setText(((EPC_Data)getActivity().getApplication()).getValue(16));
                txtEstadoSOC.setText(((EPC_Data)getActivity().getApplication()).getValue(4));
                txtVoltajeBateria.setText(((EPC_Data)getActivity().getApplication()).getValue(10));
                txtCorrienteBateria.setText(((EPC_Data)getActivity().getApplication()).getValue(11));
                txtCodigosPeligro.setText(((EPC_Data)getActivity().getApplication()).getValue(5));
                txtCodigosError.setText(((EPC_Data)getActivity().getApplication()).getValue(6));
                txtValorError.setText(((EPC_Data)getActivity().getApplication()).getValue(7));
                txtCorrienteSolar.setText(((EPC_Data)getActivity().getApplication()).getValue(17));
            }
        });
    }

    /**
     * Binds each field to the view with the same id in informacion_equipo. If an id is absent,
     * findViewById returns null, and actualiza would then fail on that field.
     */
    private void configurarControles(View view)
    {
        txtEstadoVVVF=view.findViewById(R.id.txtEstadoVVVF);
        txtEchoEnableVVVF=view.findViewById(R.id.txtEchoEnableVVVF);
        txtHabilitacionSistema=view.findViewById(R.id.txtHabilitacionSistema);
        txtPotenciaDCLink=view.findViewById(R.id.txtPotenciaDCLink);
        txtVoltajeDCLink=view.findViewById(R.id.txtVoltajeDCLink);
        txtCorrienteDCLink=view.findViewById(R.id.txtCorrienteDCLink);
        txtEstadoCargador=view.findViewById(R.id.txtEstadoCargador);
        txtHabilitacionCargador=view.findViewById(R.id.txtHabilitacionCargador);
        txtCorrienteCargador=view.findViewById(R.id.txtCorrienteCargador);
        txtHabilitacionInversor=view.findViewById(R.id.txtHabilitacionInversor);
        txtCorrienteInversor=view.findViewById(R.id.txtCorrienteInversor);
        txtEstadoSOC=view.findViewById(R.id.txtEstadoSOC);
        txtVoltajeBateria=view.findViewById(R.id.txtVoltajeBateria);
        txtCorrienteBateria=view.findViewById(R.id.txtCorrienteBateria);
        txtCodigosPeligro=view.findViewById(R.id.txtCodigosPeligro);
        txtCodigosError=view.findViewById(R.id.txtCodigosError);
        txtValorError=view.findViewById(R.id.txtValorError);
        txtCorrienteSolar=view.findViewById(R.id.txtCorrienteSolar);
    }
}
