/*
 * Runs the form for listing an item for sale or editing one, with a title, description, price,
 * category, condition, up to four reorderable photos and an optional device location. Loaders read
 * categories, the item row and its images from the content provider; their callbacks fill the form
 * once, and later reloads do not overwrite what the user has changed. The parallel photoViews and
 * photoUris arrays hold one entry per slot, and dragging, removing and compacting photos all keep
 * the two aligned. The host activity calls buildJson to validate the form or saveItem to write a
 * local copy, and it must implement SellFragmentListener.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branobex.yop.base.activities.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used to sell an item
 */
public class SellFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ApiTaskCallback {

    /**
     * Column order matters: bindItem and fillFields read these by index, with 0 title, 1 status, 2
     * price, 3 description, 4 category_id and 5 condition.
     */
    private static final String[] ITEM_PROJECTION =
            {
                    "title",
                    "items.status",
                    "items.price",
                    "description",
                    "category_id",
                    "condition"
            };
    /**
     * Read by index in loadPhotos: column 0 is the 1-based slot order and column 1 is the image
     * URL.
     */
    private static final String[] IMAGE_PROJECTION = {
            "zOrder",
            "url"
    };

    /**
     * One drawee per photo slot, created in onCreateView; slot i in this array always matches slot
     * i in photoUris, even after drag swaps.
     */
    private SimpleDraweeView[] photoViews;
    /**
     * A null entry means the slot is empty; setPhoto and compactPhotos keep the filled entries at
     * the front.
     */
    private final Uri[] photoUris = new Uri[4];
    private int itemId;
    private boolean isEditing;
    private boolean isNewListing;

    private Spinner categorySpinner;
    private Spinner conditionSpinner;
    private EditText titleInput;
    private EditText descriptionInput;
    private TextInputLayout titleLayout;
    private TextInputLayout descriptionLayout;
    private TextInputLayout priceLayout;
    private EditText priceInput;
    private TextView locationText;
    private View changeLocationButton;
    private SellFragmentListener listener;
    private FusedLocationProviderClient locationClient;
    /**
     * A value of -1 means no category has been chosen. bindItem only copies the stored category
     * while this is still negative, and buildJson rejects negative values.
     */
    private int categoryId = -1;
    private String condition;
    /**
     * Slot indexes of the drag in progress, updated on every swap so that later moves continue
     * from the photo's new position.
     */
    private int dragFromIndex;
    private int dragToIndex;
    private int dragX;
    /**
     * Makes the end-of-drag cleanup run once, because both ACTION_DROP and ACTION_DRAG_ENDED reach
     * the listener.
     */
    private boolean dragPending = true;
    private char currencySymbol;
    private boolean usesCommaDecimal;
    private Location lastLocation;
    private ConditionSpinnerAdapter categoriesAdapter;

    private static final int LOADER_CATEGORIES = 0;
    private static final int LOADER_ITEM = 1;
    private static final int LOADER_ITEM_IMAGES = 2;

    /**
     * Factory method to be used when creating the fragment
     * @param isEditing Whether or not we are editing an existing listing
     * @param itemId The id of the existing listing, if we are editing one
     */
    public static SellFragment newInstance(boolean isEditing, int itemId) {
        // The arguments bundle outlives recreation, so onCreate reads the flags back from it
        // rather than from fields.
        SellFragment fragment = new SellFragment();
        Bundle args = new Bundle(1);
        args.putBoolean("EXTRA_IS_EDITING", isEditing);
        args.putInt("EXTRA_ITEM_ID", itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Categories skip rows whose _id is not positive and are sorted by list_order. Item images
        // are filtered to this itemId, must have a URL and are sorted by zOrder so that loadPhotos
        // can map order to slot.
        if (id == LOADER_CATEGORIES) {
            return new CursorLoader(getActivity(), DataContract.SellCategories.CONTENT_URI,
                    null, "_id > 0", null,
                    "list_order ASC");
        } else if (id == LOADER_ITEM_IMAGES) {
            return new CursorLoader(getActivity(), DataContract.ItemImages.CONTENT_URI,
                    IMAGE_PROJECTION, "item_id = " + itemId + " AND url IS NOT NULL",
                    null, "zOrder ASC");
        } else if (id == LOADER_ITEM) {
            return new CursorLoader(getActivity(), DataContract.Items.uriForId(itemId),
                    ITEM_PROJECTION, null, null, null);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first character of the stored preference is kept; it is passed to FormatUtils
        // both when formatting and when parsing the price.
        this.currencySymbol = AppPreferences.getDefaultSeparator(getContext()).charAt(0);
        if (getArguments() != null) {
            this.isEditing = getArguments().getBoolean("EXTRA_IS_EDITING");
            this.itemId = getArguments().getInt("EXTRA_ITEM_ID", -1);
            // A new listing means the user is not editing but a pending-publish flag is set. It
            // then loads the row that saveItem writes under the fixed id below.
            this.isNewListing = !isEditing && AppPreferences.isPendingPublish(getContext());
        }
        if (isNewListing) {
            // The same id is written by saveItem and tested by bindItem, so these three values
            // must stay equal.
            this.itemId = 2147483633;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int loaderId = loader.getId();
        if (loaderId == LOADER_CATEGORIES) {
            // sync categories in background if none are stored yet
            if (data != null && data.getCount() == 0) {
                YopSyncAdapter.syncCategoriesInBackground(getActivity());
            }
            categoriesAdapter.swapCursor(data);
            // selectCategory runs after both the category and the item loaders, because either may
            // finish first and it needs both the adapter rows and categoryId.
            selectCategory();
        } else if (loaderId == LOADER_ITEM) {
            bindItem(data);
            selectCategory();
        }else if (loaderId == LOADER_ITEM_IMAGES) {
            loadPhotos(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_CATEGORIES) {
            // Releases the old cursor so the adapter does not keep a closed one. The item and
            // image loaders need no reset, because their data was copied into the views.
            categoriesAdapter.swapCursor(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Item and image loaders start only when there is a stored row to show, either an edit or
        // a pending new listing.
        getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
        if (isEditing || isNewListing) {
            getLoaderManager().initLoader(LOADER_ITEM, null, this);
            getLoaderManager().initLoader(LOADER_ITEM_IMAGES, null, this);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume requeries the provider. bindItem and loadPhotos guard against
        // refilling fields or photos that are already set.
        getLoaderManager().restartLoader(LOADER_CATEGORIES, null, this);
        if (isEditing || isNewListing) {
            getLoaderManager().restartLoader(LOADER_ITEM, null, this);
            getLoaderManager().restartLoader(LOADER_ITEM_IMAGES, null, this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, because bindItem calls onItemSold on it; any other
        // host fails right away.
        if (context instanceof SellFragmentListener) {
            listener = (SellFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement SellFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sell, container, false);
        String myLocation = PreferenceStore.getMyLocation(getContext());
        // Set when the stored location text contains a comma. It hides the change-location button,
        // drops the location check in buildJson and makes getLocation return null.
        usesCommaDecimal = myLocation.contains(",");

        // image views
        photoViews = new SimpleDraweeView[4];
        photoViews[0] = (SimpleDraweeView) root.findViewById(R.id.img_sell_photo1);
        photoViews[1] = (SimpleDraweeView) root.findViewById(R.id.img_sell_photo2);
        photoViews[2] = (SimpleDraweeView) root.findViewById(R.id.img_sell_photo3);
        photoViews[3] = (SimpleDraweeView) root.findViewById(R.id.img_sell_photo4);

        // text views
        titleInput = (EditText) root.findViewById(R.id.txt_sell_title);
        descriptionInput = (EditText) root.findViewById(R.id.etxt_sell_details_description);

        // text layouts
        titleLayout = (TextInputLayout) root.findViewById(R.id.txt_lyt_title);
        descriptionLayout = (TextInputLayout) root.findViewById(R.id.txt_lyt_description);
        priceLayout = (TextInputLayout) root.findViewById(R.id.txt_lyt_price);

        // spinners
        categorySpinner = (Spinner) root.findViewById(R.id.spinner_sell_categories);
        conditionSpinner = (Spinner) root.findViewById(R.id.spinner_sell_condition);

        // other form fields
        priceInput = (EditText) root.findViewById(R.id.etxt_sell_price);
        locationText = (TextView) root.findViewById(R.id.txt_location);
        changeLocationButton = root.findViewById(R.id.btn_change_location);

        if (usesCommaDecimal) {
            changeLocationButton.setVisibility(View.GONE);
        } else {
            changeLocationButton.setVisibility(View.VISIBLE);
            changeLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 2 ties this permission prompt to the case 2 branch in
                    // onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        requestLocation();
                    } else {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                2);
                    }
                }
            });
        }
        locationText.setText(myLocation);

        // Slots start empty on each view creation, so loadPhotos fills them again from the image
        // cursor.
        photoUris[0] = null;
        photoUris[1] = null;
        photoUris[2] = null;
        photoUris[3] = null;

        LinearLayout dragContainer =
                (LinearLayout) root.findViewById(R.id.lyt_sell_drag_container);
        dragContainer.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean accept;
                // Only drags whose local state is a View are accepted. The long-click listener
                // passes the dragged drawee as that local state.
                if (!(event.getLocalState() instanceof View)) {
                    accept = false;
                } else {
                    View view = (View) event.getLocalState();
                    if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                        view.setAlpha(0.35f);
                        // The starting slot is taken from the event's x position within the drag
                        // container.
                        dragFromIndex = photoIndexAt((int)event.getX());
                        dragPending = true;
                    }
                    if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                        dragX = (int) event.getX();
                        dragToIndex = photoIndexAt(dragX);
                        // A swap happens only between two distinct slots that both hold a photo,
                        // so a photo can never be dragged into an empty slot. After the swap, the
                        // target becomes the new origin.
                        if (dragToIndex != -1 && dragFromIndex != -1
                                && dragFromIndex != dragToIndex
                                && photoUris[dragFromIndex] != null
                                && photoUris[dragToIndex] != null) {
                            swapPhotoViews(dragFromIndex, dragToIndex);
                            dragFromIndex = dragToIndex;
                        }
                    } else if (event.getAction() == DragEvent.ACTION_DROP ||
                            event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                        // Restores the dragged view, which was dimmed at the start and hidden by
                        // the long-click listener, and moves it to the container position of its
                        // final slot.
                        if (dragPending) {
                            dragPending = false;
                            view.setAlpha(1f);
                            ViewGroup v1 = (ViewGroup) view.getParent();
                            if (v1 != null) {
                                v1.removeView(view);
                                v1.addView(view, dragFromIndex);
                            }
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    accept = true;
                }
                return accept;
            }
        });

        for (int i = 0; i < 4; i++) {
            // Each drawee's tag records its slot; swapPhotoViews swaps the tags along with the
            // array entries.
            photoViews[i].setTag(i);
        }
        ArrayAdapter<CharSequence> conditionAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.string_conditions_item,
                R.layout.spinner_item_condition);
        conditionSpinner.setAdapter(
                new WrappedSpinnerAdapter(conditionAdapter,
                        R.layout.condition_spinner_row_nothing_selected,
                        getActivity()));
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the row's text. getConditionValue later maps that text to NEW or USED.
                condition = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        categoriesAdapter =
                new ConditionSpinnerAdapter(getActivity());
        categorySpinner.setAdapter(new WrappedSpinnerAdapter(categoriesAdapter,
                R.layout.categories_spinner_row_nothing_selected, getActivity()));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The row id becomes the category id, which is why selectCategory can match
                // categoryId against adapter item ids.
                categoryId = (int) id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // format price
        final String moneySymbol = getString(R.string.money_symbol);
        priceInput.addTextChangedListener(new TextWatcher() {

            // Holds the last text this watcher wrote. When that text comes back unchanged, it is
            // not reformatted again.
            private String nodeValue = "";

            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (!value.equals(nodeValue)) {
                    // The watcher removes itself before setText, otherwise its own edit would call
                    // it again, and it re-adds itself afterward. The cursor moves to the end so
                    // typing continues after the reformatted text.
                    priceInput.removeTextChangedListener(this);
                    nodeValue = FormatUtils.parseCurrency(currencySymbol, moneySymbol, value);
                    priceInput.setText(nodeValue);
                    priceInput.setSelection(priceInput.length());
                    priceInput.addTextChangedListener(this);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // do nothing
            }
        });

        setupFocusListeners();

        // show button placeholders
        for (SimpleDraweeView img : photoViews) {
            // All four slots are shown even when empty. Only the first one gets the add-photo
            // placeholder image.
            img.setVisibility(View.VISIBLE);
        }
        photoViews[0].getHierarchy().setPlaceholderImage(R.drawable.temp_add_photo);

        root.findViewById(R.id.lyt_yop_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title extra is a string resource id (an int), not text, so the receiving
                // activity must resolve it.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://market.example/content/payment/seller");
                intent.putExtra("title", R.string.yop_pay_definition);
                startActivity(intent);
            }
        });

        root.findViewById(R.id.lyt_yop_shipment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://market.example/content/shipping/seller");
                intent.putExtra("title", R.string.shipments_work_title_buyer);
                intent.putExtra("analytics_tag", "YopEnvíosDescription");
                startActivity(intent);
            }
        });

        return root;
    }

    private void setupFocusListeners(){
        titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Each field is checked when it loses focus. Title and price toggle the error area
                // on and off, while description only sets or clears the error text.
                if (!hasFocus) {
                    if (TextUtils.isEmpty(titleInput.getText())) {
                        titleLayout.setError(getString(R.string.error_sell_title));
                        titleLayout.setErrorEnabled(true);
                    } else {
                        titleLayout.setError("");
                        titleLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        descriptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(descriptionInput.getText())) {
                        descriptionLayout.setError(getString(R.string.error_sell_description));
                    } else {
                        descriptionLayout.setError("");
                    }
                }
            }
        });

        priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // The price error also fires when the text equals the formatter's output for
                    // "0", so a price shown as zero counts as missing.
                    final String zeroPrice =
                            FormatUtils.parseCurrency(currencySymbol, getString(R.string.money_symbol), "0");
                    String price = priceInput.getText().toString();
                    if (price.isEmpty() || price.equalsIgnoreCase(zeroPrice)) {
                        priceLayout.setError(getString(R.string.error_sell_price));
                        priceLayout.setErrorEnabled(true);
                    } else {
                        priceLayout.setError("");
                        priceLayout.setErrorEnabled(false);
                    }
                }
            }
        });
    }

    private void bindItem(Cursor itemCursor) {
        // The body runs only while categoryId is negative, so a reload after the user has picked a
        // category leaves the form alone. An empty cursor is ignored.
        if (itemCursor != null && itemCursor.moveToFirst() && categoryId < 0) {
            if (itemId == 2147483633) {
                // For the pending new listing, a negative stored category becomes 0, which also
                // stops later reloads from binding again.
                categoryId = itemCursor.getInt(4) >= 0 ? itemCursor.getInt(4) : 0;
            } else {
                categoryId = itemCursor.getInt(4);
                // An existing item with status SOLD notifies the host and disables the photos,
                // category, title, description and price. The condition spinner stays enabled.
                if ("SOLD".equals(itemCursor.getString(1))) {
                    listener.onItemSold();
                    for (int i = 0; i < 4; i++) {
                        photoViews[i].setEnabled(false);
                    }
                    categorySpinner.setEnabled(false);
                    titleInput.setEnabled(false);
                    descriptionInput.setEnabled(false);
                    priceInput.setEnabled(false);
                }
            }
            fillFields(itemCursor);
        }
    }

    private void fillFields(Cursor itemCursor) {
        titleInput.setText(itemCursor.getString(0));
        descriptionInput.setText(itemCursor.getString(3));
        String moneySymbol = getString(R.string.money_symbol);
        // The stored price is a plain number, and it is turned into display text with the same
        // symbols the price watcher uses.
        priceInput.setText(FormatUtils.formatCurrency(currencySymbol, moneySymbol,
                itemCursor.getDouble(2)));
        String conditionValue = itemCursor.getString(5);
        if (conditionValue != null && !conditionValue.equals("")) {
            // NEW selects spinner position 1 and any other non-empty value selects position 2.
            conditionSpinner.setSelection(conditionValue.equalsIgnoreCase("NEW") ? 1 : 2);
        }
    }

    private void selectCategory() {
        if (isEditing || isNewListing) {
            int categoriesCount = categoriesAdapter.getCount();
            // Nothing is selected until both the categories are loaded and a positive categoryId
            // is known. If no adapter row matches, the first category is used.
            if (categoriesCount > 0 && categoryId > 0) {
                int categorySelection = 0;
                for (int i = 0; i < categoriesCount; i++) {
                    if (categoriesAdapter.getItemId(i) == categoryId) {
                        categorySelection = i;
                    }
                }
                // The spinner position is one more than the category's index in categoriesAdapter.
                categorySpinner.setSelection(categorySelection + 1);
            }
        }
    }

    private void loadPhotos(Cursor imagesCursor) {
        // Runs only while slot 0 is empty, so photos the user has already arranged are not
        // reloaded on resume. Example: zOrder 1 goes to slot 0 and zOrder 3 to slot 2.
        if (photoUris[0] == null && imagesCursor != null && imagesCursor.moveToFirst()) {
            ImageUrlBuilder builder = new ImageUrlBuilder(getActivity());
            do {
                int position = imagesCursor.getInt(0) - 1;
                String uriString = imagesCursor.getString(1);
                // When editing, each stored URL is passed through builder.greyCropUri; otherwise
                // the URL is parsed as it is.
                setPhoto(position, isEditing ? builder.greyCropUri(uriString) :
                        Uri.parse(uriString));
            } while (imagesCursor.moveToNext());
        }
    }

    /**
     * Attempts to add a photo to a {@link SimpleDraweeView} at a certain
     * index.
     * @param index The index at which to set the photo
     * @param photo The photo Uri that shall be loaded
     */
    public void setPhoto(int index, Uri photo) {
        int sellIndex = index;
        // an empty index is replaced by the first free slot, keeping photos contiguous
        if (!hasPhoto(sellIndex)) {
            // Example: with slots [a, b, null, null], setPhoto(3, x) puts x in slot 2, because
            // slot 3 is empty and slot 2 is the first free one.
            sellIndex = findFirstEmptySlot();
        }

        photoUris[sellIndex] = photo;
        if (photoViews[sellIndex] != null) {
            if (photo != null) {
                // Remote http and https URIs load directly. Local URIs are decoded at the drawee's
                // size to limit memory use.
                if (URLUtil.isHttpUrl(photo.toString()) ||
                        URLUtil.isHttpsUrl(photo.toString())) {
                    photoViews[sellIndex].setImageURI(photo);
                } else {
                    int imgWidth = photoViews[sellIndex].getMeasuredWidth();
                    int imgHeight = photoViews[sellIndex].getMeasuredHeight();
                    // Views that have not been laid out yet report a size of 0, so 400 by 400 is
                    // used as the decode size instead.
                    if (imgWidth == 0) {
                        imgWidth = 400;
                    }
                    if (imgHeight == 0) {
                        imgHeight = 400;
                    }
                    ImageRequest request =
                            ImageRequestBuilder.newBuilderWithSource(photo)
                                    .setResizeOptions(new ResizeOptions(imgWidth, imgHeight))
                                    .build();
                    AbstractDraweeController controller =
                            Fresco.newDraweeControllerBuilder()
                                    .setOldController(photoViews[sellIndex].getController())
                                    .setImageRequest(request)
                                    .build();
                    photoViews[sellIndex].setController(controller);
                }
            } else {
                // A null photo clears the image. The long-press listener is still attached
                // afterward.
                photoViews[sellIndex].setImageURI("");
            }
            photoViews[sellIndex].setOnLongClickListener(photoLongClickListener);
        }
    }

    /**
     * Check if the {@link SimpleDraweeView} at the input index has a photo loaded
     * @param index The index at which to check a loaded photo
     * @return True if there's a photo loaded at the input index, false otherwise
     */
    public boolean hasPhoto(int index) {
        return photoUris[index] != null;
    }

    /**
     * Remove a photo from its position
     * @param position The position of the photo to remove
     */
    public void removePhoto(int position) {
        photoUris[position] = null;
        photoViews[position].setImageURI("");
        // Shifts later photos down so that no gap is left where the removed photo was.
        compactPhotos();
    }

    private int findFirstEmptySlot() {
        // Starts at -1 so the first pass checks slot 0. Returns 4 when every slot is filled; for
        // [a, b, null, null] it returns 2.
        int i = -1;
        do {
            i++;
        } while (i < photoUris.length && hasPhoto(i));
        return i;
    }

    private void swapPhotoUris(int digit1, int digit2) {
        Uri temp = photoUris[digit1];
        photoUris[digit1] = photoUris[digit2];
        photoUris[digit2] = temp;
    }

    /**
     * Returns the first slot whose horizontal span [getX, getX + width) contains x, or -1 if x
     * falls outside all of them.
     */
    private int photoIndexAt(int x) {
        int index = -1;
        for (int i = 0; i < 4; i++) {
            float startX = photoViews[i].getX();
            float endX = photoViews[i].getX() + photoViews[i].getWidth();
            if ((x >= startX) && (x < endX)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void swapPhotoViews(int digit1, int digit2) {
        // Both children are removed and re-added with the lower container index first, so each
        // addView index is valid. Example: from 0 to 1 removes both, adds the view from slot 1 at
        // position 0, then the view from slot 0 at position 1.
        ViewGroup parent = (ViewGroup) photoViews[dragToIndex].getParent();
        if(parent != null) {
            if (dragToIndex > dragFromIndex) {
                parent.removeView(photoViews[dragToIndex]);
                parent.removeView(photoViews[dragFromIndex]);
                parent.addView(photoViews[dragToIndex], dragFromIndex);
                parent.addView(photoViews[dragFromIndex], dragToIndex);
            }
            else {
                parent.removeView(photoViews[dragToIndex]);
                parent.removeView(photoViews[dragFromIndex]);
                parent.addView(photoViews[dragFromIndex], dragToIndex);
                parent.addView(photoViews[dragToIndex], dragFromIndex);
            }
            // After the layout swap, the tags, drawee references and URIs are swapped too, so slot
            // i in both arrays still matches the i-th child.
            photoViews[digit1].setTag(digit2);
            photoViews[digit2].setTag(digit1);
            SimpleDraweeView temp = photoViews[digit1];
            photoViews[digit1] = photoViews[digit2];
            photoViews[digit2] = temp;
            swapPhotoUris(digit1, digit2);
        }
    }

    /**
     * Gets the actual price value out of the price input
     * @return price value (without latin 3-characters commas separators)
     */
    public double getPriceValue() {
        // The money symbol, commas and periods are stripped, and the remaining digits are read as
        // hundredths. Example: "1.234,50" becomes "123450" and then 1234.5.
        String stringValue = priceInput.getText().toString()
                .replaceAll("[" + getString(R.string.money_symbol) + ",.]", "");
        double priceValue;
        try {
            priceValue = Double.parseDouble(stringValue);
        } catch (NumberFormatException e) {
            // Empty or non-numeric text yields 0, which buildJson reports as a missing price.
            priceValue = 0;
        }
        return priceValue / 100;
    }

    /**
     * Stores the item and its photos in the database
     * @param contentResolver Content resolver for the database
     */
    public void saveItem(ContentResolver contentResolver) {

        // item variables
        ContentValues itemValues = new ContentValues();
        // The item is always stored under the fixed id that onCreate loads for a pending new
        // listing.
        itemValues.put("_id", 2147483633);
        itemValues.put("description", getDescription());
        itemValues.put("title", getTitle());
        itemValues.put("category_id", categoryId);
        itemValues.put("price", getPriceValue());
        itemValues.put("user_id", AppPreferences.getUserId(getActivity()));
        itemValues.put("condition", getConditionValue());

        contentResolver.insert(DataContract.Items.CONTENT_URI, itemValues);

        // zOrder counts only filled slots, starting at 1. For example, photos in slots 0 and 2 get
        // 1 and 2, which loadPhotos maps back to slots 0 and 1.
        int zOrder = 1;

        // insert all photos into database
        for (Uri photoUri : photoUris) {
            if (photoUri != null) {
                ContentValues imageValues = new ContentValues();
                imageValues.put("item_id", 2147483633);
                imageValues.put("zOrder", zOrder);
                imageValues.put("url", photoUri.toString());
                imageValues.put("variant_hash",
                        "DEFAULT_VARIANT");
                contentResolver.insert(DataContract.ItemImages.CONTENT_URI, imageValues);
                zOrder++;
            }
        }
    }

    /**
     * Get the title from the input form ({@link #titleInput})
     * @return the title from the input form
     */
    public String getTitle() {
        return titleInput.getText().toString().trim();
    }

    /**
     * Get the description from the input form ({@link #descriptionInput})
     * @return the description from the input form
     */
    public String getDescription() {
        return descriptionInput.getText().toString().trim();
    }

    private void compactPhotos() {
        // The snapshot keeps each slot's original URI, because swapPhotoUris changes photoUris
        // during the loop. Example: [a, null, c, null] swaps slots 1 and 2, then setPhoto(1, c)
        // refreshes that drawee, and setPhoto(2, null) clears the old one.
        Uri[] uris = photoUris.clone();
        for (int i = 0; i < 4; i++) {
            if (photoUris[i] == null) {
                if (i + 1 == 4) {
                    setPhoto(i, null);
                } else if (photoUris[i + 1] != null) {
                    swapPhotoUris(i, i + 1);
                    setPhoto(i, uris[i + 1]);
                } else {
                    setPhoto(i, null);
                }
            }
        }
    }

    /**
     * Build a JSON object with the inputted data in the fragment
     * @return Fragment values as JSON
     */
    public JSONObject buildJson() {
        // Returns null on any failure, whether it is a missing permission or a validation error,
        // so callers must check the result before sending it.
        JSONObject data = null;
        int titleError = -1;
        double price = getPriceValue();
        String title = getTitle();
        String desc = getDescription();
        boolean hasPhotos = false;
        Uri[] photoUris = getPhotoUris();
        for (Uri photoUri : photoUris) {
            if (photoUri != null) {
                hasPhotos = true;
            }
        }

        String missingField = null;
        // The checks run in this order and only the first failure is reported, as a message
        // resource and an analytics label.
        if (title == null || title.equals("")) {
            titleError = R.string.error_sell_title;
            missingField = "Title";
        } else if (title.length() > 100) {
            titleError = R.string.error_sell_title_max_characters;
            missingField = "TitleLong";
        } else if (desc == null || desc.equals("")) {
            titleError = R.string.error_sell_description;
            missingField = "Description";
        } else if (desc.length() > 4000) {
            titleError = R.string.error_sell_desc_max_characters;
            missingField = "DescriptionLong";
        } else if (categoryId < 0) {
            titleError = R.string.error_sell_category;
            missingField = "Category";
        } else if (price <= 0) {
            titleError = R.string.error_sell_price;
            missingField = "Price";
        } else if (!hasPhotos) {
            titleError = R.string.error_sell_photo;
            missingField = "Photo";
        } else if (condition == null || condition.equals("")) {
            titleError = R.string.error_item_condition;
            missingField = "NewUsed";
        }

        // A missing location permission takes priority over validation: the permission prompt is
        // shown, no error dialog appears and null is returned.
        if (!usesCommaDecimal && ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        } else if (titleError > 0) {
            Analytics.logEvent(getActivity(), "Listing",
                    "InfoMissing", "missing", missingField);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Length errors fill the same limits used in the checks above (100 for the title, 4000
            // for the description) into the message format.
            if (titleError == R.string.error_sell_title_max_characters ||
                    titleError == R.string.error_sell_desc_max_characters) {
                if (titleError == R.string.error_sell_title_max_characters) {
                    builder.setMessage(String.format(getResources().getString(
                            titleError), 100));
                } else {
                    builder.setMessage(String.format(getResources().getString(
                            titleError), 4000));
                }
            } else {
                builder.setMessage(titleError);
            }
            builder.setNegativeButton(getString(R.string.error_default_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } else {
            data = new JSONObject();
            try {
                // The price is the parsed double from getPriceValue, and the condition is mapped
                // to NEW, USED or an empty string.
                data.put("condition", getConditionValue());
                data.put("title", title);
                data.put("category", categoryId);
                data.put("price", price);
                data.put("description", desc);
                data.put("currency", PreferenceStore.getDefaultCurrency(getActivity()));
            } catch (JSONException e) {
                // ignored
            }
        }

        return data;
    }

    private final View.OnLongClickListener photoLongClickListener =
            new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    boolean started;

                    // A drag starts only when the first empty slot is at index 2 or later, meaning
                    // at least two leading photos. The view is hidden while its shadow moves and
                    // is restored by the drag listener.
                    if (findFirstEmptySlot() > 1) {

                        // start the drag
                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder shadowBuilder =
                                new View.DragShadowBuilder(view);
                        view.startDrag(data, shadowBuilder, view, 0);
                        view.setVisibility(View.INVISIBLE);
                        started = true;

                    } else {

                        // not enough photos to reorder
                        started = false;
                    }
                    return started;
                }
            };

    /**
     * Get the current photos values
     * @return An array of {@link Uri}, where the index is the photo position,
     * and the value associated to it a {@link Uri} in case there's a photo,
     * or null if it's empty
     */
    public Uri[] getPhotoUris() {
        // Returns the live array rather than a copy, so callers see later changes and can change
        // the fragment's state through it.
        return photoUris;
    }

    /**
     * Retrieves the condition value of the item to store/update in the database
     * @return "NEW" if item is new, "USED" if item is not or empty string if
     * not specified
     */
    public String getConditionValue() {
        // Any chosen text other than the new_item string maps to USED, and an unchosen condition
        // maps to an empty string.
        return condition != null ? (condition.equalsIgnoreCase(getString(R.string.new_item)) ?
                "NEW" : "USED") : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 24 is the request code used when opening this app's settings page after a permanent
            // denial. That page always answers RESULT_CANCELED; returning with the permission
            // granted retries the location lookup.
            case 24:
                // The current permission state is checked instead of resultCode, because that page
                // always returns RESULT_CANCELED.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 2:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        requestLocation();
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // A denial without rationale is treated as permanent. On the first such
                        // denial the fact is stored, and on a later one the app details settings
                        // page opens with code 24.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // We denied the permission AND asked "never ask again".
                            if (PreferenceStore.isLocationPermRejected(getActivity())) {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.branobex.yop"));
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivityForResult(i, 24);
                            } else {
                                // remember the rejection for next time
                                PreferenceStore.setLocationPermRejected(getActivity());
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSuccess(int successId, Bundle resultData) {
        if (successId == 10) {
            // Result id 10 carries the resolved place name under "location", which replaces the
            // text shown.
            locationText.setText(resultData.getString("location"));
        }
    }

    @Override
    public void onError(int failureId, String message) {
    }

    public Location getLocation() {
        // When the comma check in onCreateView hid the location button, no location is reported
        // even if one was fetched earlier.
        return usesCommaDecimal ? null : lastLocation;
    }

    private void requestLocation() {
        // Coarse permission is enough here. The button is hidden once the lookup starts, so it
        // cannot be tapped again.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            changeLocationButton.setVisibility(View.GONE);
            //noinspection MissingPermission
            locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    // A failed lookup or a missing last-known location leaves lastLocation
                    // unchanged and starts no LocationTask.
                    if (task.isSuccessful() && task.getResult() != null) {
                        lastLocation = task.getResult();

                        // Passes this fragment, which implements ApiTaskCallback, together with
                        // the fetched location.
                        new LocationTask(SellFragment.this, getActivity(), lastLocation)
                                .execute();
                    }
                }
            });
        }
    }

    /**
     * Implemented by the host activity to be told when the item is already sold
     */
    public interface SellFragmentListener {
        /**
         * Called from bindItem when the stored item's status is SOLD.
         */
        void onItemSold();
    }
}
