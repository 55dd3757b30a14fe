/*
 * Shows one photo. newInstance puts the URL and position in the fragment's arguments, and
 * onCreateView reads them back before loading a white-cropped, density-sized image with Fresco. A
 * tap reports the view and position to the OnPhotoSelectedListener captured in onAttach. Attaching
 * to a context that does not implement it throws, and onDetach clears the reference.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

public class PhotoFragment extends Fragment {
    private String url;
    private OnPhotoSelectedListener listener;

    /**
     * Arguments survive fragment recreation, so the URL and position are read back from them in
     * onCreateView rather than passed to a constructor.
     */
    public static PhotoFragment newInstance(final String url, final int position) {
        PhotoFragment photoFragment = new PhotoFragment();

        Bundle args = new Bundle(1);
        args.putString("EXTRA_URL", url);
        args.putInt("EXTRA_POSITION", position);
        photoFragment.setArguments(args);

        return photoFragment;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        url = getArguments().getString("EXTRA_URL");
        // A missing position defaults to 0.
        final int position = getArguments().getInt("EXTRA_POSITION", 0);
        final View view = inflater.inflate(R.layout.fragment_item_photo, container, false);
        final SimpleDraweeView imgPhoto = (SimpleDraweeView) view.findViewById(R.id.img_photo);
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // listener is set whenever the fragment is attached, so this branch runs only
                // after onDetach. It then falls back to the current activity if that activity
                // implements the interface, and otherwise ignores the tap.
                if (listener == null) {
                    FragmentActivity activity = getActivity();
                    if (activity == null || !(activity instanceof OnPhotoSelectedListener)) {
                        return;
                    }

                    ((OnPhotoSelectedListener) activity).onPhotoSelected(v, position);
                    return;
                }

                listener.onPhotoSelected(v, position);
            }
        });

        // setOldController hands the view's current controller to the builder so it can be reused
        // instead of rebuilt.
        final DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequest.fromUri(new ImageUrlBuilder(getActivity()).whiteCropUri(url)))
                .setOldController(imgPhoto.getController()).build();
        imgPhoto.setController(controller);

        return view;
    }

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(final View sharedView, final int position);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoSelectedListener) {
            listener = (OnPhotoSelectedListener) context;
        } else {
            // The failure happens at attach time, so a host missing the interface crashes at once
            // rather than on the first tap.
            throw new RuntimeException(context.toString() + " must implement OnPhotoSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
