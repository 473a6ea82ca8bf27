/*
 * A plain Activity subclass that adds no fields or behavior.
 */
package cn.symetix.gallavia.ui;

import android.app.Activity;

public class BaseActivity extends Activity{
}
