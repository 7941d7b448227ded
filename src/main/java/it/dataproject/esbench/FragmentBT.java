package it.dataproject.esbench;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentBT extends Fragment {

    private boolean firstResume = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Here, not in onCreate: a fragment restored with its activity is created before the
        // activity has its layout, and gets its view only after.
        getActivity().findViewById(R.id.config_app).setVisibility(View.GONE);
        return  inflater.inflate(
                R.layout.fragment_bt, container, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both tab markers are set before the view exists.
        VariabiliDiProgetto.currentTABACTIVEFromFragment = "FRAGMENT_BLUETOOTH";
        VariabiliDiProgetto.currentTABACTIVE = "FRAGMENT_BLUETOOTH";
    }

    
    @Override
    public void onResume() {
        super.onResume();
        // The device search starts only on the first resume of this instance; the host must be
        // MainActivity.
        if (firstResume)
           ((MainActivity) getActivity()).cercaDispositivi();
        firstResume = false;

        }
  
}
