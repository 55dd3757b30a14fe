/*
 * Shows one item variant, loaded through a cursor loader, and lets the user either buy it outright
 * or make a price offer, depending on the item's purchase mode. onCreate reads the item id, the
 * variant hash and an optional source id from the intent, starts an item-view task, wires the
 * views and a text watcher on the offer field, then starts loader 0, which onResume restarts.
 * bindOffer fills the views from the cursor, picks the buy-now or make-offer layout and builds the
 * analytics event that onClick later hands to the submit task. Task results come back through
 * onSuccess and onError, which open the next screen, show an error dialog or look up a missing
 * variant hash and reload.
 */
package com.branobex.yop.activities;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import unnamed.Analytics;
import unnamed.ApiUrls;
import unnamed.AppPreferences;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.BidActionTask;
import unnamed.BuyNowTask;
import unnamed.EventTracker;
import unnamed.EventTracker.EventBuilder;
import unnamed.FormatUtils;
import unnamed.ImageUrlBuilder;
import unnamed.ItemViewTask;
import unnamed.LeadSubmitTask;
import unnamed.PaymentObject;
import unnamed.PlaceBidTask;
import unnamed.ApiTaskCallback;
import unnamed.DataContract;

public class BuyNowActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ApiTaskCallback {

	private Button buyButton;

	private SimpleDraweeView itemImage;

	private TextView titleView, priceView, oldPriceView, featureOneName, 
			featureOneValue, featureTwoName, featureTwoValue, sellingText;

	private EditText offerInput;

	private String currencySymbol, variantHash, sourceId, minPretty;

	private double itemPrice;

	private int itemId, userId, bidId, minAmount;

	private boolean isClassified, offerLogged, isBuyNow, offerPrefilled;

	private EventBuilder analyticsEvent;

	private View safePayLayout, buyLayout, makeOfferLayout;

	/**
	 * bindOffer reads these columns by position, for example 18 for purchase modes and 16 for the
	 * minimum amount, so inserting or reordering an entry here shifts every index used there.
	 */
	private static final String[] PROJECTION_COLUMNS = new String[]{
			"users._id", // 0
			"items.title",
			"variants.price_discount",
			"variants.pretty_price",
			"variants.promotional_price",
			"items.category_id",
			"items.discount",
			"items.is_classified",
			"users.managed",
			"items.search_bucket",
			"items.secure_payment",
			"item_images.url",
			"features.label",
			"variant_definitions.value", //13
			"users.username", //14
			"variants.price", //15
			"items.min_amount", //16
			"items.min_pretty", //17
			"items.purchase_modes" //18
	};

	// Used to look up the variant hash of an item when none was given
	private static final String[] VARIANT_HASH_PROJECTION = new String[]{
		"variants.variant_hash"
	};

	@Override
	protected String getScreenName() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The item id is -1 when the extra is missing, and that value is still passed to the
		// tasks, intents and the variant query below.
		itemId = intent.getIntExtra("item_id", -1);
		// This may be null; the loader URI is built from it, and the default branch of onSuccess
		// fills it in when it is null.
		variantHash = intent.getStringExtra("variant_hash");
		if(intent.hasExtra("source_id")) {
			sourceId = intent.getStringExtra("source_id");
		}
		// The activity implements ApiTaskCallback and is passed in, so the task's outcome arrives
		// in onSuccess or onError below.
		ItemViewTask itemViewTask = new ItemViewTask(this, this, itemId);
		itemViewTask.execute();
		setContentView(R.layout.activity_buy_now);
		buyButton = (Button)findViewById(R.id.btn_buy_now);
		itemImage = (SimpleDraweeView) findViewById(R.id.img_offer_item_photo);
		titleView = (TextView)findViewById(R.id.txt_offer_item_title);
		priceView = (TextView)findViewById(R.id.txt_offer_item_price);
		oldPriceView = (TextView)findViewById(R.id.txt_offer_item_old_price);
		offerInput = (EditText)findViewById(R.id.etxt_make_offer_offer);
		featureOneName = (TextView)findViewById(R.id.txt_feature_one_name);
		featureOneValue = (TextView)findViewById(R.id.txt_feature_one_value);
		featureTwoName = (TextView)findViewById(R.id.txt_feature_two_name);
		featureTwoValue = (TextView)findViewById(R.id.txt_feature_two_value);
		sellingText = (TextView) findViewById(R.id.txt_make_offer_is_selling);
		safePayLayout = findViewById(R.id.lyt_safe_pay);
		makeOfferLayout = findViewById(R.id.lyt_make_offer);
		buyLayout = findViewById(R.id.txt_buy);
		currencySymbol = AppPreferences.getCurrentCurrency(this);
		TextView textSymbol = (TextView) findViewById(R.id.txt_symbol);
		textSymbol.setText(currencySymbol);

		// Only the first character of the stored separator is given to the currency parser.
		final char separator = AppPreferences.getDefaultSeparator(this).charAt(0);

		offerInput.setSelection(offerInput.getText().length());
		TextWatcher tw = new TextWatcher() {
			// Holds the text the watcher last wrote itself, so the comparison below skips a pass
			// over its own output.
			private String current = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals(current)){
					// The watcher is detached while setText runs, because setText would otherwise
					// call afterTextChanged again from inside itself.
					offerInput.removeTextChangedListener(this);
					String cleanString = FormatUtils.parseCurrency(separator, "", s.toString());
					current = cleanString;
					offerInput.setText(current);
					// setText moves the caret, so it is put back at the end of the reformatted
					// text.
					offerInput.setSelection(offerInput.length());
					offerInput.addTextChangedListener(this);
				}
			}
		};
		offerInput.addTextChangedListener(tw);
		// Loader id 0 is the only id onCreateLoader answers; any other id gets null.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the cursor on every resume; the offerLogged and offerPrefilled flags keep
		// bindOffer from repeating first-time actions on these reloads.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loader, Bundle args) {
		switch(loader) {
			case 0:
				// The cursor can hold more than one row: bindOffer takes item data from the first
				// row and moves to a second row only to read a second feature.
				CursorLoader cursorLoader = new CursorLoader(
						this, DataContract.Variants.uriForPath(variantHash), PROJECTION_COLUMNS, null, null, null
				);
				return cursorLoader;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		bindOffer(loader, cursor);
	}

	public void bindOffer(Loader<Cursor> loader, Cursor cursor) {
		// With no row, nothing is bound, and the buy button never gets its click listener, so
		// onClick cannot run on unloaded data.
		if(loader.getId() == 0 && cursor != null && cursor.moveToFirst()) {
			// Any purchase mode other than "bargain", in any letter case, counts as buy now, and
			// so does a null mode, since equalsIgnoreCase(null) returns false.
			isBuyNow = !"bargain".equalsIgnoreCase(cursor.getString(18));
			userId = cursor.getInt(0);
			isClassified = cursor.getInt(7) > 0;

			String price = cursor.getString(4);
			priceView.setText(price);

			double contentPrice;
			// A null or non-positive discount uses the plain price and hides the old price; a
			// discount of 10, for example, uses price_discount and shows the pretty price struck
			// through. contentPrice ends equal to itemPrice either way.
			if(cursor.isNull(6) || cursor.getDouble(6) <= 0) {
				oldPriceView.setVisibility(View.GONE);
				itemPrice = cursor.getDouble(15);
				contentPrice = cursor.getDouble(15);
			} else {
				itemPrice = cursor.getDouble(2);
				oldPriceView.setText(cursor.getString(3));
				// setPaintFlags replaces every paint flag on the view with the strike-through flag
				// alone.
				oldPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				oldPriceView.setVisibility(View.VISIBLE);
				contentPrice = itemPrice;
			}

			String title = cursor.getString(1);
			int categoryId = cursor.getInt(5);
			String scoringGroup = cursor.getString(9);
			int group = cursor.getInt(8);

			titleView.setText(title);
			setActionBarTitle(title);
			int securePayment = cursor.getInt(10);
			String image = cursor.getString(11);
			itemImage.setImageURI(new ImageUrlBuilder(this).avatarUri(image));

			Map<String, Object> customProperties = new HashMap<>();
			customProperties.put("fb_content_id", itemId);
			customProperties.put("BuyNow", isBuyNow ? "1" : "0");
			customProperties.put("fb_description", title);
			customProperties.put("UriImage", image);
			customProperties.put("ItemPrice", itemPrice);
			if(isClassified) {
				customProperties.put("isTraditional", "0");
			} else {
				customProperties.put("isTraditional", "1");
			}

			// The click-offer event is tracked once per activity instance, not on each reload.
			if(!offerLogged) {
				Analytics.trackEvent(this, customProperties, null, null, "ItemClickOffer");
				offerLogged = true;
			}

			// The event is rebuilt on every bind, and onClick passes it to whichever submit task
			// runs.
			analyticsEvent = new EventTracker.EventBuilder(this)
					.setCategory("Item")
					.setAction("Offer");
			analyticsEvent.putExtraProperty("fb_content_type", "Product");
			analyticsEvent.putExtraProperty("fb_content_id", itemId);
			analyticsEvent.putExtraProperty("fb_currency", "BRL");
			analyticsEvent.putExtraProperty("fb_num_items", 1);
			analyticsEvent.putExtraProperty("ProductCategory", categoryId);
			analyticsEvent.putExtraProperty("ItemPrice", itemPrice);
			analyticsEvent.putExtraProperty("BuyNow", isBuyNow ? "1" : "0");

			analyticsEvent.putProperty("ScoringGroup", scoringGroup);
			analyticsEvent.putProperty("TypeOfSeller", group);
			analyticsEvent.putExtraProperty("SecurePayment", securePayment);

			// The listener is attached only after a row is bound, so isBuyNow, the prices and
			// minAmount are already set when onClick runs.
			buyButton.setClickable(true);
			buyButton.setOnClickListener(this);

			if(isBuyNow) { // this will be performed when buy now
				safePayLayout.setVisibility(View.VISIBLE);
				makeOfferLayout.setVisibility(View.GONE);
				buyLayout.setVisibility(View.VISIBLE);
				analyticsEvent.putExtraProperty("isTraditional", "1");
				if(isClassified) {
					analyticsEvent.putProperty("isTraditional", "0");
					analyticsEvent.setNote(null)
								  .setLabel(null)
								  .setValue("Lead");
				} else {
					analyticsEvent.putProperty("isTraditional", "1");
					analyticsEvent.setNote("ItemOffer")
								  .setLabel("fb_mobile_add_to_cart")
								  .setValue("BINConfirmation");
				}

				// A null feature label leaves both feature rows with their layout text; the second
				// feature is read only when a second row exists and is not null.
				if(!cursor.isNull(12)) {
					String firstFeatureName = cursor.getString(12);
					String firstFeaturePrice = cursor.getString(13);

					featureOneName.setText(firstFeatureName);
					featureOneValue.setText(firstFeaturePrice);

					if(cursor.getCount() > 1 && cursor.moveToNext()) {
						if(!cursor.isNull(12)) {
							String secondFeatureName = cursor.getString(12);
							String secondFeaturePrice = cursor.getString(13);

							featureTwoName.setText(secondFeatureName);
							featureTwoValue.setText(secondFeaturePrice);
						}
					}
				}
			} else { // else make offer will be performed
				safePayLayout.setVisibility(View.GONE);
				makeOfferLayout.setVisibility(View.VISIBLE);
				buyLayout.setVisibility(View.GONE);
				offerInput.requestFocus();
				// A null minimum gives minAmount 0, so any positive offer passes the minimum check
				// in onClick.
				if(!cursor.isNull(16)) {
					minAmount = cursor.getInt(16);
					minPretty = cursor.getString(17);
				} else {
					minAmount = 0;
					minPretty = "";
				}

				String seller = cursor.getString(14);
				// When the promotional price is null, the seller line falls back to the pretty
				// price, although priceView was already set to the null value.
				if(null == price) {
					price = cursor.getString(3);
				}
				sellingText.setText(String.format(getString(R.string.is_selling_it_for), seller, price));

				DecimalFormat df = new DecimalFormat("0.00");

				// Two fixed decimals, for example 1234.5 gives "1234.50". The text watcher then
				// reformats it and sets the caret.
				// Prefilled only on the first load, so a typed offer survives later reloads.
				if(!offerPrefilled) {
					offerInput.setText(String.format("%s", df.format(contentPrice)));
					offerPrefilled = true;
				}

				if(isClassified) {
					analyticsEvent.putProperty("isTraditional", "0");
					analyticsEvent.setNote(null)
								  .setLabel(null)
								  .setValue("Lead");
				} else {
					analyticsEvent.putProperty("isTraditional", "1");
					analyticsEvent.putExtraProperty("fb_content_type", "Product");
					analyticsEvent.putExtraProperty("fb_content_id", itemId);
					analyticsEvent.putExtraProperty("fb_currency", "BRL");
					analyticsEvent.putExtraProperty("fb_num_items", 1);
					analyticsEvent.putExtraProperty("ItemPrice", itemPrice);
					analyticsEvent.enableMerge();
					analyticsEvent.setNote("ItemOffer")
							.setLabel("fb_mobile_add_to_cart")
							.setValue("ItemOffer");
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onSuccess(int code, Bundle data) {
		// Each result code gets its own branch: 26 opens LeadActivity with the item and the seller
		// id from column 0, 5 opens chat with FLAG_ACTIVITY_CLEAR_TOP, and 27 and 9 handle a
		// placed bid; all but 27 and the default branch finish this screen at once.
		if(code == 26) {
			Intent intent = new Intent(this, LeadActivity.class);
			intent.putExtra("item_id", itemId);
			intent.putExtra("user_id", userId);
			startActivity(intent);
			finish();
		} else if(code == 5) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("item_id", itemId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if(code == 27) {
			boolean hasYopCASH = data.getBoolean("yopCash");
			// The bid id is kept in a field because the code 9 branch reads it to open the deal
			// details.
			bidId = data.getInt("bidId");
			if(hasYopCASH) {
				final PaymentObject payment = new PaymentObject(bidId, itemId);
				// The payment object loads asynchronously, and the screen is closed only after
				// onReady starts the payment intent.
				payment.load(this, new PaymentObject.ItemShareCallback() {
					@Override
					public void onReady() {
						startActivity(payment.buildIntent(BuyNowActivity.this));
						finish();
					}
				});
			} else {
				// Without the cash flag, the bid is completed directly through BidActionTask,
				// carrying an event that records the price, 0 for Cuotas and "No" for
				// YopPagoEnabled.
				EventBuilder agreePaymentModeEvent = new EventBuilder(this);
                agreePaymentModeEvent.putExtraProperty("ContentType", "AgreeSeller");
                agreePaymentModeEvent.setNote("PaymentMethodConfirmation");
                agreePaymentModeEvent.putProperty("Price", itemPrice);
                agreePaymentModeEvent.putProperty("Cuotas", 0);
                agreePaymentModeEvent.putProperty("YopPagoEnabled", "No");
                agreePaymentModeEvent.setCategory("Payment").setAction("Confirmation");
				BidActionTask task = new BidActionTask(this, this, bidId,
						"COMPLETE", agreePaymentModeEvent);
				task.execute();
			}
		} else if(code == 9) {
			Intent intent = new Intent(this, DealDetailActivity.class);
			intent.putExtra("extra_bid_id", bidId);
			startActivity(intent);
			finish();
		} else {
			// Any other code lands here, and the lookup runs only when no variant hash was passed
			// in; the first variant row for the item supplies the hash and loader 0 is restarted,
			// while no rows leaves the hash null and the loader as it was.
			if(variantHash == null) {
				String where = "item_id = " + itemId;
				Cursor c = getContentResolver().query(DataContract.Variants.CONTENT_URI,
						VARIANT_HASH_PROJECTION, where, null, null);
				if(c != null) {
					if(c.getCount() > 0 && c.moveToFirst()) {
						variantHash = c.getString(0);
						getLoaderManager().restartLoader(0, null, this);
					}
					c.close();
				}
			}
		}
	}

	@Override
	public void onError(int requestCode, String response) {
		// Errors with request code 99 are ignored; other codes show a dialog, unless the activity
		// is finishing, and make the button clickable again after onClick disabled it.
		if(requestCode != 99) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.error_posting_offer);
			builder.setNegativeButton(R.string.error_default_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			if(!isFinishing()) {
				builder.show();
			}
			buyButton.setClickable(true);
		}
	}

	@Override
	public void onClick(View view) {
		if(isBuyNow) {
			// The button stays disabled while the task runs, which blocks a second submit until
			// onError turns it back on.
			buyButton.setClickable(false);

			if(isClassified) {
				LeadSubmitTask leadSubmitTask = new LeadSubmitTask(this, this, itemId, itemPrice, userId, analyticsEvent, sourceId);
				leadSubmitTask.execute();
			} else {
				BuyNowTask buyNowTask = new BuyNowTask(this, this, itemId, variantHash, analyticsEvent, sourceId);
				buyNowTask.execute();
			}
		} else {
			// Every character of the currency symbol, plus commas and dots, is stripped, and the
			// last two digits are taken as cents: "R$1.234,50" becomes "123450", parses to 123450
			// and is divided down to 1234.5.
			String input = offerInput.getText().toString().replaceAll("[" + currencySymbol + ",.]", "");
			// Text that does not parse leaves 0 and leads to the invalid-offer dialog below.
			float fOfferValue = 0;
			try {
				fOfferValue = Float.parseFloat(input);
			} catch(NumberFormatException ignored) {
				// Invalid value.
			}
			// Bid value
			if(fOfferValue > 0) {
				fOfferValue = fOfferValue / 100;
				if(fOfferValue >= minAmount) {
					
					if(isClassified) {
						LeadSubmitTask leadSubmitTask = new LeadSubmitTask(this, this, itemId, fOfferValue, userId, analyticsEvent, sourceId);
						leadSubmitTask.execute();
					} else {
						PlaceBidTask placeBidTask = new PlaceBidTask(this, this, itemId,
								variantHash, fOfferValue, sourceId, analyticsEvent);
						placeBidTask.runRequest();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The minimum shown to the user is the preformatted minPretty text from the
					// cursor, not minAmount itself.
					builder.setMessage(String.format(ApiUrls.brazilLocale,
							getString(R.string.limit_offer_msg), minPretty));
					builder.setNegativeButton(R.string.error_default_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Analytics.trackEvent(BuyNowActivity.this, "Accept", "PopUpBidBiggerAmount");
						}
					});
					Analytics.trackEvent(this, "PopUp", "BidBiggerAmount");
					builder.show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.error_invalid_offer);
				builder.setNegativeButton(R.string.error_default_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		}
	}
}
