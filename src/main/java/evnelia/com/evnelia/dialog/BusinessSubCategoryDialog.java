/*
 * Lists a business category's subcategories in a grid inside a full-screen dialog. Tapping one
 * opens the store-selection dialog for that subcategory near the picked location. The category,
 * subcategory list and location come from the constructor and are saved to the Bundle (Gson JSON,
 * and a Parcelable for the LatLng) so onCreate can restore them after recreation. onCreateView
 * inflates the layout, and init binds the views, picks the grid's column count and applies the
 * two-column style when MainActivity.valueBusiness asks for it.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.BusinessSubCategory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.BusinessSubCategoryAdapter;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;

import ru.nikartm.support.util.DensityUtils;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

public class BusinessSubCategoryDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private ImageView imgBack;
    private LinearLayout ln_categories;
    private MaterialToolbar fr_title;
    private TextView tv_title_recycler,tv_desc_recycler;
    private LinearLayout.LayoutParams paramsTitle;

    private RecyclerView recyclerView;
    private LinearLayout linear_global;
    private NestedScrollView scr_store;

    /**
     * Location handed on to the store-selection dialog.
     */
    private LatLng latLngPicker;
    private List<BusinessSubCategory> businessSubCategories;
    private BusinessCategory businessCategory;

    private TextView tvTitle;

    public BusinessSubCategoryDialog(BusinessCategory businessCategory, List<BusinessSubCategory> businessSubCategories, LatLng latLngPicker) {
        this.businessCategory = businessCategory;
        this.businessSubCategories = businessSubCategories;
        this.latLngPicker = latLngPicker;
    }

    /**
     * Used when the framework recreates the fragment, in which case the fields come back from the
     * Bundle in onCreate.
     */
    public BusinessSubCategoryDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            businessCategory = new Gson().fromJson(savedInstanceState.getString("businessCategory"), BusinessCategory.class);
            // A TypeToken is needed because the element type of a generic List is erased at
            // runtime, and without it Gson could not build BusinessSubCategory objects.
            businessSubCategories = new Gson().fromJson(savedInstanceState.getString("businessSubCategories"), new TypeToken<List<BusinessSubCategory>>() {}.getType());
            latLngPicker = savedInstanceState.getParcelable("latLngPicker");
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("businessCategory", new Gson().toJson(businessCategory));
        outState.putString("businessSubCategories", new Gson().toJson(businessSubCategories));
        outState.putParcelable("latLngPicker", latLngPicker);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Set in onStart because the dialog's window exists by then, which gives it a fade in
            // and out.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_business_sub_category, container, false);
        init(view);

        return view;
    }

    private void init(View view) {

        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        fr_title = (MaterialToolbar) view.findViewById(R.id.fr_title);
        tv_title_recycler = (TextView) view.findViewById(R.id.tv_title_recycler);
        tv_desc_recycler = (TextView) view.findViewById(R.id.tv_desc_recycler);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        ln_categories = (LinearLayout) view.findViewById(R.id.ln_categories);
        linear_global = (LinearLayout) view.findViewById(R.id.linear_global);
        scr_store = (NestedScrollView) view.findViewById(R.id.scr_store);


        // The title keeps its layout text when there is no category or name.
        if (businessCategory != null){
            if (businessCategory.getName() != null)
                tvTitle.setText(businessCategory.getName());
        }



        BusinessSubCategoryAdapter.RecyclerViewClickListener callBack = new BusinessSubCategoryAdapter.RecyclerViewClickListener() {
            @Override
            public void onItemClick(BusinessSubCategory businessSubCategory) {

                // A collection holding just the tapped subcategory's id.
                Collection<Integer> subCategory = new LinkedList<>();
                subCategory.add(businessSubCategory.getId());

                 NewSelectStoreGeoLocationDialog storeGeoLocationDialog = new NewSelectStoreGeoLocationDialog(businessCategory, subCategory, latLngPicker);
                 // Shown on the activity's fragment manager rather than this dialog's child
                 // manager.
                 storeGeoLocationDialog.show(activity.getSupportFragmentManager(), "select_store_dialog");
            }
        };
        BusinessSubCategoryAdapter adapter = new BusinessSubCategoryAdapter(activity, businessSubCategories, callBack);

        // Three columns by default. Fewer than three items get one column each, so 2 items give 2
        // columns. Exactly four give 2 columns, making a 2×2 grid. A null list keeps 3.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false);
        // Special case of grid manager
        if (businessSubCategories != null && businessSubCategories.size() < 3){
            layoutManager = new GridLayoutManager(activity, businessSubCategories.size(), RecyclerView.VERTICAL, false);
        }else if(businessSubCategories !=null && businessSubCategories.size()==4){

            layoutManager = new GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false);

        }

        // In the "2_column_grid" style, the column choice above is overridden with two columns.
        // The backgrounds change, the toolbar loses its shadow, descriptions show, padding is
        // removed and spacing is added between the cards.
        String typeView = MainActivity.valueBusiness;

        if (typeView.equals("2_column_grid")){
            scr_store.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.background));
            fr_title.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.background));
            fr_title.setElevation(0);
            tv_desc_recycler.setVisibility(View.VISIBLE);

            //RecyclerView
            paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            recyclerView.setLayoutParams(paramsTitle);

            //LinearLayout
            ln_categories.setLayoutParams(paramsTitle);
            ln_categories.setPadding((int) DensityUtils.dpToPx(0), (int) DensityUtils.dpToPx(0), (int) DensityUtils.dpToPx(0), (int) DensityUtils.dpToPx(0));

            // Space between cards
            recyclerView.addItemDecoration(new SpacesItemDecoration(40));

            layoutManager  = new GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false);
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells the RecyclerView that its own size does not change when the items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The chat button is hidden, but its listener is still set up.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagingActivity.builder().withEngines(ChatEngine.engine()).show(activity);
            }
        });


        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back image is the only view wired to this listener, and it closes the dialog.
        if (v == imgBack) {
            dismiss();
        }
    }
}
