/*
 * A plain TextView under the library's own type name, with only the context constructor.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.TextView;

public class Label extends TextView {
	public Label(Context context) {
		super(context);
	}
}
