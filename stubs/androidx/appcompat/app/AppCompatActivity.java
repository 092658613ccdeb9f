// Stand-in for androidx.appcompat (served only as an AAR whose resources need aapt2): the plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
