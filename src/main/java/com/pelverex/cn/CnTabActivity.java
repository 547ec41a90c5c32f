package com.pelverex.cn;

import android.app.TabActivity;

/**
 * Base of the guide's tabbed screens (the object fiche).
 */
@SuppressWarnings("deprecation")
public class CnTabActivity extends TabActivity {
}
