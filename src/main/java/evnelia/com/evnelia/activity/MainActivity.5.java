package evnelia.com.evnelia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.BusinessSubCategory;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.api.v2.BusinessSubCategoryService;
import com.selnenix.core.service.api.v2.CustomerService;
import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.displayunits.DisplayUnitListener;
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.ordertiger.R;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import evnelia.com.evnelia.MainApplication;
import evnelia.com.evnelia.adapter.BusinessCategoryAdapter;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.BusinessSubCategoryDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreBusinessDialog;
import evnelia.com.evnelia.dialog.SpacesItemDecoration;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.listener.DeleteAccountListener;
import evnelia.com.evnelia.placepicker.SearchPlaceNoGeoBusinessActivity;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, CTInboxListener, DisplayUnitListener, CTPushNotificationListener {

    public RecyclerView rcvBusiness;
    private MenuItem itemBasket;
    public Company company;
    public ShoppingCart shoppingCart;
    private TextView tvAmountBasket;
    private TextView tvPriceBasket;
    public String languageCountry;
    public LatLng latLngPicker;
    private RelativeLayout lnTitle;
    private ImageView imgArrow;
    private PopupWindow popupWindow;
    private EditText edtPostCodeDelivery;
    public String addressSave;
    public String postCodeSave;
    public boolean isBusinessGeo;
    public String storeSearchMapService;
    public boolean storeSearchPinMyLocation;
    public String addAddressMapService;

    public static String valueBusiness = "";
    ProgressDialog mProgressBar;
    private boolean chekcFalse;

    public Customer customer;
    public Branch branchCustomer;

    public void openSearchPlaceOnMapBusiness() {
        boolean noMapStoreSearch = storeSearchMapService.equalsIgnoreCase("geo_no_map");
        String emptyCountry = "";
        if (!noMapStoreSearch && !addAddressMapService.equalsIgnoreCase("geo_no_map")) {
            Gson gson = new Gson();
            Intent intent = new Intent(this, SearchPlaceOnMapActivity.class);
            intent.putExtra("COUNTRY_CODE",
                    company != null && company.getCompanyLocale() != null
                    && company.getCompanyLocale().getCountry() != null
                    ? company.getCompanyLocale().getCountry() : emptyCountry);
            intent.putExtra("TYPE", "SELECT_ADDRESS_BUSINESS");
            intent.putExtra("COMPANY", gson.toJson(company));
            intent.putExtra("LATLNG", latLngPicker);
            intent.putExtra("PIN_MY_LOCATION", storeSearchPinMyLocation);
            startActivityForResult(intent, 7);
        } else {
            Gson gson = new Gson();
            Intent intent = new Intent(this, SearchPlaceNoGeoBusinessActivity.class);
            intent.putExtra("COUNTRY_CODE",
                    company != null && company.getCompanyLocale() != null
                    && company.getCompanyLocale().getCountry() != null
                    ? company.getCompanyLocale().getCountry() : emptyCountry);
            intent.putExtra("TYPE", "SELECT_ADDRESS_BUSINESS");
            intent.putExtra("COMPANY", gson.toJson(company));
            if (latLngPicker == null) {
                intent.putExtra("LATLNG", latLngPicker);
            } else {
                intent.putExtra("LATLNG", latLngPicker);
            }
            startActivityForResult(intent, 7);
        }
    }

    private void setBusinessCategories(Collection<BusinessCategory> businessCategories) {
        checkDeepLinkLinkData();
        BusinessCategoryAdapter.RecyclerViewClickListener listener = new BusinessCategoryAdapter.RecyclerViewClickListener() {
            @Override
            public void onItemClick(BusinessCategory businessCategory) {
                if (isBusinessGeo) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String latLong = sharedPreferences.getString("LAT_LONG", "");
                    postCodeSave = sharedPreferences.getString("POST_CODE", "");
                    addressSave = sharedPreferences.getString("ADDRESS_SAVE", "");
                    if (!latLong.equals("") && !addressSave.equals("")) {
                        findBusinessSubCategories(businessCategory);
                    } else {
                        openSearchPlaceOnMapBusiness();
                    }
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String latLong = sharedPreferences.getString("LAT_LONG", "");
                    postCodeSave = sharedPreferences.getString("POST_CODE", "");
                    addressSave = sharedPreferences.getString("ADDRESS_SAVE", "");
                    if (!latLong.equals("") && !postCodeSave.equals("")) {
                        findBusinessSubCategories(businessCategory);
                    } else {
                        // No saved location yet: ask for a post code first
                        popupWindow.showAsDropDown(lnTitle, 0, 0);
                        imgArrow.setImageResource(R.drawable.arrow_up);
                        Util.dimBehind(popupWindow);
                        edtPostCodeDelivery.requestFocus();
                    }
                }
            }
        };
        final BusinessCategoryAdapter adapter = new BusinessCategoryAdapter(this, businessCategories, listener);
        GridLayoutManager manager = new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false);
        if (businessCategories.size() < 3) {
            manager = new GridLayoutManager(this, Math.max(1, businessCategories.size()), RecyclerView.VERTICAL, false);
        } else if (businessCategories.size() == 4) {
            manager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        }
        if (valueBusiness.equals("2_column_grid")) {
            manager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
            if (chekcFalse) {
                rcvBusiness.addItemDecoration(new SpacesItemDecoration(40));
                chekcFalse = false;
            }
        }
        rcvBusiness.setLayoutManager(manager);
        rcvBusiness.setItemAnimator(new DefaultItemAnimator());
        rcvBusiness.setHasFixedSize(true);
        rcvBusiness.setAdapter(adapter);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 2000L);
    }

    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String value() {
        return valueBusiness;
    }

    private void findBusinessSubCategories(final BusinessCategory businessCategory) {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final MultiValueMap datas = new LinkedMultiValueMap<>();
        datas.add("companyID", company.getId().toString());
        if (latLngPicker != null) {
            datas.add("latitude", String.valueOf(latLngPicker.latitude));
            datas.add("longitude", String.valueOf(latLngPicker.longitude));
        }
        datas.add("businessCategoryID", businessCategory.getId().toString());
        datas.add("type", company.getDeliveryZoneType());
        final BusinessSubCategoryService businessSubCategoryService = new BusinessSubCategoryService();
        new AsyncTask<Void, Void, List<BusinessSubCategory>>() {
            @Override
            protected List<BusinessSubCategory> doInBackground(Void... params) {
                try {
                    return businessSubCategoryService.findBusinessSubCategories(datas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<BusinessSubCategory> businessSubCategories) {
                if (isFinishing()) {
                    return;
                }
                if (businessSubCategories != null) {
                    cancelProgressDialog();
                    if (businessSubCategories.size() > 0) {
                        if (businessSubCategories.size() == 1) {
                            BusinessSubCategory category = (BusinessSubCategory) businessSubCategories.toArray()[0];
                            Collection<Integer> subCategoryIds = new LinkedList<>();
                            subCategoryIds.add(category.getId());
                            new NewSelectStoreBusinessDialog(businessCategory, subCategoryIds, latLngPicker)
                                    .show(getSupportFragmentManager(), "select_store_dialog");
                        } else {
                            new BusinessSubCategoryDialog(businessCategory, businessSubCategories, latLngPicker)
                                    .show(getSupportFragmentManager(), "business_dialog");
                            BusinessSubCategory category = (BusinessSubCategory) businessSubCategories.toArray()[0];
                        }
                    } else {
                        new NewSelectStoreGeoLocationDialog(businessCategory.getId(), latLngPicker)
                                .show(getSupportFragmentManager(), "select_store_dialog");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    private void cancelProgressDialog() {
        try {
            if (mProgressBar != null && mProgressBar.isShowing()) {
                mProgressBar.cancel();
            }
        } catch (Exception e) {
        }
    }

    public void setBasket() {
        int itemCount = shoppingCart.getItemCount();
        int totalQuantity = 0;
        if (itemCount > 0) {
            itemBasket.setVisible(false);
        } else {
            itemBasket.setVisible(false);
        }
        for (OrderItem item : shoppingCart.getItems()) {
            totalQuantity += item.getQuantity();
        }
        tvAmountBasket.setText("" + totalQuantity);
        tvPriceBasket.setText(Util.convertStringCurrencyFomatter(this, company, shoppingCart.getValue()));
    }

    @Override
    public void onBackPressed() {
        DialogFragment viewOrder = (DialogFragment) getSupportFragmentManager().findFragmentByTag("order_summary");
        if(viewOrder != null)
            viewOrder.dismiss();

        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        itemBasket = menu.findItem(R.id.action_cart);


        View actionView = menu.findItem(R.id.action_cart).getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasketDialog basketDialog = new BasketDialog(shoppingCart);
                basketDialog.show(getSupportFragmentManager(), "");
            }
        });


        tvAmountBasket = (TextView) actionView.findViewById(R.id.tv_amount_basket);
        tvPriceBasket = (TextView) actionView.findViewById(R.id.tv_basket);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void deleteCustomer(final EditText editText) {

        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final CustomerService customerService = new CustomerService();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {

                try {
                    Integer statisCode = customerService.deleteCustomer(editText.getText().toString(), customer.getId());
                    return statisCode;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Integer statisCode) {
                if (statisCode != null) {
                    mProgressBar.cancel();
                    if (statisCode == 204) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.deleted_account), Toast.LENGTH_LONG).show();
                        DeleteAccountListener.getIntance().deleteAcount();
                        DialogFragment deleteAccount = (DialogFragment) getSupportFragmentManager().findFragmentByTag("delete_account");

                        if (deleteAccount != null)

                            deleteAccount.dismiss();
                    } else if (statisCode == 422) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_delete_account), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    }

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    public void updateLanguage(Context ctx, String lang){
        MainApplication.localeManager.setNewLocale(MainActivity.this, lang);
        Intent intent = getIntent();
        finish();
        startActivity(intent);
        saveLocale(lang);
    }

    public void saveLocale(String lang)
    {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Language", lang);
        editor.putString("languageCountry", languageCountry);
        editor.apply();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editorLanguage = sharedPreferences.edit();
        editorLanguage.putString("languageCountry", languageCountry);
        editorLanguage.apply();
    }

    private void resetSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editorLanguage = sharedPreferences.edit();
        Gson gson = new Gson();
        String customerGson = gson.toJson(customer);
        String branchCustomerGson = gson.toJson(branchCustomer);
        editorLanguage.putString("customer", customerGson);
        editorLanguage.putString("branchCustomer", branchCustomerGson);
        editorLanguage.putBoolean("isLogin", false);
        editorLanguage.apply();
    }

}
