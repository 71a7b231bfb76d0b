/*
 * Shows a full-screen dialog that collects three star ratings and a comment for an order and
 * submits them as a review. The branch and order arrive through the constructor and survive
 * recreation as JSON strings in the saved state. A tap on the back image closes the dialog. A tap
 * on submit runs validation, then a connectivity check, then builds the review and inserts it on a
 * background task. On success that task closes this dialog and the order detail dialog; on failure
 * it restores the button for another try.
 */
package evnelia.com.evnelia.dialog.review;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Review;
import com.selnenix.core.service.api.v2.ReviewService;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.math.BigDecimal;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class ReviewDialog extends DialogFragment implements View.OnClickListener {
    private TextView edtComment, tv_title_btn;
    private ImageView imgBack;
    private CardView btnSubmit;
    private RatingBar ratingBarValueOfMoney, ratingBarDeliveryService, ratingBarFoodQuality;
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    private Branch branch;
    private CustomerOrder customerOrder;
    private CircularProgressIndicator mProgressBar;

    /**
     * The framework calls this no-argument constructor when it recreates the fragment, so branch
     * and order are then null until onCreate reads them back from the saved state.
     */
    public ReviewDialog() {
    }

    public ReviewDialog(Branch branch, CustomerOrder customerOrder){
        this.branch = branch;
        this.customerOrder = customerOrder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, so the constructor values are kept. On recreation
        // both objects are parsed from the JSON strings written in onSaveInstanceState under the
        // same keys.
        if (savedInstanceState != null) {
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            customerOrder = new Gson().fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The objects are stored as JSON strings under the keys "branch" and "customerOrder",
        // which onCreate reads back.
        outState.putString("branch", new Gson().toJson(branch));
        outState.putString("customerOrder", Util.stateGson().toJson(customerOrder));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog can be null when the fragment is not shown as a dialog, and this guard skips
        // the animation in that case.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity, because createReview later reads its
        // customer and company fields.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_review, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        tv_title_btn = (TextView) view.findViewById(R.id.tv_title_btn);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnSubmit = (CardView) view.findViewById(R.id.btn_submit);
        mProgressBar = (CircularProgressIndicator) view.findViewById(R.id.linear_progress);
        ratingBarValueOfMoney = (RatingBar) view.findViewById(R.id.rate_value_for_money);
        ratingBarDeliveryService = (RatingBar) view.findViewById(R.id.rate_delivery_service);
        ratingBarFoodQuality = (RatingBar) view.findViewById(R.id.rate_food_quality);
        edtComment = (TextView) view.findViewById(R.id.edt_comment);
        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * The ratings are checked in a fixed order and the first zero stops the check, so only one
     * toast shows at a time. For example, with money 3, delivery 0 and food 0, only the delivery
     * message appears and the method returns false.
     */
    private boolean checkValidate() {
        if (ratingBarValueOfMoney.getRating() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.value_money_required), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (ratingBarDeliveryService.getRating() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.delivery_service_required), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (ratingBarFoodQuality.getRating() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.food_quality_required), Toast.LENGTH_LONG).show();
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Each float rating is wrapped with BigDecimal.valueOf, so 3.5 stars becomes 3.5. The comment
     * may be an empty string, since no check is made on it. The review is always created with
     * status "DISABLED".
     */
    private void createReview(){
        Review review = new Review();
        review.setStatus("DISABLED");
        review.setValueForMoney(BigDecimal.valueOf(ratingBarValueOfMoney.getRating()));
        review.setDeliveryService(BigDecimal.valueOf(ratingBarDeliveryService.getRating()));
        review.setFoodQuality(BigDecimal.valueOf(ratingBarFoodQuality.getRating()));
        review.setComment(edtComment.getText().toString());
        review.setCustomerOrderId(customerOrder.getId());
        review.setCustomerId(activity.customer.getId());
        review.setCompanyId(activity.company.getId());
        review.setBranchId(branch.getId());
        setReview(review);
    }

    private void setReview(Review review) {
        // Disabling the button and clearing its label for the duration of the request stops a
        // second tap from sending a duplicate insert.
        mProgressBar.show();
        btnSubmit.setEnabled(false);
        tv_title_btn.setText("");
        mProgressBar.setProgressCompat(100, true);
        ReviewService reviewService = new ReviewService();
        new AsyncTask<Void, Void, Review>() {
            @Override
            protected Review doInBackground(Void... voids) {
                // Any exception from the insert becomes null, which onPostExecute treats as a
                // failure.
                try {
                    return reviewService.insert(review);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Review response) {
                // A non-null response counts as success. The progress indicator is reset and the
                // button label restored before the dialogs close.
                if (response != null) {
                    mProgressBar.setProgressCompat(0, true);
                    mProgressBar.hide();
                    tv_title_btn.setText(R.string.submit_review);
                    // The order detail fragment is found by its tag and dismissed, so the user is
                    // not left on the order they just reviewed. The cast assumes that fragment is
                    // a DialogFragment.
                    Fragment fm = activity.getSupportFragmentManager().findFragmentByTag("order_history_detail");
                    if(fm != null){
                        ((DialogFragment) fm).dismiss();
                    }
                    dismiss();
                    Toast.makeText(activity, activity.getResources().getString(R.string.review_success), Toast.LENGTH_LONG).show();
                } else {
                    // On failure the button is re-enabled so the same ratings can be submitted
                    // again.
                    mProgressBar.setProgressCompat(0, true);
                    mProgressBar.hide();
                    tv_title_btn.setText(R.string.submit_review);
                    btnSubmit.setEnabled(true);
                    Toast.makeText(activity, activity.getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        // The clicked view is matched by identity against the views bound in init, since both
        // listeners point to this method.
        if (view == imgBack) {
            ReviewDialog.this.dismiss();
        } else if (view == btnSubmit) {
            if(checkValidate()){
                // The connection is checked only after validation passes, so a missing rating is
                // reported even when offline.
                if(checkConnectInternet.checkMobileInternetConnect()){
                    createReview();
                }
                else{
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
