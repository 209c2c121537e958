package store.korkki.arbiter;

import android.app.Activity;

/** The screen that both of ScanCaptureService's notifications open. */
public class MainActivity extends Activity {
}
