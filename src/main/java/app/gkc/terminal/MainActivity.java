package app.gkc.terminal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: the device list, from which the pickers and terminals replace each other in
 * R.id.fragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new DevicesFragment(), "devices").commit();
    }
}
