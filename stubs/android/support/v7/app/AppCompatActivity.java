/*
 * Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7 can't be
 * used here: its dependency android.arch.lifecycle:runtime:1.1.1 is not served). The app calls only
 * android.app.Activity's members, so this adds nothing to Activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * The real class extends FragmentActivity rather than Activity directly.
 */
public class AppCompatActivity extends Activity {
}
