/*
 * Turns JSON bid-list and order responses into rows written through the content resolver. syncBids
 * parses one page of bids for a status, stores the current user's counter for that status, and
 * hands each bid to toBidValues. toBidValues builds the bid row and meanwhile inserts item,
 * variant, image and conversation rows of its own. syncOrder reuses toBidValues for a single
 * order, then builds one Deal row from ratings, receipt, totals and shipping. Rating and address
 * rows are inserted or built first so that their ids can be stored in the deal.
 */
package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DataContract.*;

public class BidSynchronizer {

	/**
	 * Stores a page of bids together with the bid counter of the current user.
	 *
	 * @param jsonResponse response holding the "bids" array and the "total" count
	 * @param status status of the bids, BUYER, SELLEROPEN,...
	 */
	public void syncBids(Context context, String jsonResponse, String status) {
		// Stays null when the text is not valid JSON, which turns the whole method into a no-op.
		JSONObject json = null;
		
		try {
			json = new JSONObject(jsonResponse);
		} catch (JSONException e) {
		}
		
		if(json != null) {
			// Id of the current user, -1 when there is none
			int ownerId = AppPreferences.getUserId(context);
			
			// With no stored user nothing at all is written, not even the counter.
			if(ownerId != -1) {
				
				JSONArray jsonArrayBids = json.optJSONArray("bids");
				
				ContentValues user = new ContentValues();
				user.put("_id", ownerId);
				
				// A missing "total" stores a count of 0.
				int total = json.optInt("total", 0);
				
				// Save the amount of bids we have in the user
				switch(status) {
				// Only one counter column is set per call; any status other than SELLEROPEN or
				// BUYER updates ended_sell_count.
				case "SELLEROPEN":
					user.put("active_sell_count", total);
						break;
				case "BUYER":
					user.put("purchases_count", total);
					break;
				default:
					user.put("ended_sell_count", total);
				}
				
				user.put("username", PreferenceStore.getMyUsername(context));
				
				// The user row carries only the id, the username and the single counter chosen
				// above.
				context.getContentResolver().insert(Users.contentUri, user);
				
				// insert the bids on the database if jsonArrayBids is present
				if(jsonArrayBids != null) {
					
					// Delete previous record we had for the page delimeter
					context.getContentResolver().delete(RatingDealResult.contentUri, "key = ? AND result_id = " + Integer.MAX_VALUE, new String[] { status });
					
					// Actual extraction of bids
					int bidCount = jsonArrayBids.length();
					// The two lists are filled in step, one entry each per bid, so index i of both
					// describes the same bid.
					Collection<ContentValues> bidValuesCollection = new Vector<ContentValues>();
					Collection<ContentValues> bidRatingDealResultCollection = new Vector<ContentValues>();
					
					for(int i = 0; i < bidCount; i++) {
						JSONObject jsonBid = jsonArrayBids.optJSONObject(i);
						// This call already inserts the item, variant, image and conversation
						// rows, before any bid row exists.
						ContentValues bid = toBidValues(context, jsonBid, ownerId, status);
						bidValuesCollection.add(bid);
						// The bid id comes from optInt("id"), so a bid without an id gets 0.
						int bidId = bid.getAsInteger("_id");
						
						ContentValues ratingVal = new ContentValues();
						ratingVal.put("key", status);
						ratingVal.put("bid_id", bidId);
						// A missing result_id is stored as 0.
						ratingVal.put("result_id", jsonBid.optInt("result_id"));
						// insertConversation returns -1 when the bid has no "conversation" object.
						ratingVal.put("conversation_id", insertConversation(context, jsonBid, bid.getAsInteger("item_id"), bidId));
						bidRatingDealResultCollection.add(ratingVal);
					}
	
					// If there are actual valid results to insert
					if(bidValuesCollection.size() > 0) {
						
						// The previous marker for this status was deleted above, even for an empty
						// page, so a marker exists only when the latest page was exactly 30 long; a
						// page of 29 or 31 leaves none.
						if(bidValuesCollection.size() == 30) {
							// If we reach the max ammount of results (30), insert dummy data on
							// tables with unique keys to mark the difference between a paged result
							// and a complete result.
							ContentValues dummyDealResult = new ContentValues();
							// Integer.MAX_VALUE in result_id is what the delete clause above
							// matches, so the next sync of the same status removes this marker.
							dummyDealResult.put("result_id", Integer.MAX_VALUE);
							dummyDealResult.put("key", status);
							dummyDealResult.put("bid_id", Integer.MAX_VALUE);
							dummyDealResult.put("conversation_id", Integer.MAX_VALUE);
							
							bidRatingDealResultCollection.add(dummyDealResult);
							
							// Matching marker in the bids table, using the same sentinel id and a
							// zero price.
							ContentValues dummyValues = new ContentValues();
							dummyValues.put("_id", Integer.MAX_VALUE);
							dummyValues.put("item_id", Integer.MAX_VALUE);
							dummyValues.put("price", 0.0f);
							
							bidValuesCollection.add(dummyValues);
						}
						
						ContentValues [] bidValuesArray = new ContentValues[bidValuesCollection.size()];
						bidValuesCollection.toArray(bidValuesArray);	
						
						// Bids are written before the RatingDealResult rows that point to them.
						context.getContentResolver().bulkInsert(Bids.contentUri, bidValuesArray);
						
						if(bidRatingDealResultCollection.size() > 0) {
							ContentValues [] bidRatingsDealResultArray = new ContentValues[bidRatingDealResultCollection.size()];
							bidRatingDealResultCollection.toArray(bidRatingsDealResultArray);	
							
							context.getContentResolver().bulkInsert(RatingDealResult.contentUri, bidRatingsDealResultArray);
						}
						
					}	
				}
			}
		}
	}

	/**
	 * @param bidJson json of a single bid
	 * @param ownerId owner id of the user going to have this bid
	 * @param status status of the bids, BUYER, SELLEROPEN,...
	 */
	private ContentValues toBidValues(Context ctx, JSONObject bidJson, int ownerId, String status) {
		// Besides returning the bid row, this inserts a variant, an item image and a conversation
		// row.
		ContentValues bid = new ContentValues();
		
		// Bid ID (from server)
		int bidId = bidJson.optInt("id");
		// optInt gives 0 when the bid has no "id".
		bid.put("_id", bidId);
		
		// Bid Status
		String bidStatus = bidJson.optString("status");
		bid.put("status", bidStatus);
		
		// Days to rate
		String readyToRateDate = bidJson.optString("ready_to_rate_date", null);
		// A JSON null can arrive as the text "null", so that text is treated the same as a missing
		// date.
		if(readyToRateDate != null && !readyToRateDate.equalsIgnoreCase("null")) {
			// The remaining days are the server maximum minus the absolute day count from
			// FormatUtils.daysSince. For example, a maximum of 14 and a count of 5 gives 9; with
			// no maximum the default -1 gives -6.
			bid.put("ready_to_rate_date", readyToRateDate);
			// Save max days to rate Only if ready_to_rate_date is specified
			bid.put("max_days_to_rate", bidJson.optInt("max_days_to_rate", -1) - Math.abs(FormatUtils.daysSince(readyToRateDate)));
		}
		
		// Price
		JSONObject jsonPriceLocal = bidJson.optJSONObject("price_local");
		// The local price wins over "price". A missing amount stores -1, and when neither object
		// exists no price columns are set.
		if(jsonPriceLocal != null) {
			bid.put("price", jsonPriceLocal.optDouble("amount", -1d));
			bid.put("pretty_price", jsonPriceLocal.optString("pretty"));
		} else {
			JSONObject jsonPrice = bidJson.optJSONObject("price");
			if(jsonPrice != null) {
				bid.put("price", jsonPrice.optDouble("amount", -1d));
				bid.put("pretty_price", jsonPrice.optString("pretty"));
			}
		}
		
		// Form a product to be inserted as well
		
		// Item
		JSONObject jsonItem = bidJson.optJSONObject("item");
		JSONObject jsonConcept = jsonItem.optJSONObject("concept");
		JSONObject jsonVariant = bidJson.optJSONObject("variant");
		
		// Id of the counter_part user, stored on the bid and the conversation.
		int userId = new UserParser().parseUserId(ctx, bidJson.optJSONObject("counter_part"));
		// For BUYER the item is recorded under the counterpart's id, for every other status under
		// the current user's id.
		int itemId = (int)new ItemCache().insertItem(ctx, jsonItem, "BUYER".equals(status) ? userId : ownerId);

		ContentValues variants = ItemCache.buildVariantValues(ctx, itemId, jsonVariant, jsonConcept, false);
		String hash = null;
		
		// When no variant values come back, no variant row is written and the hash stays null.
		if(variants != null) {
			ctx.getContentResolver().insert(Variants.contentUri, variants);
			hash = variants.getAsString("variant_hash");
		}

		
		String itemImageUrl = jsonItem.optString("image");	
		if(!TextUtils.isEmpty(itemImageUrl)) {
			// Save the image url in the bid
			bid.put("image_url", itemImageUrl);
			
			// An image row needs both a URL and a variant hash; with a URL alone only the bid's
			// image_url is set.
			if(!TextUtils.isEmpty(hash)) {
				// Insert into ItemImages with variant
				ContentValues imageValues = new ContentValues();
				imageValues.put("url", itemImageUrl);
				imageValues.put("item_id", itemId);
				imageValues.put("zOrder", 1);
				imageValues.put("variant_hash", hash);
				ctx.getContentResolver().insert(ItemImages.contentUri, imageValues);
			}
		}

		bid.put("item_id", itemId);
		bid.put("user_id", userId);
		if(hash != null)
			bid.put("variant_hash", hash);
		
		// Each bid adds a conversation row, typed BUYER for the BUYER status and SELLER for all
		// other statuses, ended ones included.
		ContentValues conversation = new ContentValues();
		conversation.put("user_id", userId);
		conversation.put("bid_id", bidId);
		conversation.put("item_id", itemId);
		conversation.put("type", "BUYER".equals(status) ? "BUYER" : "SELLER");
		
		ctx.getContentResolver().insert(Conversation.contentUri, conversation);
		
		return bid;
	}

	public void syncOrder(Context context, String jsonResponse) {
		// The id is passed on as read, so -1 reaches the bid, the ratings and the address when no
		// user is stored.
		int ownerId = AppPreferences.getUserId(context);
		JSONObject json = null;
		try {
			json = new JSONObject(jsonResponse);
		} catch (JSONException e) {		}
		
		if(json != null) {
			// The uppercased role acts as the status for toBidValues, so "buyer" selects the buyer
			// ownership and conversation type.
			String status = json.optString("role").toUpperCase();
			
			ContentValues bid = toBidValues(context, json, ownerId, status);
			// The bid is inserted before the deal so that the deal's bid_id points to an existing
			// row.
			context.getContentResolver().insert(Bids.contentUri, bid);
			int itemId = bid.getAsInteger("item_id");
			int bidId = bid.getAsInteger("_id");
			
			ContentValues deal = new ContentValues();
			deal.put("bid_id", bidId);
			deal.put("role", status);
			deal.put("conversation_id", insertConversation(context, json, itemId, bidId));
			
			// Saved as ready_for_shipping
			String shippingEnabled = json.optString("shipping_enabled_at_date");
			// optString gives "" for a missing field, so any non-empty date stores 1 and anything
			// else stores 0.
			deal.put("ready_for_shipping", Integer.valueOf(TextUtils.isEmpty(shippingEnabled) ? 0 : 1));

			// RATINGS HANDLING
			JSONObject jsonRatings = json.optJSONObject("ratings");
			
			if(jsonRatings != null) {
				JSONObject jsonRatingFrom = jsonRatings.optJSONObject("buyer");
				if(jsonRatingFrom != null) {
					// insertRating returns the new row id, which is what the deal stores; the
					// buyer rating goes into rating_from_id and the seller rating into
					// rating_to_id.
					deal.put("rating_from_id", insertRating(context, jsonRatingFrom, ownerId, "BUYER"));
				}
					
				JSONObject jsonRatingTo = jsonRatings.optJSONObject("seller");
				if(jsonRatingTo != null)
					deal.put("rating_to_id", insertRating(context, jsonRatingTo, ownerId, "SELLER"));
			}
			
			String latestProcessingPaymentDate = json.optString("latest_processing_payment_date", null);
			if(latestProcessingPaymentDate != null && !latestProcessingPaymentDate.equalsIgnoreCase("null")) {
				deal.put("latest_processing_payment_date", latestProcessingPaymentDate);
			}
			// When the field is missing, offer_accepted_date is stored explicitly as null.
			deal.put("offer_accepted_date", json.optString("offer_accepted_date", null));
			
			JSONObject jsonDeal = json.optJSONObject("deal");
			
			if(jsonDeal != null) {
				JSONObject jsonEscrow = jsonDeal.optJSONObject("escrow_local");
				
				if(jsonEscrow != null) {
					deal.put("escrow", jsonEscrow.optString("pretty"));
				}
				
				JSONObject fee = jsonDeal.optJSONObject("fee_local");
				if(fee != null) {
					deal.put("fee", fee.optString("pretty"));
				}
				
				JSONObject shipping = jsonDeal.optJSONObject("shipping_local");
				if(shipping != null) {
					deal.put("shipping_price", shipping.optString("pretty"));
				}
			}
			
			// Do we have receipt info here?
			JSONObject jsonReceipt = json.optJSONObject("receipt");
			
			if(jsonReceipt != null) {
				deal.put("receipt_date", jsonReceipt.optString("date"));
				
				JSONArray jsonArrayDetails = jsonReceipt.optJSONArray("details");
				
				if(jsonArrayDetails != null) {
					// A bank_slip detail fills the slip columns and the loop goes on, so a later
					// slip overwrites an earlier one. The first iugu detail fills the card columns
					// and ends the loop, which skips every detail after it.
					for(int i = 0; i < jsonArrayDetails.length(); i++) {
						JSONObject detail = jsonArrayDetails.optJSONObject(i);
						if(detail != null) {
							if(detail.optString("type").equals("bank_slip")) {
								deal.put("type", detail.optString("type"));
								deal.put("expiration_date", detail.optString("expiration_date"));
								deal.put("bank_slip_url", detail.optString("url"));
								deal.put("slip_number", detail.optString("slip_number"));
							} else if(detail.optString("type").equals("iugu")) {
								deal.put("vendor", detail.optString("vendor"));
								deal.put("cc_number", detail.optString("detail"));
								
								int installments = detail.optInt("installments", -1);
								
								// Installment columns are set only for more than one installment;
								// a missing count reads as -1.
								if(installments > 1) {
									deal.put("installments_number", installments);
									JSONObject installmentPrice = detail.optJSONObject("each");
									if(installmentPrice != null)
										deal.put("installments_price", installmentPrice.optString("pretty"));
									
									JSONObject installmentComision = detail.optJSONObject("financing");
									if(installmentComision != null)
										deal.put("installments_comision", installmentComision.optString("pretty"));
								}
								
								break;
							}
						}
					}
					
					// Totals are read only when the details array is present.
					JSONObject totals = jsonReceipt.optJSONObject("totals");
					if(totals != null) {
						JSONObject iugu = totals.optJSONObject("iugu");
						if(iugu != null) {
							deal.put("iugu_amount", iugu.optString("pretty"));
						}
						
						JSONObject bankSlip = totals.optJSONObject("bankslip");
						// A missing amount reads as NaN, which fails the > 0 test. So an absent,
						// zero or amount-less bankslip makes bank_slip_amount explicitly null.
						if(bankSlip != null && bankSlip.optDouble("amount") > 0d) {
							deal.put("bank_slip_amount", bankSlip.optString("pretty"));
						} else {
							deal.putNull("bank_slip_amount");
						}
						
						JSONObject all = totals.optJSONObject("_all");
						if(all != null) {
							deal.put("all_amount", all.optString("pretty"));
						}
						
						JSONObject yopcash = totals.optJSONObject("yopcash");
						if(yopcash != null) {
							deal.put("yop_cash_amount", yopcash.optString("pretty"));
						}
					}
				}
			}
			
			JSONObject jsonShipping = json.optJSONObject("shipping");
			
			if(jsonShipping != null) {
				deal.put("shipping_provider", jsonShipping.optString("provider"));
				
				String plp = jsonShipping.optString("plp");
				if(!TextUtils.isEmpty(plp))
					deal.put("shipping_plp", plp);
				
				String shippingStatus = jsonShipping.optString("status");
				
				if(!TextUtils.isEmpty(shippingStatus))
					deal.put("shipping_status", shippingStatus);
				
				// Only take tracking_number when the shipping is not pending
				if(!"PENDING".equals(shippingStatus)) {
					String trackingNumber = jsonShipping.optString("tracking_number");
					if(!TextUtils.isEmpty(trackingNumber) && !trackingNumber.equals("null"))
						deal.put("tracking_number", trackingNumber);
				}
				
				JSONObject jsonDestination = jsonShipping.optJSONObject("destination");
				
				if(jsonDestination != null) {
					
					ContentValues buyerAddress = UserParser.parseAddress(jsonDestination, ownerId);
					
					// The deal stores the address id from the parsed values, and the address row
					// itself is inserted right after.
					deal.put("buyer_address_id", buyerAddress.getAsInteger("_id"));
					
					context.getContentResolver().insert(ShippingAddress.contentUri, buyerAddress);
					
				}
			}
			
			// The deal is written last, once every row it refers to has been inserted.
			context.getContentResolver().insert(Deal.contentUri, deal);
		}
	}

	/**
	 * Inserts one rating row for the current user and returns the id parsed from the URI the
	 * insert gives back. A missing author becomes from_user_id -1, and an empty or "null" comment
	 * is left out.
	 */
	private int insertRating(Context context, JSONObject jsonRating, int ownerId, String role) {
		ContentValues rating = new ContentValues();
		
		rating.put("date", jsonRating.optString("date"));
		String comment = jsonRating.optString("comment");
		
		if(!TextUtils.isEmpty(comment) && !comment.equals("null"))
			rating.put("comment", comment);
		rating.put("role", role);
		
		rating.put("rating", jsonRating.optInt("rating"));
		rating.put("user_id", ownerId);
		rating.put("from_user_id", jsonRating.optInt("user_id", -1));
		
		return (int)ContentUris.parseId(context.getContentResolver().insert(Ratings.contentUri, rating));
	}

	/**
	 * Returns the conversation id and stores its next actions through ItemCache; returns -1 when
	 * there is no "conversation" object.
	 */
	private int insertConversation(Context context, JSONObject json, int itemId, int bidId) {
		int conversationId = -1;
		JSONObject jsonConversation = json.optJSONObject("conversation");
		
		if(jsonConversation != null) {
			
			// Insert next actions for this conversation
			ItemCache.insertNextActions(context, jsonConversation, itemId, bidId);
			
			conversationId = jsonConversation.optInt("id");
		}	
		
		return conversationId;
	}

}
