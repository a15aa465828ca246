// Stand-in for Qt for Android's QtActivity, which no registry serves: a plain Activity that
// LynxActivity can extend. The real class loads and starts the C++ Qt core, which is not rebuilt here.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
