/*
 * Shows a grid of interests for the device language, records which ones the user marks, and
 * submits them. A CursorLoader queries the interest table with a language filter taken from the
 * default locale and hands the cursor to InterestAdapter. The adapter calls back onInterestChanged
 * and onSelectionCountChanged, which update selectedInterests and reveal the continue bar at three
 * selections. A click on continue runs submitInterests, which builds the JSON payload, logs an
 * event, runs InterestsTask and notifies an InterestActivity host.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;

import com.branobex.yop.activities.InterestActivity;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseInterestFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, InterestAdapter.InterestListener {

    private static final String[] INTEREST_PROJECTION = new String[] {
            "interest._id",
            "interest.keyword",
            "interest.image_id",
    };

    private InterestAdapter adapter;

    /**
     * Follows the adapter's count only around the threshold of three: it is set to 3 on reaching
     * three, rises past it, and drops to 2 when the bar is hidden.
     */
    private int selectionCount = 0;
    /**
     * Maps interest id to like value. Insertion order is kept, so the submitted array lists
     * interests in first-selection order even if a like value is later replaced.
     */
    private final LinkedHashMap<Integer, Integer> selectedInterests = new LinkedHashMap<>();

    private TextView interestContinue;

    private String source;

    private View lytInterestBottom;

    /**
     * source is kept in the arguments Bundle too, so it survives a recreation. When it is null,
     * the payload carries no "source" key.
     */
    public static ChooseInterestFragment newInstance(String source) {
        ChooseInterestFragment fragment = new ChooseInterestFragment();
        fragment.source = source;
        Bundle args = new Bundle();
        args.putString("source", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_interest, container, false);
        if (getArguments() != null) {
            // Arguments win; the field set in newInstance is used only when the Bundle has no
            // value for the key.
            source = getArguments().getString("source", source);
        }
        // These views are looked up in the host activity, so its layout must contain
        // btn_interest_continue and lyt_interest_bottom, or findViewById returns null and the next
        // call throws.
        interestContinue = (TextView) getActivity().findViewById(R.id.btn_interest_continue);
        interestContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInterests();
            }
        });
        lytInterestBottom = getActivity().findViewById(R.id.lyt_interest_bottom);
        lytInterestBottom.setVisibility(View.GONE);

        GridView interestGrid = (GridView) view.findViewById(R.id.gridview_interest);
        adapter = new InterestAdapter(getActivity(), this);
        interestGrid.setAdapter(adapter);

        new InterestsTask(getActivity()).execute();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 is the only one used; onResume restarts it, so the query runs again on every
        // resume and reaches the adapter through onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, "interest_choose");
        Analytics.trackEvent(getActivity(), null, null, "ScreenViewInterestChoose", null);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        String language;
        // Substring match on the locale string, checked in order: "es_ES" gives "es", "en_US"
        // gives "en", and anything else, such as "fr_FR", falls back to "pt".
        String defaultLanguageId = Locale.getDefault().toString();

        if (defaultLanguageId.contains("es"))
            language = "es";
        else if (defaultLanguageId.contains("en"))
            language = "en";
        else
            language = "pt";

        final String selection = "language = '" + language + "'";
        return new CursorLoader(
                getActivity(),
                DataContract.Interest.CONTENT_URI,
                INTEREST_PROJECTION,
                selection,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    /**
     * Builds {"interests":[{"id":n,"type":"LIKE"},...],"source":s}; each id is sent as LIKE
     * whatever its stored like value. With no selection the array is empty, and source is left out
     * when null.
     */
    private void submitInterests() {
        final JSONObject mainObject = new JSONObject();

        final JSONArray interests = new JSONArray();
        final LinkedList<String> interestIds = new LinkedList<>();
        for (int interestId : selectedInterests.keySet()) {
            final JSONObject interest = new JSONObject();
            try {
                interest.put("id", interestId);
                interest.put("type", "LIKE");
                interests.put(interest);
                interestIds.add(String.valueOf(interestId));
            } catch (JSONException e) {
                // ignore
            }
        }

        try {
            mainObject.put("interests", interests);
            if (source != null) {
                mainObject.put("source", source);
            }
        } catch (JSONException e) {
            // ignore
        }

        final String[] interestArray = new String[interestIds.size()];
        interestIds.toArray(interestArray);
        // Only the length of interestArray is reported, as the "number" property.
        new EventTracker.EventBuilder(getActivity())
                .setCategory("OnBoarding")
                .setAction("ClickInterestsContinue")
                .setNote("OnBoardingClickInterestsContinue")
                .putProperty("number", interestArray.length)
                .send();

        new InterestsTask(getActivity(), mainObject).execute();
        if (getActivity() != null && getActivity() instanceof InterestActivity) {
            ((InterestActivity) getActivity()).onInterestsSubmitted();
        }
    }

    @Override
    public void onSelectionCountChanged(int count) {
        // Trace from selectionCount 0: counts 1 and 2 change nothing; at 3 it becomes 3 and, if
        // the bar's alpha is 0, the bar slides in, turns opaque and the button is enabled; at 4 it
        // becomes 4; back at 3 it resets to 3 with no animation; at 2 the bar goes transparent and
        // it becomes 2.
        Animation slideInBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        if (count < 3) {
            if (selectionCount == 3) {
                lytInterestBottom.setAlpha(0.0f);
                selectionCount--;
            }
        } else if (count == 3) {
            selectionCount = 3;
            if (lytInterestBottom.getAlpha() == 0) {
                lytInterestBottom.startAnimation(slideInBottom);
                lytInterestBottom.setAlpha(1.0f);
                updateContinueButton(true, getString(R.string.button_continue));
            }
        } else {
            selectionCount++;
        }
    }

    @Override
    public void onInterestChanged(int id, int like) {
        // A like of 0 means unmarked and drops the id; any other value is stored, replacing the
        // earlier one.
        if (like == 0)
            selectedInterests.remove(id);
        else
            selectedInterests.put(id, like);
        adapter.setLikes(selectedInterests);
    }

    private void updateContinueButton(final boolean enable, final CharSequence title) {
        // Visibility is switched on only from GONE; later calls change only text, enabled state
        // and color.
        if (lytInterestBottom.getVisibility() == View.GONE) {
            lytInterestBottom.setVisibility(View.VISIBLE);
            interestContinue.setVisibility(View.VISIBLE);
        }
        interestContinue.setText(title);
        interestContinue.setEnabled(enable);
        if (enable)
            interestContinue.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        else
            interestContinue.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_999));
    }
}
