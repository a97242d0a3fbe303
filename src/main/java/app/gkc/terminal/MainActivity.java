package app.gkc.terminal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.gkc.terminal.Wi_fi.Terminal_Wi_fi;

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
        // The Wi-Fi terminal makes the toolbar of its own layout the action bar; the other screens
        // take this one back, titled as the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof Terminal_Wi_fi)
                return;
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(null);
            setSupportActionBar(toolbar);
        });
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new DevicesFragment(), "devices").commit();
    }
}
