/*
 * Lets the buyer pick or edit a shipping address for an ongoing payment. The payment object given
 * to newInstance is read in onCreate and forwarded to each screen opened from here:
 * PostalCodeFragment to add an address and AddressFragment to edit one. On every resume it starts
 * SendAddressTask and restarts loader 0, which lists the stored shipping addresses through
 * AddressListAdapter. Picking an address without editing hands it to the payment object, which
 * calls back once ready so that the intent it builds can be started. Two alert rows open help
 * pages in WebActivity.
 */
package unnamed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branobex.yop.base.activities.WebActivity;

public class ShippingAddressFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AddressListAdapter.AddressClickListener {

    /**
     * The adapter receives cursors with these columns.
     */
    private static final String[] ADDRESS_PROJECTION = new String[]{
            "shipping_address._id",
            "cep",
            "city",
            "number",
            "street",
            "full_name",
            "email"
    };

    /**
     * Read from the arguments, passed on to every screen opened from here, and used to finish the
     * purchase.
     */
    private PaymentObject paymentObject;
    private AddressListAdapter adapter;

    /**
     * The caller must pass a PaymentObject, because onCreate assigns the parcelable to a
     * PaymentObject field and any other type fails there with a ClassCastException.
     */
    public static ShippingAddressFragment newInstance(Parcelable paymentObject) {
        ShippingAddressFragment fragment = new ShippingAddressFragment();
        Bundle args = new Bundle();
        args.putParcelable("payment_object", paymentObject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate also needs the host activity to be a BaseActivity, since the next line casts it
        // to set the toolbar title.
        paymentObject = getArguments().getParcelable("payment_object");
        ((BaseActivity) getActivity()).setActionBarTitle(R.string.shipment_toolbar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started only once the host activity exists; onResume later restarts this same loader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_shipment_address, container, false);
        RecyclerView addresses = (RecyclerView) rootView.findViewById(R.id.rv_addresses);

        adapter = new AddressListAdapter(getActivity(), this);
        addresses.setLayoutManager(new LinearLayoutManager(getActivity()));
        addresses.setAdapter(adapter);

        TextView addAnother = (TextView) rootView.findViewById(R.id.txt_add_another);

        addAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back-stack entry lets the back button return to this list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, PostalCodeFragment.newInstance(paymentObject))
                        .addToBackStack(null)
                        .commit();
            }
        });

        rootView.findViewById(R.id.lyt_alert_cep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), WebActivity.class);
                it.putExtra("url", "https://app.example/content/shipping/buyer");
                // The title is sent as a string resource id, not as text.
                it.putExtra("title", R.string.yop_shipment_definition);
                startActivity(it);
            }
        });

        rootView.findViewById(R.id.lyt_alert_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), WebActivity.class);
                it.putExtra("url", "https://app.example/content/pagamento/buyer");
                it.putExtra("title", R.string.yop_pay_definition);
                startActivity(it);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, together with restarting the loader, so the address list is queried
        // again every time.
        new SendAddressTask(getActivity()).execute();

        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 0 is handled, and any other id gets no loader.
        return id == 0 ? new CursorLoader(getActivity(), DataContract.ShippingAddress.CONTENT_URI,
                ADDRESS_PROJECTION, null, null, null) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The id check keeps rows from any other loader out of the address adapter.
        if (loader.getId() == 0)
            adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0)
            adapter.swapCursor(null);
    }

    @Override
    public void onAddressClicked(int addressId, boolean editAddress) {
        if (editAddress) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, AddressFragment.newInstance(paymentObject, addressId))
                        .addToBackStack(null)
                        .commit();
        } else {
            // The next screen starts only from onReady, after the payment object has finished
            // selecting the address.
            paymentObject.selectShippingAddress(getActivity(), addressId, new PaymentObject.ItemShareCallback() {
                @Override
                public void onReady() {
                    startActivity(paymentObject.buildIntent(getActivity()));
                }
            });
        }
    }
}
