/*
 * Dialog button listener that only cancels its dialog; onClickSave and onError attach it to their
 * error dialogs.
 */
package com.branobex.yop.activities;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final AddBankActivity activity;
	
	CancelClickListener(final AddBankActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int id) {
		dialog.cancel();
	}
}
