/*
 * Chooses the first shipping step for a payment passed in the intent. On first creation it counts
 * the current user's stored addresses on a background thread, then shows ShippingAddressFragment
 * when at least one exists and PostalCodeFragment otherwise; both fragments receive the same
 * PaymentObject.
 */
package com.branobex.yop.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zopim.android.sdk.prechat.ZopimChatActivity;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.PaymentObject;
import unnamed.PostalCodeFragment;
import unnamed.ShippingAddressFragment;

public class ShipmentActivity extends BaseActivity {

	/**
	 * Read from the "payment_object" extra and handed to whichever fragment is shown.
	 */
	private PaymentObject payment;

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_shipment);
		Intent intent = this.getIntent();
		this.payment = intent.getParcelableExtra("payment_object");
		if (savedInstanceState == null) {
			// Runs only on first creation; after recreation the FragmentManager restores the
			// fragment already placed in the container.
			new AddressCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{this.payment.getItemId()});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.livechat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.livechat) {
			Intent i = new Intent(this, ZopimChatActivity.class);
			this.startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showFragment(boolean hasAddress) {
		if(!this.isFinishing()) {
			if(hasAddress) {
				// The query result can arrive after the state has been saved, so the commit allows
				// state loss; the isFinishing check skips the switch while the activity is
				// closing.
				this.getSupportFragmentManager().beginTransaction().replace(R.id.container, ShippingAddressFragment.newInstance(payment)).commitAllowingStateLoss();
			} else {
				this.getSupportFragmentManager().beginTransaction().replace(R.id.container, PostalCodeFragment.newInstance(payment)).commitAllowingStateLoss();
			}
		}
	}

	class AddressCountTask extends AsyncTask {
		private final String[] projection = new String[]{"users.address_count"};

		private AddressCountTask() {}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.queryAddressCount((Integer[]) params);
		}
		@Override
		protected void onPostExecute(Object cursor) {
			this.applyAddressCount((Cursor) cursor);
		}

		protected Cursor queryAddressCount(Integer... params) {
			// Restricts the users table to the signed-in user's row and reads only its address
			// count.
			String where = "users._id = " + AppPreferences.getUserId(ShipmentActivity.this);
			return ShipmentActivity.this.getContentResolver().query(DataContract.Users.contentUri, this.projection, where, null, null);
		}

		protected void applyAddressCount(Cursor cursor) {
			// A null cursor or an empty result leaves hasAddress false, which leads to the postal
			// code fragment. The cursor is closed before the fragment is shown.
			boolean hasAddress = false;
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					int count = cursor.getInt(0);
					hasAddress = count > 0;
				} 
				cursor.close();
			}
			ShipmentActivity.this.showFragment(hasAddress);
		}
	}

}
