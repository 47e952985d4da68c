/*
 * The four requests a popover can make; PPPopover.onOutsideTouch calls destroy.
 */
package com.altero.pugpig.ui;

import android.widget.FrameLayout;

/**
 * What a popover may ask of the manager that shows it
 */
public interface PPPopoverDelegate {
	void destroy();

	void hide();

	void setLayoutParams(FrameLayout.LayoutParams layoutParams);

	void show();
}
