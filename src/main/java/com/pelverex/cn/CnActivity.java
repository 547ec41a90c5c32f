package com.pelverex.cn;

import android.app.Activity;

/**
 * Base of the guide's plain screens (loading screen, update screen).
 */
public class CnActivity extends Activity {
}
