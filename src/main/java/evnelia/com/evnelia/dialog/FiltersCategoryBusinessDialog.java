/*
 * Shows a full-screen dialog where the user picks one business category and, when the server
 * offers more than one usable sub-category, one or more sub-categories; it then opens a
 * store-selection dialog with that choice. Categories and sub-categories are fetched in background
 * tasks that send form-style parameters (company id, optional coordinates, delivery zone type, and
 * for sub-categories the category id) to two service classes. While adapterSubCategory is null the
 * RecyclerView lists categories; once it is set, the list holds sub-categories, and the apply
 * handler branches on that. The inner adapters write the user's picks straight into the dialog's
 * fields, which onClick then reads.
 */
package evnelia.com.evnelia.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.BusinessSubCategory;
import com.selnenix.core.service.api.v2.BusinessCategoryService;
import com.selnenix.core.service.api.v2.BusinessSubCategoryService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import evnelia.com.evnelia.activity.MainActivity;

/**
 * The dialog is also the click listener for the back icon and the apply button, so both clicks
 * arrive in onClick and are told apart by view identity.
 */
public class FiltersCategoryBusinessDialog extends DialogFragment implements
        View.OnClickListener {
    /**
     * Assigned in onCreateView from getActivity(). Used for resources, toasts and the fragment
     * manager, and as the source of the company whose id and delivery zone type go into every
     * request.
     */
    private MainActivity activity;
    private MaterialToolbar frTitle;
    private TextView tvTitle;
    private RecyclerView listView;
    private TextView btnApply;
    /**
     * Linear bar shown while a request is running. It is hidden in init and by
     * cancelProgressDialog, so it is visible only between a request start and its response.
     */
    private LinearProgressIndicator mProgressBar;
    private CircularProgressIndicator linear_progress;
    private ImageView imgBack;
    /**
     * Category adapter, created when the category response has zero or several entries.
     */
    private FilterCategoryAdapter adapter;
    /**
     * Stays null during the category stage. It is set once the sub-category list is shown, and
     * from then on the apply button sends the ticked ids instead of judging the category.
     */
    private FilterSubCategoryAdapter adapterSubCategory;
    /**
     * Timer used only to delay the category request. It is kept in a field so that a repeated
     * getCategories call or onDetach can cancel a request that has not fired yet.
     */
    private CountDownTimer orderCountDownTimer;
    /**
     * Category picked by the user, by preselection during binding, or automatically when the
     * server returns exactly one. While it is null, the apply button shows a toast and opens
     * nothing.
     */
    private BusinessCategory businessCategorySelected;
    /**
     * Ids ticked in the sub-category list, each held once because every add is guarded by
     * contains. This collection is handed to the store dialog.
     */
    private Collection<Integer> listSubCategoryIdSelected = new LinkedList<>();
    /**
     * Ids to pre-tick when a sub-category adapter is built. This class only reads it with contains
     * and never changes it.
     */
    private Collection<Integer> listSubCategoryIdFromSelectStore = new LinkedList<>();
    /**
     * Sub-categories from the latest findBusinessSubCategories(false) response, in server order.
     * onClick reads it during the category stage. The single-category path never fills it.
     */
    private List<BusinessSubCategory> businessSubCategoriesFromCategory = new ArrayList<>();
    /**
     * Category id to preselect the first time its row is bound. It is set to null after a match,
     * so the preselection and its request run only once.
     */
    private Integer categoryIdFromSelectStore;
    /**
     * Optional location. When it is null, requests carry no latitude or longitude parameters, and
     * the store dialog receives null.
     */
    private LatLng latLng;

    /**
     * The fragment framework re-creates fragments through a public no-argument constructor. An
     * instance made this way starts with no preselection, no location and empty id collections.
     */
    public FiltersCategoryBusinessDialog() {
    }

    /**
     * The values go into fields, not into an arguments Bundle. They therefore belong only to this
     * instance, and an instance rebuilt through the empty constructor does not have them.
     */
    public FiltersCategoryBusinessDialog(Integer categoryIdFromSelectStore, Collection<Integer> listSubCategoryIdFromSelectStore,
                                         LatLng latLng) {
        this.categoryIdFromSelectStore = categoryIdFromSelectStore;
        this.listSubCategoryIdFromSelectStore = listSubCategoryIdFromSelectStore;
        this.latLng = latLng;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL with the app theme gives the dialog that theme's window instead of the
        // default dialog look.
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling here stops a pending delayed request from running onFinish after the fragment
        // has left its activity, because onFinish reads activity.company and touches views.
        if (orderCountDownTimer != null) {
            orderCountDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so the fade animation is
        // set only when a dialog window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(
                    R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // The activity field is assigned inside this expression, so it is set before init and
        // getCategories use it. Views are inflated from the activity's context rather than with
        // the inflater passed in.
        final LayoutInflater localInflater = LayoutInflater.from(activity = (MainActivity) getActivity());
        View view = localInflater.inflate(R.layout.dialog_filters_category_business,
                container, false);
        init(view);
        // Loading starts as soon as the view is built, but the network call goes out about 300 ms
        // later, from the timer in getCategories.
        getCategories();
        return view;
    }

    /**
     * Looks up the views, hides the linear progress bar until a request starts, and routes back
     * and apply clicks to onClick.
     */
    private void init(View view) {
        frTitle = (MaterialToolbar) view.findViewById(R.id.fr_title);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        btnApply = (TextView) view.findViewById(R.id.btn_apply);
        mProgressBar = (LinearProgressIndicator) view.findViewById(R.id.ao_linear_progress);
        mProgressBar.hide();
        linear_progress = (CircularProgressIndicator) view.findViewById(R.id.linear_progress);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        btnApply.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back only closes this dialog; no store dialog is opened.
        if (v == imgBack) {
            dismiss();
        } else if (v == btnApply) {
            // Category stage. The sub-categories already fetched for the chosen category decide
            // between opening the store dialog at once and switching the list to sub-categories
            // first.
            if (adapterSubCategory == null) {
                if (businessCategorySelected != null) {
                    // This reads the list stored by the last findBusinessSubCategories(false)
                    // response, so it expects that response for the current category to have
                    // arrived before the tap.
                    if (businessSubCategoriesFromCategory.size() > 0) {
                        // Example: a lone entry named "Any", or named like its category (case
                        // ignored), adds no narrowing, so the store dialog opens with that entry's
                        // id. Any other lone entry is shown as a one-row list the user must tick.
                        if (businessSubCategoriesFromCategory.size() == 1) {
                            // toArray()[0] takes the first and only element.
                            BusinessSubCategory businessSubCategory = (BusinessSubCategory) businessSubCategoriesFromCategory.toArray()[0];
                            if (businessSubCategory.getName().equalsIgnoreCase("any") ||
                                    businessSubCategory.getName().equalsIgnoreCase(businessCategorySelected.getName())) {
                                // A store dialog already registered under the same tag is
                                // dismissed before a new one is shown, so only one exists under
                                // that tag. This dialog is closed as well.
                                Fragment existing_dialog = activity.getSupportFragmentManager()
                                        .findFragmentByTag("select_store_dialog");
                                if (existing_dialog != null) {
                                    ((DialogFragment) existing_dialog).dismiss();
                                }
                                FiltersCategoryBusinessDialog.this
                                        .dismiss();
                                Collection<Integer> listIdBusinessSubCategory = new LinkedList<>();
                                listIdBusinessSubCategory.add(businessSubCategory.getId());
                                // This launch path uses the three-argument constructor. Every
                                // other launch path in onClick passes true as a fourth argument.
                                NewSelectStoreBusinessDialog dialog = new NewSelectStoreBusinessDialog(businessCategorySelected,
                                        listIdBusinessSubCategory, latLng);
                                dialog.show(activity.getSupportFragmentManager(),
                                        "select_store_dialog");
                            } else {
                                // Setting this adapter moves the dialog to the sub-category stage,
                                // so the next apply tap goes to the ticked-ids branch. The title
                                // and button label change to match.
                                adapterSubCategory = new FilterSubCategoryAdapter(businessSubCategoriesFromCategory);
                                listView.setAdapter(adapterSubCategory);
                                tvTitle.setText(businessCategorySelected.getName());
                                btnApply.setText(this.getString(R.string.apply));
                            }
                        } else {
                            // With several entries, those named "any" or like the category are
                            // dropped first. Example: ["Any", "Pizza", "Sushi"] under
                            // "Restaurants" leaves two, so the list is shown. ["Any", "Pizza"]
                            // leaves one, so the store dialog opens with Pizza's id.
                            List<BusinessSubCategory> businessSubCategories = new LinkedList<>();
                            for (BusinessSubCategory businessSubCategory : businessSubCategoriesFromCategory) {
                                if (!businessSubCategory.getName().equalsIgnoreCase("any") &&
                                        !businessSubCategory.getName().equalsIgnoreCase(businessCategorySelected.getName())) {
                                    businessSubCategories.add(businessSubCategory);
                                }
                            }
                            if (businessSubCategories.size() > 0) {
                                if (businessSubCategories.size() == 1) {
                                    BusinessSubCategory businessSubCategory = (BusinessSubCategory) businessSubCategories.toArray()[0];
                                    Fragment existing_dialog = activity.getSupportFragmentManager()
                                            .findFragmentByTag("select_store_dialog");
                                    if (existing_dialog != null) {
                                        ((DialogFragment) existing_dialog).dismiss();
                                    }
                                    FiltersCategoryBusinessDialog.this
                                            .dismiss();
                                    Collection<Integer> listIdBusinessSubCategory = new LinkedList<>();
                                    listIdBusinessSubCategory.add(businessSubCategory.getId());
                                    NewSelectStoreBusinessDialog dialog = new NewSelectStoreBusinessDialog(businessCategorySelected,
                                            listIdBusinessSubCategory, latLng, true);
                                    dialog.show(activity.getSupportFragmentManager(),
                                            "select_store_dialog");
                                } else {
                                    // Sorts the filtered copy by BusinessSubCategory's natural
                                    // ordering. The stored field keeps server order.
                                    Collections.sort(businessSubCategories);
                                    adapterSubCategory = new FilterSubCategoryAdapter(businessSubCategories);
                                    listView.setAdapter(adapterSubCategory);
                                    tvTitle.setText(businessCategorySelected.getName());
                                    btnApply.setText(this.getString(R.string.apply));
                                }
                            } else {
                                // Every entry was filtered out, so the store dialog opens with an
                                // empty id list, narrowed by category only.
                                Fragment existing_dialog = activity.getSupportFragmentManager()
                                        .findFragmentByTag("select_store_dialog");
                                if (existing_dialog != null) {
                                    ((DialogFragment) existing_dialog).dismiss();
                                }
                                FiltersCategoryBusinessDialog.this
                                        .dismiss();
                                NewSelectStoreBusinessDialog dialog = new NewSelectStoreBusinessDialog(businessCategorySelected,
                                        new LinkedList<>(), latLng, true);
                                dialog.show(activity.getSupportFragmentManager(),
                                        "select_store_dialog");
                            }
                        }
                    } else {
                        // The category has no sub-categories at all, handled the same way as the
                        // all-filtered case: an empty id list.
                        Fragment existing_dialog = activity.getSupportFragmentManager()
                                .findFragmentByTag("select_store_dialog");
                        if (existing_dialog != null) {
                            ((DialogFragment) existing_dialog).dismiss();
                        }
                        FiltersCategoryBusinessDialog.this
                                .dismiss();
                        NewSelectStoreBusinessDialog dialog = new NewSelectStoreBusinessDialog(businessCategorySelected,
                                new LinkedList<>(), latLng, true);
                        dialog.show(activity.getSupportFragmentManager(),
                                "select_store_dialog");
                    }
                } else {
                    // A duration of 1 equals Toast.LENGTH_LONG. The dialog stays open so a
                    // category can still be chosen.
                    Toast.makeText(activity,
                            activity.getResources().getString(R.string.text_alert_select_category),
                            1).show();
                }
            } else if (listSubCategoryIdSelected.size() != 0) {
                Fragment existing_dialog = activity.getSupportFragmentManager()
                        .findFragmentByTag("select_store_dialog");
                if (existing_dialog != null) {
                    ((DialogFragment) existing_dialog).dismiss();
                }
                FiltersCategoryBusinessDialog.this
                        .dismiss();
                NewSelectStoreBusinessDialog dialog = new NewSelectStoreBusinessDialog(businessCategorySelected,
                        listSubCategoryIdSelected, latLng, true);
                dialog.show(activity.getSupportFragmentManager(),
                        "select_store_dialog");
            } else {
                // Nothing is ticked, so a hint is shown and the dialog stays on the sub-category
                // list.
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.text_select_latest_one_option),
                        1).show();
            }
        }
    }

    /**
     * Fetches sub-categories for businessCategorySelected. True means getCategories picked the
     * only category itself: the response either shows the list directly or alerts that nothing can
     * be filtered. False means the user picked a row: the response is stored and only the apply
     * label changes, and onClick switches the list later.
     */
    private void findBusinessSubCategories(final boolean onlyOneCategory) {
        // In the true case the bar is already shown by getCategories and is kept, so only the
        // user-driven path shows it here.
        if (!onlyOneCategory) {
            mProgressBar.show();
        }
        // LinkedMultiValueMap keeps insertion order and can hold several values per key. Each key
        // here gets one value.
        final MultiValueMap<String, String> datas = new LinkedMultiValueMap<String, String>();
        datas.add("companyID", activity.company.getId().toString());
        if (latLng != null) {
            datas.add("latitude", String.valueOf(latLng.latitude));

            datas.add("longitude", String.valueOf(latLng.longitude));
        }

        // Requires businessCategorySelected to be non-null. Each caller sets it just before
        // calling.
        datas.add("businessCategoryID", businessCategorySelected.getId().toString());

        datas.add("type", activity.company.getDeliveryZoneType());
        try {
            final BusinessSubCategoryService businessSubCategoryService = new BusinessSubCategoryService();
            // doInBackground runs off the main thread and onPostExecute runs on it, so views are
            // touched only in the callback.
            new AsyncTask<Void, Void, List<BusinessSubCategory>>() {
                @Override
                protected List<BusinessSubCategory> doInBackground(Void... arg0) {
                    try {
                        // Any exception is printed and becomes null, which onPostExecute reports
                        // with the response-error toast.
                        return businessSubCategoryService.findBusinessSubCategories(datas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<BusinessSubCategory> businessSubCategories) {
                    // The response may arrive after the dialog is closed. Fragment.getResources
                    // and getString need an attached fragment, so the callback stops here once it
                    // is detached.
                    if (!isAdded()) {
                        return;
                    }
                    if (businessSubCategories != null) {
                        if (!onlyOneCategory) {
                            cancelProgressDialog();
                            // The stored list is replaced on each response, so onClick sees
                            // whichever category's sub-categories arrived last.
                            businessSubCategoriesFromCategory = businessSubCategories;
                            // The label predicts what apply will do, mirroring onClick: "apply"
                            // when a tap opens the store dialog straight away, "next" when a tap
                            // first shows a sub-category list.
                            if (businessSubCategories.size() > 0) {
                                if (businessSubCategories.size() == 1) {
                                    BusinessSubCategory businessSubCategory = (BusinessSubCategory) businessSubCategories.toArray()[0];
                                    if (businessSubCategory.getName().equalsIgnoreCase("any") ||
                                            businessSubCategory.getName().equalsIgnoreCase(businessCategorySelected.getName())) {
                                        // A failing getString is ignored, leaving the button text
                                        // as it was.
                                        try {
                                            btnApply.setText(getString(R.string.apply));
                                        } catch (Exception e) {
                                            // ignored
                                        }
                                    } else {
                                        try {
                                            btnApply.setText(getString(com.fenretia.R.string.next));
                                        } catch (Exception e) {
                                            // ignored
                                        }
                                    }
                                } else {
                                    // Same filter as onClick. Exactly one left means apply opens
                                    // the store dialog, more than one means a list comes next, and
                                    // none means the store dialog opens with no ids.
                                    List<BusinessSubCategory> businessSubCategories_1 = new LinkedList<>();
                                    for (BusinessSubCategory businessSubCategory : businessSubCategories) {
                                        if (!businessSubCategory.getName().equalsIgnoreCase("any") &&
                                                !businessSubCategory.getName().equalsIgnoreCase(businessCategorySelected.getName())) {
                                            businessSubCategories_1.add(businessSubCategory);
                                        }
                                    }
                                    if (businessSubCategories_1.size() > 0) {
                                        try {
                                            if (businessSubCategories_1.size() == 1) {
                                                btnApply.setText(getString(R.string.apply));
                                            } else {
                                                btnApply.setText(getString(com.fenretia.R.string.next));
                                            }
                                        } catch (Exception e) {
                                            // ignored
                                        }
                                    } else {
                                        try {
                                            btnApply.setText(getString(R.string.apply));
                                        } catch (Exception e) {
                                            // ignored
                                        }
                                    }
                                }
                            } else {
                                try {
                                    btnApply.setText(getString(R.string.apply));
                                } catch (Exception e) {
                                    // ignored
                                }
                            }
                        } else {
                            // Single-category path. "any" and same-name entries are removed first,
                            // and the list is only worth showing with two or more left.
                            List<BusinessSubCategory> businessSubCategories_1 = new LinkedList<>();
                            for (BusinessSubCategory businessSubCategory : businessSubCategories) {
                                if (!businessSubCategory.getName().equalsIgnoreCase("any") &&
                                        !businessSubCategory.getName().equalsIgnoreCase(businessCategorySelected.getName())) {
                                    businessSubCategories_1.add(businessSubCategory);
                                }
                            }
                            if (businessSubCategories_1.size() > 1) {
                                // The layout manager, animator and divider are set here because on
                                // this path getCategories never set up the list.
                                cancelProgressDialog();
                                Collections.sort(businessSubCategories_1);
                                adapterSubCategory = new FilterSubCategoryAdapter(businessSubCategories_1);
                                GridLayoutManager manager = new GridLayoutManager(activity,
                                        1);
                                listView.setLayoutManager(manager);
                                listView.setItemAnimator(new DefaultItemAnimator());
                                listView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
                                listView.setAdapter(adapterSubCategory);
                                // The title switches to the category name, and the label is
                                // "apply" because the next tap sends the ticked ids.
                                tvTitle.setText(businessCategorySelected.getName());
                                btnApply.setText(getString(R.string.apply));
                            } else {
                                // With zero or one entry left there is nothing to pick. The alert
                                // cannot be cancelled, and its OK button closes this dialog
                                // without opening a store dialog.
                                cancelProgressDialog();
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                            .setMessage(getResources().getString(R.string.text_no_filtering_available))
                                            .setCancelable(false)
                                            .setPositiveButton(getResources().getString(R.string.alert_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dismiss();
                                                        }

                                                    });
                                    builder.create().show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // A null result means the request threw. The user sees an error toast and
                        // the list is left as it was.
                        Toast.makeText(activity,
                                getResources().getString(R.string.response_error), 1).show();
                        cancelProgressDialog();
                    }
                }
            }.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Hides the linear bar. The null check covers calls made before init has found the view.
     */
    private void cancelProgressDialog() {
        if (mProgressBar != null) {
            mProgressBar.hide();
        }
    }

    /**
     * Loads categories after a short delay. Cancelling any earlier timer first means repeated
     * calls within 300 ms send only the last request.
     */
    private void getCategories() {

        if (orderCountDownTimer != null) {
            orderCountDownTimer.cancel();
        }
        // The total of 300 ms is shorter than the 1000 ms interval, so no tick is due before the
        // end, and the timer simply calls onFinish once after about 300 ms.
        orderCountDownTimer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // onFinish runs on the main thread that started the timer, so views can be changed
                // here before the background task starts.
                mProgressBar.show();
                final MultiValueMap<String, String> datas = new LinkedMultiValueMap<String, String>();
                // activity.company must be set. Its id and delivery zone type go into the request
                // just as in findBusinessSubCategories.
                datas.add("companyID", activity.company.getId().toString());
                if (latLng != null) {
                    datas.add("latitude", String.valueOf(latLng.latitude));

                    datas.add("longitude", String.valueOf(latLng.longitude));
                }
                datas.add("type", activity.company.getDeliveryZoneType());

                final BusinessCategoryService businessCategoryService = new BusinessCategoryService();
                new AsyncTask<Void, Void, List<BusinessCategory>>() {
                    @Override
                    protected List<BusinessCategory> doInBackground(Void... arg0) {
                        try {
                            return businessCategoryService.findBusinessCategories(datas);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<BusinessCategory> businessCategories) {
                        if (!isAdded()) {
                            return;
                        }
                        if (businessCategories != null) {
                            // Exactly one category is selected without showing a list. The bar
                            // stays visible, and findBusinessSubCategories(true) decides the next
                            // screen.
                            if (businessCategories.size() == 1) {
                                businessCategorySelected = (BusinessCategory) businessCategories.toArray()[0];
                                findBusinessSubCategories(true);
                            } else {
                                // With zero or several categories the bar is hidden and the list
                                // shows them sorted by BusinessCategory's natural ordering; zero
                                // gives an empty list.
                                cancelProgressDialog();
                                Collections.sort(businessCategories);
                                adapter = new FilterCategoryAdapter(businessCategories);
                                GridLayoutManager manager = new GridLayoutManager(activity,
                                        1);
                                listView.setLayoutManager(manager);
                                listView.setItemAnimator(new DefaultItemAnimator());
                                listView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
                                listView.setAdapter(adapter);
                            }
                        } else {
                            Toast.makeText(activity,
                                    getResources().getString(R.string.response_error), 1).show();
                            cancelProgressDialog();
                        }
                    }
                }.execute();
            }
        };
        // Starting the timer schedules onFinish; nothing is requested before then.
        orderCountDownTimer.start();
    }

    /**
     * Single-choice category list. Picking a row sets businessCategorySelected, recolours the
     * apply button and starts a sub-category request.
     */
    private class FilterCategoryAdapter extends RecyclerView.Adapter<FilterCategoryAdapter.MyViewHolder> {
        private List<BusinessCategory> businessCategories;
        /**
         * Position-to-checked map. get returns false for unset positions, and each pick clears the
         * map before putting, so after a click only one position reads true.
         */
        SparseBooleanArray checkedItems = new SparseBooleanArray();

        public FilterCategoryAdapter(List<BusinessCategory> businessCategories) {
            this.businessCategories = businessCategories;
            // The button colour is set from the current selection when the adapter is built and
            // again on every pick.
            setApplyCategoryButtonStyle();
        }

        /**
         * colorPrimary once a category is chosen, bg_basket before. Nothing here clears the
         * selection, so after a pick it stays colorPrimary.
         */
        private void setApplyCategoryButtonStyle() {
            if (businessCategorySelected != null) {
                btnApply.setBackgroundColor(activity.getResources().getColor(com.fenretia.R.color.colorPrimary));
            } else {
                btnApply.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));
            }
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            LinearLayout lnContainer;
            RadioButton radio;

            public MyViewHolder(View view) {
                super(view);
                tvName = (TextView) view.findViewById(R.id.tv_name);
                lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
                radio = (RadioButton) view.findViewById(com.hbb20.R.id.radio);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_filter_category_business, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Preselection happens during binding, so it fires only when the matching row is
            // bound. Objects.equals compares the Integer ids by value. Clearing
            // categoryIdFromSelectStore stops later rebinds from repeating the selection and its
            // request.
            if (Objects.equals(this.getItem(position).getId(), categoryIdFromSelectStore)) {
                checkedItems.put(position, true);
                businessCategorySelected = getItem(position);
                setApplyCategoryButtonStyle();
                findBusinessSubCategories(false);
                categoryIdFromSelectStore = null;
            }
            // Known English names, matched case-sensitively, are replaced with localized string
            // resources. Any other name is shown exactly as received.
            if ("Takeaway".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.takeaway));
            } else if ("Shopping".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.shopping));
            } else if ("Pharmacy".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.pharmacy));
            } else if ("Bakery".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.bakery));
            } else if ("Drinks".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.drinks));
            } else if ("Markets".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.markets));
            } else if ("Groceries".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.groceries));
            } else if ("Convenience".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.convenience));
            } else if ("Restaurants".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.restaurants));
            } else if ("Water".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.water));
            } else if ("Pet Supplies".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.pet_supplies));
            } else if ("Office Supplies".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.office_supplies));
            } else if ("Electronics".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.electronics));
            } else if ("Flowers".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.flowers));
            } else if ("Auto Spare Parts".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.auto_spare_parts));
            } else if ("Cannabis".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.cannabis));
            } else if ("Baby".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.baby));
            } else if ("Italian".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.italian));
            } else if ("Angolan".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.angolan));
            } else if ("Asian".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.asian));
            } else if ("Breakfast".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.breakfast));
            } else if ("Fast Food".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.fast_food));
            } else if ("Steakhouse".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.steakhouse));
            } else if ("Gourmet".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.gourmet));
            } else if ("Portuguese".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.portuguese));
            } else if ("Brazilian".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.brazilian));
            } else if ("Desserts".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.desserts));
            } else if ("Retail".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.retail));
            } else {
                holder.tvName.setText(this.getItem(position).getName());
            }
            // Checked state and tint are reapplied on every bind because recycled views can still
            // carry another row's state.
            holder.radio.setChecked(checkedItems.get(position));

            if (checkedItems.get(position)) {
                holder.radio.setButtonTintList(ContextCompat.getColorStateList(holder.itemView.getContext(), R.color.orange_light));
            } else {
                holder.radio.setButtonTintList(ContextCompat.getColorStateList(holder.itemView.getContext(), com.fenretia.R.color.grey));
            }


            // Tapping the row and tapping the radio run the same steps, so either one picks the
            // category.
            holder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.radio.setChecked(true);
                    // Clearing before putting keeps at most one checked position in the map.
                    checkedItems.clear();
                    checkedItems.put(position, true);
                    businessCategorySelected = getItem(position);
                    setApplyCategoryButtonStyle();
                    // Each pick sends a new sub-category request with the progress bar shown. The
                    // apply label updates when that response arrives.
                    findBusinessSubCategories(false);
                    // getChildCount covers only rows currently attached. Off-screen rows are not
                    // touched here and take their state from checkedItems when rebound.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        RadioButton radioButton = (RadioButton) listView
                                .getChildAt(i).findViewById(com.hbb20.R.id.radio);
                        if (radioButton != holder.radio) {
                            radioButton.setChecked(false);
                            radioButton.setButtonTintList(ContextCompat.getColorStateList(
                                    holder.itemView.getContext(), com.fenretia.R.color.grey));
                        } else {
                            radioButton.setButtonTintList(ContextCompat.getColorStateList(
                                    holder.itemView.getContext(), R.color.orange_light));
                        }
                    }
                }
            });

            // Same steps as the row handler, so a direct tap on the radio keeps the map, the
            // selection and the other radios in step.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.radio.setChecked(true);
                    checkedItems.clear();
                    checkedItems.put(position, true);
                    businessCategorySelected = getItem(position);
                    setApplyCategoryButtonStyle();
                    findBusinessSubCategories(false);
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        RadioButton radioButton = (RadioButton) listView
                                .getChildAt(i).findViewById(com.hbb20.R.id.radio);
                        if (radioButton != holder.radio) {
                            radioButton.setChecked(false);
                            radioButton.setButtonTintList(ContextCompat.getColorStateList(
                                    holder.itemView.getContext(), com.fenretia.R.color.grey));
                        } else {
                            radioButton.setButtonTintList(ContextCompat.getColorStateList(
                                    holder.itemView.getContext(), R.color.orange_light));
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return businessCategories == null ? 0 : businessCategories.size();
        }

        /**
         * No bounds check; positions come from RecyclerView and stay within getItemCount.
         */
        public BusinessCategory getItem(int position) {
            return businessCategories.get(position);
        }
    }

    /**
     * Multi-choice sub-category list. Ticking adds the id to listSubCategoryIdSelected and
     * unticking removes it, and the apply button colour follows whether any id is selected.
     */
    private class FilterSubCategoryAdapter extends RecyclerView.Adapter<FilterSubCategoryAdapter.MyViewHolder> {
        private List<BusinessSubCategory> businessSubCategories;
        /**
         * Tick state per position, read back when recycled rows are rebound.
         */
        SparseBooleanArray checkedItems = new SparseBooleanArray();

        public FilterSubCategoryAdapter(List<BusinessSubCategory> businessSubCategories) {
            this.businessSubCategories = businessSubCategories;
            // Pre-ticks rows whose id is in listSubCategoryIdFromSelectStore and adds those ids to
            // the selection without duplicates. Example: preselected {5, 9} and list ids [3, 5, 7]
            // tick position 1 and select [5].
            for (int i = 0; i < businessSubCategories.size(); i++) {
                if (listSubCategoryIdFromSelectStore.contains(businessSubCategories.get(i).getId())) {
                    checkedItems.put(i, true);
                    if (!listSubCategoryIdSelected.contains(businessSubCategories.get(i).getId())) {
                        listSubCategoryIdSelected.add(businessSubCategories.get(i).getId());
                    }
                }
            }
            setApplyButtonStyle();
        }

        private void setApplyButtonStyle() {
            // button_background when at least one id is selected, bg_basket when none is.
            if (listSubCategoryIdSelected.size() > 0) {
                btnApply.setBackgroundColor(activity.getResources().getColor(R.color.button_background));
            } else {
                btnApply.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));
            }
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            CheckBox checkBox;

            public MyViewHolder(View view) {
                super(view);
                tvName = (TextView) view.findViewById(R.id.tv_name);
                checkBox = (CheckBox) view.findViewById(com.hbb20.R.id.radio);
                // A tap anywhere on the row forwards to performClick, which toggles the checkbox
                // and runs its listener, so row and checkbox taps update the selection the same
                // way.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        checkBox.performClick();
                    }
                });
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_filter_sub_category_business, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Restores the tick for this position, since the recycled checkbox may show another
            // row's state.
            holder.checkBox.setChecked(checkedItems.get(position));

            if ("Takeaway".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.takeaway));
            } else if ("Shopping".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.shopping));
            } else if ("Pharmacy".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.pharmacy));
            } else if ("Bakery".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.bakery));
            } else if ("Drinks".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.drinks));
            } else if ("Markets".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.markets));
            } else if ("Groceries".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.groceries));
            } else if ("Convenience".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.convenience));
            } else if ("Restaurants".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.restaurants));
            } else if ("Water".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.water));
            } else if ("Pet Supplies".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.pet_supplies));
            } else if ("Office Supplies".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.office_supplies));
            } else if ("Electronics".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.electronics));
            } else if ("Flowers".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.flowers));
            } else if ("Auto Spare Parts".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.auto_spare_parts));
            } else if ("Cannabis".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.cannabis));
            } else if ("Baby".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.baby));
            } else if ("Italian".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.italian));
            } else if ("Angolan".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.angolan));
            } else if ("Asian".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.asian));
            } else if ("Breakfast".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.breakfast));
            } else if ("Fast Food".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.fast_food));
            } else if ("Steakhouse".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.steakhouse));
            } else if ("Gourmet".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.gourmet));
            } else if ("Portuguese".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.portuguese));
            } else if ("Brazilian".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.brazilian));
            } else if ("Desserts".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.desserts));
            } else if ("Retail".equals(this.getItem(position).getName())) {
                holder.tvName.setText(holder.itemView.getContext().getResources().getString(R.string.retail));
            } else {
                holder.tvName.setText(this.getItem(position).getName());
            }

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener runs after the toggle, so isChecked already gives the new
                    // state.
                    if (holder.checkBox.isChecked()) {
                        checkedItems.put(position, true);
                        // The contains guard keeps each id once, so the single remove in the other
                        // branch clears it completely.
                        if (!listSubCategoryIdSelected.contains(FilterSubCategoryAdapter.this.getItem(position).getId())) {
                            listSubCategoryIdSelected.add(FilterSubCategoryAdapter.this.getItem(position).getId());
                        }
                        setApplyButtonStyle();
                    } else {
                        checkedItems.put(position, false);
                        // Collection.remove(Object) removes the first element equal to the id. A
                        // Collection has no index-based overload, so the id is never taken as a
                        // position.
                        listSubCategoryIdSelected.remove(FilterSubCategoryAdapter.this.getItem(position).getId());
                        setApplyButtonStyle();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return businessSubCategories == null ? 0 : businessSubCategories.size();
        }

        public BusinessSubCategory getItem(int position) {
            return businessSubCategories.get(position);
        }
    }
}
