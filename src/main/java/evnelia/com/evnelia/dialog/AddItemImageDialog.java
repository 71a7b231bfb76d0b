/*
 * Shows a zoomable preview of a product image stored on Cloudinary. The last path segment of the
 * image string becomes the public id. A secure URL with automatic quality and format is built from
 * it and sized to the preview view, then loaded with Picasso while a progress indicator runs. The
 * image string is kept across recreation through the saved instance state.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cloudinary.Transformation;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.ordertiger.R;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class AddItemImageDialog extends DialogFragment {
    private String productImage;

    /**
     * Android recreates fragments through this no-argument constructor, which leaves productImage
     * null until onCreate restores it.
     */
    public AddItemImageDialog() {

    }

    public AddItemImageDialog(String productImage) {
        this.productImage = productImage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the value comes back from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            productImage = savedInstanceState.getString("productImage");
        }
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("productImage", productImage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_item_image, container, false);
        view.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TouchImageView imgPreview = view.findViewById(R.id.img_preview);
        CircularProgressIndicator progress = view.findViewById(R.id.progress);
        progress.show();

        // Success and error both hide the indicator, so a failed load does not leave it spinning.
        ResponsiveUrl.Callback callback = new ResponsiveUrl.Callback() {
            @Override
            public void onUrlReady(Url largeUrl) {
                Picasso.get()
                        .load(largeUrl.generate())
                        .fit()
                        .centerInside()
                        .into(imgPreview, new Callback() {
                            @Override
                            public void onSuccess() {
                                progress.hide();
                            }

                            @Override
                            public void onError(Exception e) {
                                progress.hide();
                            }
                        });
            }
        };

        // Only the text after the last "/" is kept, so "folder/items/shoe" gives "shoe" and a
        // string without "/" is used whole. productImage must be non-null here.
        String[] tempUrl = productImage.split("/");
        String productImagePublicId = tempUrl[tempUrl.length - 1];

        // The black background fills the area the pad crop adds around the image.
        Url largeUrl = MediaManager.get().url()
                .secure(true)
                .transformation(new Transformation()
                        .background("black")
                        .quality("auto")
                        .fetchFormat("auto"))
                .publicId(productImagePublicId);
        // Width and height are both taken from imgPreview's measured size, with pad cropping and
        // center gravity, before the callback receives the sized URL.
        MediaManager.get().responsiveUrl(true, true,
                "pad", "center").generate(largeUrl, imgPreview, callback);

        return view;
    }
}
