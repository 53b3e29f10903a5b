package pl.evrilio.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Główne Activity aplikacji; rejestruje wtyczkę {@link ChronosNet} przed uruchomieniem mostka Capacitor.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ChronosNet.class);
        super.onCreate(savedInstanceState);
    }
}
