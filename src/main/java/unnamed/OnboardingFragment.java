/*
 * Builds one page of the onboarding pager from its index: newInstance stores the index in a field
 * and in the arguments, and onCreateView reads it back to choose the title, subtitle and image.
 * Page 0 and any unknown index show the logo in place of a title, and page 1 picks its image by
 * the default locale.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class OnboardingFragment
  extends Fragment
{
  private int pageIndex = 0;
  
  public OnboardingFragment() {}
  
  public static OnboardingFragment newInstance(int position)
  {
    OnboardingFragment fragment = new OnboardingFragment();
    // The field alone is lost when the system recreates the fragment through the empty
    // constructor, so the arguments carry the same value.
    fragment.pageIndex = position;
    Bundle args = new Bundle();
    args.putInt("pageIndex", position);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
    if (getArguments() != null) {
      pageIndex = getArguments().getInt("pageIndex", pageIndex);
    }
    
    TextView title = (TextView)view.findViewById(R.id.title);
    TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
    View logo = view.findViewById(R.id.yop_logo);
    ImageView icon = (ImageView)view.findViewById(R.id.cellphone_image);
    // The default branch is taken for 0 and for any index other than 1 to 3, whatever its place in
    // the switch.
    switch (pageIndex)
    {
    default: 
      title.setVisibility(View.GONE);
      logo.setVisibility(View.VISIBLE);
      subtitle.setText(getString(R.string.onboarding_buy_and_sell));
      icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.onboarding_step1));
      break;
    case 1: 
      String language = Locale.getDefault().toString();
      title.setText(getString(R.string.onboarding_social));
      subtitle.setText(getString(R.string.onboarding_create));
      // A plain substring test on Locale.toString(): "es_ES" picks the Spanish image, "en_US" the
      // English one, and a string with neither, such as "fr_FR", the Portuguese one; the country
      // part counts too, so "ca_ES" also matches "es".
      if (language.contains("es")) {
        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.onboarding_step2_es));
      } else if (language.contains("en")) {
        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.onboarding_step2_en));
      } else {
        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.onboarding_step2_pt));
      }
      break;
    case 2: 
      title.setText(getString(R.string.onboarding_local));
      subtitle.setText(getString(R.string.onboarding_find_items));
      icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.onboarding_step3));
      break;
    case 3: 
      title.setText(getString(R.string.onboarding_safe));
      subtitle.setText(getString(R.string.onboarding_protected));
      icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.onboarding_step4));
    }
    return view;
  }
}
