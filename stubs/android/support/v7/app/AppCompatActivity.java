// Stand-in for the support library's AppCompatActivity (the library is not served whole): a plain
// framework Activity, which is all the project's activity uses of it.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
}
