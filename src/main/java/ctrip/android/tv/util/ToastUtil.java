/*
 * Shows toasts only while DebugFlags.toastEnabled is set; the two overloads differ in duration.
 */
package ctrip.android.tv.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * A String argument binds to the other overload, so callers cast to CharSequence to get this
	 * long toast.
	 */
	public static void showToast(Context context, CharSequence text) {
		if (DebugFlags.toastEnabled) {
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}

	public static void showToast(Context context, String text) {
		if (DebugFlags.toastEnabled) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

}
