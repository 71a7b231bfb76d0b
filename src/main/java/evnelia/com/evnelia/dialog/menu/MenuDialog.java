/*
 * Shows a store's menu as a dialog. The header holds the open status, address or cuisines, rating,
 * delivery fee and minimum order, the chosen order type with its preparation time and discount
 * text, and a tabbed product list. onCreateView binds the views, fills the store header and basket
 * badge, then after a short delay works out the available order types and loads the menus in
 * background tasks. When one menu is chosen, createGroupList flattens its categories into a
 * product list and a list of header positions (listHEADER); the tab strip and the recycler's
 * scroll listener share this list to keep the selected tab and the scroll position in step. A
 * search rebuilds the same structures from a filtered copy, and tapping a product fetches its full
 * record and opens an item dialog.
 */
package evnelia.com.evnelia.dialog.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.BusinessSubCategory;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.api.v2.DeliveryZoneService;
import com.selnenix.core.service.api.v2.MenuService;
import com.selnenix.core.service.api.v2.ProductService;
import com.selnenix.core.util.DateUtil;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.MenuAdapter;
import evnelia.com.evnelia.dialog.AddItemDialog;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.order_now.custom_tab.TypeDto;
import evnelia.com.evnelia.dialog.reviews.InfoDialog;
import evnelia.com.evnelia.object.ScrollableTabView;
import evnelia.com.evnelia.util.Util;

import ru.nikartm.support.ImageBadgeView;

/**
 * Acts as the click listener for the header controls wired in init and as an item-selected
 * listener for order-type labels. Most work runs on the main thread, except the service calls,
 * which run in AsyncTask background steps and hand their results back through onPostExecute.
 */
public class MenuDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private ImageView imgCard,ad_image_delivery;
    private TextView ad_item_tv_min,ad_item_tv_price;
    private MainActivity activity;
    private ImageBadgeView basketBadgeView;
    private LinearLayoutManager mLayoutManager;
    private LinearLayout lnRecyclerView;
    private LinearProgressIndicator mProgressBar;
    private ArrayList<Service> serviceCollection = new ArrayList<>();
    private ScrollableTabView mTabView;
    private RecyclerView recyclerView;
    private RelativeLayout lnBasket, lnReviews, lnMenus, lnMinOrder, lnOff, lnDeliveryFee,relative_around,rl_type;

    private TextView tvName, tvAddress, tvPostCode, tvDeliveryFee, tvMinOrder, tvIsOpen, tvBasket, tvCountReviews, tvMenu,ad_tv_delivery;
    private MaterialToolbar frTitle;
    private View vMenus, viewPaymentMethod;
    private RatingBar ratingBar;
    private ImageView imgDelivery, imgCollection, imgCash, imgLogo, imgBack, imgInfo;
    private NestedScrollView scrollView;
    private MenuAdapter adapter;
    private EditText edtSearch;
    /**
     * Adapter positions where each category's header row starts. Index j belongs to tab j, so the
     * tab listener scrolls to listHEADER.get(j) and the scroll listener maps a visible position
     * back to j. It is rebuilt by createGroupList and by the search action.
     */
    private List<Integer> listHEADER = new ArrayList<>();
    private Collection<Product> products = new LinkedList<>();
    private ArrayList<RecyclerView> recyclerViews = new ArrayList<>();
    private ArrayList<LinearLayout> lnCategories = new ArrayList<>();
    /**
     * scrollviewFlag is true while the recycler is in a scroll state change and false once it
     * reaches idle. tabviewFlag is true for 300 ms after a tab tap. Each flag stops the other path
     * from fighting over the selected tab.
     */
    private boolean scrollviewFlag = false;
    private boolean tabviewFlag = false;
    private Collection<Category> categories;
    private Branch branch;
    /**
     * Tab titles in display order, one per category that has products in the current list. It is
     * rebuilt from product order, so its size matches listHEADER when each category's products sit
     * together.
     */
    private List<String> groupList;
    private Menu menu;
    private boolean isOrderForLater;
    /**
     * Maps a category's display name to its products. The LinkedHashMap keeps insertion order, but
     * two categories with the same name share one key: the later one's products replace the
     * earlier one's.
     */
    private Map<String, Collection<Product>> productMap;
    private Collection<Menu> menus;
    /**
     * The flattened products of the loaded menu, in category order. The search action filters this
     * list. It is null until the first menu arrives, which is why search shows an error toast at
     * that point.
     */
    private Collection<Product> productsFull;
    /**
     * The lowercased, trimmed search text. Despite its name it is matched with contains, so
     * "chick" matches any product whose name contains it, not only names that start with it.
     */
    private String startsWith;
    private boolean isOrderCollection = false;
    private boolean isBusiness = false;
    /**
     * Page size and start offset passed to the product search in getProductStores. They are fixed
     * at 30 and 0 here.
     */
    private int LIMIT = 30;
    private int offset = 0;
    private PopupWindow popupWindow;
    /**
     * Set when a product tap starts a fetch, so further taps are ignored until getProductMenu
     * clears it: 700 ms after a success, or at once after a failure.
     */
    private boolean checkClick = false;
    /**
     * Raw order-type codes the branch accepts, added by findTypes in the fixed order DELIVERY,
     * COLLECTION, CURB-SIDE, CATERING. The first entry becomes the default selection in checkType.
     */
    ArrayList<String> orderTypes = new ArrayList<>();
    /**
     * Tab icons in a fixed order: index 0 delivery, 1 pickup, 2 catering, 3 curb-side. checkType
     * and showPopup pick icons by these indexes, so the order in onCreateView must not change.
     */
    private ArrayList<Drawable> images = new ArrayList<>();
    /**
     * strMenus holds the display names of the loaded menus, parallel to menus: strMenus[i] names
     * menus.toArray()[i].
     */
    private String[] strMenus,strType;
    /**
     * Registry of live dialogs, shared by all instances. It is filled in onCreate and emptied in
     * onDestroy and onDetach.
     */
    private static List<MenuDialog> instances = new ArrayList<>();
    /**
     * Picasso transformation for the store logo. It gives 10 dp rounded corners with no visible
     * border.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(10)
            .oval(false)
            .build();
    /**
     * Average rating and review count. They are shown only when both are non-null and non-zero,
     * otherwise the reviews row is hidden.
     */
    private Double numberStar;
    private Integer count;
    private String type;
    private TypeDto typeDto;
    private BusinessCategory businessCategory;
    private Spinner spinMenus,spin_type;
    private Boolean checkType=false;
    PopupMenu popurmenu;
    /**
     * Used by the framework when it re-creates the fragment. Fields set by the other constructors
     * are not restored then, so branch stays null and the null checks in findTypes and
     * checkBranchServiceAroundTime apply.
     */
    public MenuDialog() {
    }
    /**
     * Only the branch is set, so count and numberStar stay null, setStoreDetail hides the reviews
     * row, and isOrderCollection stays false.
     */
    public MenuDialog(Branch branch) {
        this.branch = branch;
    }
    /**
     * Without isOrderCollection the flag stays false, so findDeliveryZones fills the delivery fee
     * and minimum order line.
     */
    public MenuDialog(Branch branch, Integer count, Double numberStar,String type) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
        this.type = type;
    }
    /**
     * The full form. isOrderCollection true stops the delivery fee line from being filled, and
     * isBusiness with a businessCategory makes setStoreDetail show sub-category names instead of
     * the address.
     */
    public MenuDialog(Branch branch, Integer count, Double numberStar, boolean isOrderCollection, boolean isBusiness, BusinessCategory businessCategory,String type,TypeDto typeDto) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
        this.isOrderCollection = isOrderCollection;
        this.isBusiness = isBusiness;
        this.businessCategory = businessCategory;
        this.type=type;
        this.typeDto=typeDto;
    }

    /**
     * Like the full form but without rating data, so the reviews row is hidden.
     */
    public MenuDialog(Branch branch, boolean isOrderCollection, boolean isBusiness, BusinessCategory businessCategory,String type,TypeDto typeDto) {
        this.branch = branch;
        this.isOrderCollection = isOrderCollection;
        this.isBusiness = isBusiness;
        this.businessCategory = businessCategory;
        this.type=type;
        this.typeDto=typeDto;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built, or it has no effect.
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
        // Removal happens in both onDestroy and onDetach. List.remove of an absent element does
        // nothing, so the second removal is harmless.
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // The window animation is set on every start, because the dialog window only exists
            // once onStart runs.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity, or the cast throws ClassCastException. The dialog then
        // reads its company, shopping cart, language fields and post code throughout.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_menu, container, false);
        // init has to run first, because every later step writes into the views it binds.
        init(view);
        // The icons are added in the order that checkType and showPopup index into.
        images.add(ContextCompat.getDrawable(getContext(), R.drawable.ic_delivery_tab));
        images.add(ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_pickup));
        images.add(ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_catering));
        images.add(ContextCompat.getDrawable(getContext(), R.drawable.ic_tab_curbside));
        // Order matters here. setStoreDetail calls checkTypeMenu while orderTypes is still empty,
        // so only the time and discount refresh runs. The types are filled later by the timer.
        checkOrderDiscount();
        setStoreDetail();
        setBasket();
        // With a 1000 ms interval and only 300 ms to run, the timer works as a single delay of
        // about 300 ms. onTick does nothing, and onFinish loads the order types before the menus.
        new CountDownTimer(300, 1000) {
            @Override
            public void onFinish() {
                findTypes();
                findMenus();
            }
            @Override
            public void onTick(long l) { }
        }.start();

        // Only the IME search action is handled, but the listener returns true for every action,
        // so other editor actions are consumed too.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    // A non-empty query filters the loaded products. An empty query restores the
                    // first menu, or fetches the menu list again if none has loaded.
                    if (edtSearch.getText().toString().length() > 0) {
                        hideKeyboardFrom(requireContext(), edtSearch);
                        // The query and each product's getName1 are both lowercased, so matching
                        // ignores case.
                        startsWith = edtSearch.getText().toString().trim().toLowerCase();
                        Collection<Product> productCollection = new ArrayList<>();
                        Collection<Category> categoryCollection = new ArrayList<>();
                        groupList = new ArrayList<>();
                        // If no menu has loaded yet, there is nothing to filter. The query is
                        // cleared and an error toast is shown. The toast is wrapped in try because
                        // the context can be gone by then.
                        if (productsFull != null) {
                            for (Product item : productsFull) {
                                if (item.getName1().toLowerCase().contains(startsWith)) {
                                    productCollection.add(item);
                                }
                            }
                        } else {
                            edtSearch.getText().clear();
                            try {
                                Toast.makeText(getContext(), R.string.response_error, Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) { }
                        }
                        // Header positions are computed the same way as in createGroupList.
                        // Products with ids 5,5,7,9 give [0, 1+2, 2+3] = [0,3,5], because each
                        // category header adds one adapter row before its products. A category id
                        // of 0 cannot be told apart from the start value.
                        listHEADER.clear();
                        int currentCategoryId = 0;
                        for (int j = 0; j < productCollection.size(); j++) {
                            Product product = (Product) productCollection.toArray()[j];
                            // Each category is collected once, in the order its first product
                            // appears. Its getName1 becomes the tab title.
                            for (Category category : categories) {
                                if (product.getCategoryId().equals(category.getId()) && !categoryCollection.contains(category)) {
                                    categoryCollection.add(category);
                                    groupList.add(category.getName1());
                                }
                            }
                            if (currentCategoryId == 0) {
                                currentCategoryId = product.getCategoryId();
                                listHEADER.add(0);
                            }
                            if (currentCategoryId != product.getCategoryId()) {
                                listHEADER.add(listHEADER.size() + j);
                                currentCategoryId = product.getCategoryId();
                            }
                        }
                        // true is passed as the second argument here, while createGroupList passes
                        // the layout-direction flag.
                        mTabView.setTabTitles(groupList, true);
                        mTabView.setTabListener(mTabListener);
                        // setupRecyclerView builds a new adapter from the filtered categories and
                        // products, together with the listHEADER just filled.
                        setupRecyclerView(categoryCollection, productCollection);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (menus != null) {
                            // The first menu in the list is re-fetched, whatever menu the picker
                            // last showed.
                            findMenuByID((Menu) menus.toArray()[0]);
                        } else {
                            findMenus();
                        }
                    }
                }
                return true;
            }
        });
        return view;
    }

    /**
     * A tab tap scrolls the recycler so that tab's header row is at the top. tabviewFlag is held
     * for 300 ms so the scroll listener does not move the tab highlight while this scroll plays
     * out.
     */
    private ScrollableTabView.TabListener mTabListener = new ScrollableTabView.TabListener() {
        @Override
        public void onClick(int position) {
            tabviewFlag = true;
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabviewFlag = false;
                }
            }, 300);
            // If the user is already scrolling the list, the tap only changes the tab, not the
            // scroll position.
            if (!scrollviewFlag) {
                // position must be below listHEADER.size(). Tabs and headers come from the same
                // loop, so their counts match when each category's products are contiguous.
                int itemPosition = listHEADER.get(position);
                mLayoutManager.scrollToPositionWithOffset(itemPosition, 0);
            }
        }
    };

    /**
     * Hides the soft keyboard using the view's window token. Flags of 0 hide it whether it was
     * opened implicitly or explicitly.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fetches one page (offset, LIMIT) of products of the current branch and menu that match
     * startsWith. The page goes to setupRecyclerView with no categories. If menu is still null,
     * the NullPointerException is caught, null is returned and the error toast appears.
     */
    private void getProductStores() {
        mProgressBar.show();
        ProductService productService = new ProductService();
        new AsyncTask<Void, Void, Collection<Product>>() {
            @Override
            protected Collection<Product> doInBackground(Void... voids) {
                try {
                    return productService.findProductsSearch(offset, LIMIT, branch.getId(), menu.getId(), 1, startsWith);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Product> products) {
                if (products != null) {
                    setupRecyclerView(null, products);
                } else {
                    mProgressBar.hide();
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
                // The bar is set to GONE after either outcome, on top of show or hide.
                mProgressBar.setVisibility(View.GONE);
            }
        }.execute();
    }
    /**
     * Runs once, from the startup timer. A null branch or a branch that is inactive, offline or
     * archived leaves orderTypes empty, and checkType is not called.
     */
    private void findTypes() {
        if (branch == null) {
            return;
        }
        if (branch.isActive() && !branch.isOffline() && !branch.isArchive()) {
            // Each type is checked for availability on its own. The order of the adds below
            // decides which type becomes the default.
            boolean canDeliver = Util.canOrderWithOrderType(this.branch, "DELIVERY", "AVAILABLE");
            boolean canCollect = Util.canOrderWithOrderType(this.branch, "COLLECTION", "AVAILABLE");
            boolean canCurbSide = Util.canOrderWithOrderType(this.branch, "CURB-SIDE", "AVAILABLE");
            boolean canCater = Util.canOrderWithOrderType(this.branch, "CATERING", "AVAILABLE");
            if (canDeliver) {
                orderTypes.add("DELIVERY");
            }
            if (canCollect) {
                orderTypes.add("COLLECTION");
            }
            if (canCurbSide) {
                orderTypes.add("CURB-SIDE");
            }
            if (canCater){
                orderTypes.add("CATERING");
            }
            checkType(orderTypes);
        }
    }
    /**
     * Stores the list, hides the preparation-time row when the branch is pre-ordering, and hides
     * the type selector when no type is available.
     */
    private void checkType(ArrayList<String> orderTypes) {
        this.orderTypes=orderTypes;
        isOrderForLater = Util.checkBranchStatus(branch, "PREORDER");
        if (isOrderForLater) {
            relative_around.setVisibility(View.GONE);
        }
        if (orderTypes.size()==0){
            rl_type.setVisibility(View.GONE);
        }
        // Each pass tints icon i but sets the label, icon and status from orderTypes.get(0), so
        // the first available type becomes the selection. With three types, the same selection is
        // applied three times.
        for (int i = 0; i < orderTypes.size(); i++) {
            String orderType = (String) orderTypes.toArray()[i];
            try {
                // Any exception, for example from a null context after the dialog detaches, is
                // swallowed, and the loop moves on.
                images.get(i).setTint(ContextCompat.getColor(getContext(),com.fenretia.R.color.colorPrimary));
                if (orderTypes.get(0).equals("COLLECTION")) {
                    ad_tv_delivery.setText(getContext().getResources().getString(R.string.storeinfo_collection).toUpperCase());
                    ad_image_delivery.setImageDrawable(images.get(1));
                    setOrderTimesStatuses("COLLECTION");
                    checkTypeMenu();
                } else if (orderTypes.get(0).equals("DELIVERY")) {
                    ad_tv_delivery.setText(getContext().getResources().getString(R.string.storeinfo_delivery).toUpperCase());
                    ad_image_delivery.setImageDrawable(images.get(0));
                    setOrderTimesStatuses("DELIVERY");
                    checkTypeMenu();
                } else if (orderTypes.get(0).equals("CATERING")) {
                    ad_tv_delivery.setText(getContext().getResources().getString(R.string.storeinfo_catering).toUpperCase());
                    ad_image_delivery.setImageDrawable(images.get(2));
                    setOrderTimesStatuses("CATERING");
                    checkTypeMenu();
                } else if (orderTypes.get(0).equals("CURB-SIDE")) {
                    ad_tv_delivery.setText(getContext().getResources().getString(R.string.storeinfo_curb_side).toUpperCase());
                    ad_image_delivery.setImageDrawable(images.get(3));
                    setOrderTimesStatuses("CURB-SIDE");
                    checkTypeMenu();
                }
            }catch (Exception e){

            }
        }
        // The preparation time and discount label are refreshed for the type just selected.
        checkBranchServiceAroundTime();
        checkBranchServiceDiscount();
    }

    /**
     * Lists the branch's discount offers for the selected type in a popup anchored to the discount
     * label. The type comes from comparing ad_tv_delivery with the uppercased localized labels, so
     * that text is the shared key for the current type across these methods.
     */
    private void showDiscount() {
        popurmenu = new PopupMenu(getContext(), ad_item_tv_price);
        if (branch.getOrderDiscountRules()!=null){
            // Keeps the texts already added, so the delivery and collection branches do not list
            // the same offer twice. The curb-side and catering branches add without this check.
            ArrayList<String> listDiscount=new ArrayList<>();
            for (int i = 0; i < branch.getOrderDiscountRules().size(); i++) {
                OrderDiscountRule orderDiscountRule= (OrderDiscountRule) branch.getOrderDiscountRules().toArray()[i];
                if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_delivery).toUpperCase())) {
                    if (orderDiscountRule.getOrderType().equals("DELIVERY")){
                        // A percentage is the fraction times 100 passed through numberToString.
                        // For example, 0.15f times 100 gives about 15.000001, which "#.#" prints
                        // as "15".
                        String strDiscount = Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100));
                        String strSubTotal = Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()));
                        String discountText = Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getDiscount()));
                        // Charge mode 1 shows a currency amount. Any other mode shows a
                        // percentage.
                        if (orderDiscountRule.getChargeMode() == 1) {
                            if (orderDiscountRule.getSubTotal().signum() != 0) {
                                // A non-zero subtotal still drops the "spend" part when its
                                // formatted text contains "£0.00", since that text means there is
                                // no real threshold.
                                if (!Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()).contains("£0.00")){
                                    String s=getContext().getResources().getString(R.string.spend)+strSubTotal+", "+getContext().getResources().getString(R.string.user_info_save) + " " + discountText;
                                    if (!listDiscount.contains(s)){
                                        popurmenu.getMenu().add(s);
                                        listDiscount.add(s);
                                    }
                                }else {
                                    String s=getContext().getResources().getString(R.string.user_info_save) + " " + discountText;
                                    if (!listDiscount.contains(s)){
                                        popurmenu.getMenu().add(s);
                                        listDiscount.add(s);
                                    }
                                }
                            } else {
                                String s=getContext().getResources().getString(R.string.user_info_save) + " " + discountText;
                                if (!listDiscount.contains(s)){
                                    popurmenu.getMenu().add(s);
                                    listDiscount.add(s);
                                }
                            }
                        } else {
                            if (!Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()).contains("£0.00")){
                                String s=getContext().getResources().getString(R.string.spend) + strSubTotal + ", " + getContext().getResources().getString(R.string.user_info_save) + " " + strDiscount + "%";
                                if (!listDiscount.contains(s)){
                                    popurmenu.getMenu().add(s);
                                    listDiscount.add(s);
                                }
                            }else {
                                String s=getContext().getResources().getString(R.string.user_info_save)+" "+strDiscount+"%";
                                if (!listDiscount.contains(s)){
                                    popurmenu.getMenu().add(s);
                                    listDiscount.add(s);
                                }
                            }
                        }
                    }
                }else if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
                    if (orderDiscountRule.getOrderType().equals("COLLECTION")){
                        // For collection the current label text is reused instead of being rebuilt
                        // from the rule, and the charge mode does not change what is added.
                        String discountText = (String) ad_item_tv_price.getText();
                        if (!listDiscount.contains(discountText)){
                            if (orderDiscountRule.getChargeMode()==1){
                                popurmenu.getMenu().add(discountText);
                            }
                            else {
                                popurmenu.getMenu().add(discountText);
                            }
                            listDiscount.add(discountText);
                        }
                    }
                }else if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                    if (orderDiscountRule.getOrderType().equals("CURB-SIDE")){
                        if (orderDiscountRule.getChargeMode()==1){
                            // The curb-side and catering branches include the "spend" part for
                            // every rule, even one with a zero subtotal.
                            popurmenu.getMenu().add(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getDiscount())));
                        }
                        else {
                            popurmenu.getMenu().add(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+numberToString(orderDiscountRule.getDiscount().floatValue() * 100)+"%");
                        }
                    }
                }else if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
                    if (orderDiscountRule.getOrderType().equals("CATERING")){
                        if (orderDiscountRule.getChargeMode()==1){
                            popurmenu.getMenu().add(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getDiscount())));
                        }
                        else {
                            popurmenu.getMenu().add(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100)+"%"));
                        }
                    }
                }
            }
        }
        // Choosing an offer copies its text into the discount label.
        popurmenu.setOnMenuItemClickListener(item -> {
            ad_item_tv_price.setText(item.getTitle());
            return true;
        });
        popurmenu.show();
    }

    /**
     * Lists the available order types in orderTypes order, as uppercased localized labels, in a
     * popup anchored to the type spinner.
     */
    private void showPopup(){
        final PopupMenu popupMenu = new PopupMenu(getContext(), spin_type);

        for (int i = 0; i < orderTypes.size(); i++) {
            String orderType = (String) orderTypes.toArray()[i];
            if (orderType.equals("COLLECTION")) {
                popupMenu.getMenu().add(getContext().getResources().getString(R.string.storeinfo_collection).toUpperCase());
            } else if (orderType.equals("DELIVERY")) {
                popupMenu.getMenu().add(getContext().getResources().getString(R.string.storeinfo_delivery).toUpperCase());
            }else if (orderType.equals("CATERING")) {
                popupMenu.getMenu().add(getContext().getResources().getString(R.string.storeinfo_catering).toUpperCase());
            } else if (orderType.equals("CURB-SIDE")) {
                popupMenu.getMenu().add(getContext().getResources().getString(R.string.storeinfo_curb_side).toUpperCase());
            }
        }

        // The chosen label is mapped back to its type code. The listener sets the label, status
        // and icon, shows the minimum-order line for delivery and catering and hides it for
        // collection and curb-side, then checkTypeMenu refreshes the time and discount.
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getTitle().equals(getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
                ad_tv_delivery.setText(item.getTitle());
                setOrderTimesStatuses("COLLECTION");
                ad_image_delivery.setImageDrawable(images.get(1));
                tvMinOrder.setVisibility(View.GONE);
                checkTypeMenu();
            } else if (item.getTitle().equals(getResources().getString(R.string.storeinfo_delivery).toUpperCase())) {
                ad_tv_delivery.setText(item.getTitle());
                setOrderTimesStatuses("DELIVERY");
                ad_image_delivery.setImageDrawable(images.get(0));
                tvMinOrder.setVisibility(View.VISIBLE);
                checkTypeMenu();
            }else if (item.getTitle().equals(getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
                ad_tv_delivery.setText(item.getTitle());
                setOrderTimesStatuses("CATERING");
                ad_image_delivery.setImageDrawable(images.get(2));
                tvMinOrder.setVisibility(View.VISIBLE);
                checkTypeMenu();
            } else if (item.getTitle().equals(getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                ad_tv_delivery.setText(item.getTitle());
                setOrderTimesStatuses("CURB-SIDE");
                ad_image_delivery.setImageDrawable(images.get(3));
                tvMinOrder.setVisibility(View.GONE);
                checkTypeMenu();
            }
            return true;
        });

        popupMenu.show();
    }

    /**
     * Called only when more than one menu is returned, so menus.toArray()[0] exists. The display
     * names are kept parallel to menus, and the first menu is loaded straight away.
     */
    private void createGroupListMoreMenu(Collection<Menu> menus) {
        this.menus = menus;
        strMenus = new String[menus.size()];
        for (int i = 0; i < menus.size(); i++) {
            Menu menu = (Menu) menus.toArray()[i];
            // activity.intLanguage is set by createGroupList from the last loaded menu. Language 2
            // falls back to the default name when the second name is empty. Language 3 uses the
            // third name with no fallback, so that entry may be null.
            if (activity.intLanguage == 2) {
                if (menu.getName2() != null && !menu.getName2().equals("")) {
                    strMenus[i] = menu.getName2();
                } else {
                    strMenus[i] = menu.getName();
                }
            } else if (activity.intLanguage == 3) {
                strMenus[i] = menu.getName3();
            } else {
                strMenus[i] = menu.getName();
            }
        }
        // The label is set only when the first name is non-null. findMenuByID runs either way.
        if (strMenus[0] != null) {
            tvMenu.setText(strMenus[0]);
        }
        findMenuByID((Menu) menus.toArray()[0]);
    }

    /**
     * Shows the menu names in a popup anchored to the menu row. strMenus must already be filled;
     * if it is null, the exception goes up to onClick, which catches and prints it.
     */
    private void setSpinMenu() throws Exception {
        PopupMenu popupMenu = new PopupMenu(getContext(), lnMenus);

        for (int i = 0; i < strMenus.length; i++) {
            popupMenu.getMenu().add(strMenus[i]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                for (int i = 0; i < menus.size(); i++) {
                    Menu menu = (Menu) menus.toArray()[i];
                    // Titles are compared by reference with ==, not with equals. A menu is loaded
                    // only when the item returns the same String object stored in strMenus[i].
                    if (item.getTitle()==strMenus[i]){
                       tvMenu.setText(item.getTitle());
                       findMenuByID(menu);
                       return true;
                   }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Asks for up to 20 menus (offset 0, limit 20) of the branch. More than one shows the menu row
     * and picker; exactly one hides the row and loads it directly; none leaves the product list as
     * it was.
     */
    private void findMenus() {
        mProgressBar.show();
        MenuService menuService = new MenuService();
        new AsyncTask<Void, Void, Collection<Menu>>() {
            @Override
            protected Collection<Menu> doInBackground(Void... voids) {
                try {
                    return menuService.findMenus(0, 20, null, branch.getId(), "all", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Menu> menus) {
                if (menus != null) {
                    if (menus.size() > 0) {
                        mProgressBar.hide();
                        if (menus.size() > 1) {
                            lnMenus.setVisibility(View.VISIBLE);
                            createGroupListMoreMenu(menus);
                        } else {
                            lnMenus.setVisibility(View.GONE);
                            findMenuByID((Menu) menus.toArray()[0]);
                        }
                    } else {
                        mProgressBar.hide();
                    }
                } else {
                    mProgressBar.hide();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
    /**
     * Copies the type label at the selected position, but only when strType is set and has an
     * entry there.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (strType != null && strType[i] != null) {
            ad_tv_delivery.setText(strType[i]);
        }
    }
    /**
     * Spinner variant of the menu picker. It clears the label, then loads menus.toArray()[i],
     * relying on strMenus and menus being parallel.
     */
    public class eventSpinMenu implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
            tvMenu.setText("");
            if (strMenus != null && strMenus[i] != null) {
                tvMenu.setText(strMenus[i]);
                findMenuByID((Menu) menus.toArray()[i]);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Fetches the full menu with its option groups, allergies, day times, tags, ingredients and
     * nutritions, and builds the product list from it. When fetches overlap, whichever finishes
     * last sets the list.
     */
    private void findMenuByID(final Menu menu) {
        mProgressBar.show();
        MenuService menuService = new MenuService();
        new AsyncTask<Void, Void, Menu>() {
            @Override
            protected Menu doInBackground(Void... voids) {
                try {
                    return menuService.findMenuByID(menu.getId(),
                            "optiongroups,optionoptiongroups,productoptiongroups,allergies,productdaytimes"
                                    + ",producttags"
                                    + ",ingredients"
                                    + ",nutritions", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Menu menu) {
                if (menu != null) {
                    mProgressBar.hide();
                    // onPostExecute already runs on the main thread, so runOnUiThread runs the
                    // Runnable straight away.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createGroupList(menu);
                        }
                    });
                } else {
                    mProgressBar.hide();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Sets this.menu, which the adapter, product search and item dialog all read, then rebuilds
     * the tab titles, flattened products and header positions for this menu.
     */
    private void createGroupList(Menu menu) {
        this.menu = menu;
        groupList = new ArrayList<>();
        listHEADER = new ArrayList<>();
        Collection<Category> categoryCollection = menu.getCategories();
        groupList = new ArrayList<>();
        productMap = new LinkedHashMap<>();

        for (Category category : categoryCollection) {
            // A category is skipped only if it is both inactive and not archived. Active
            // categories and inactive archived ones are kept.
            if (!category.isActive()) {
                if (!category.isArchive()) {
                    continue;
                }
            }
            // The menu's second or third language is chosen when it equals the activity's
            // language, and activity.intLanguage is set to match. createGroupListMoreMenu reads
            // that value the next time it names menus.
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                groupList.add(category.getName2());
                productMap.put(category.getName2(), category.getProducts());
                activity.intLanguage = 2;
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                groupList.add(category.getName3());
                productMap.put(category.getName3(), category.getProducts());
                activity.intLanguage = 3;
            } else {
                groupList.add(category.getName());
                productMap.put(category.getName(), category.getProducts());
                activity.intLanguage = 1;
            }
        }
        // Layout direction 1 is right-to-left. The flag is passed to the tab strip.
        boolean isRtl = activity.getResources().getConfiguration().getLayoutDirection() == 1;
        productsFull = new LinkedList<>();
        // Products are flattened in tab order. A name shared by two categories appears twice in
        // groupList, so the surviving map entry's products are added twice.
        for (String group : groupList) {
            productsFull.addAll(productMap.get(group));
        }
        this.categories = categoryCollection;
        Collection<Product> productCollection = new ArrayList<>();
        Collection<Category> categories = new ArrayList<>();
        // The titles are rebuilt below from product order using getName1, which replaces the
        // localized names used as map keys.
        groupList = new ArrayList<>();
        if (productsFull != null) {
            productCollection.addAll(productsFull);
        } else {
            try {
                Toast.makeText(getContext(), R.string.response_error, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) { }
        }
        listHEADER.clear();
        // i holds the current category id. listHEADER gets 0 for the first product, then
        // listHEADER.size() + j at each category change, because each earlier header shifts later
        // rows down by one.
        int i = 0;
        for (int j = 0; j < productCollection.size(); j++) {
            Product product = (Product) productCollection.toArray()[j];
            for (Category category : categoryCollection) {
                if (product.getCategoryId().equals(category.getId()) && !categories.contains(category)) {
                    categories.add(category);
                    groupList.add(category.getName1());
                }
            }
            if (i == 0) {
                i = product.getCategoryId();
                listHEADER.add(0);
            }
            if (i != product.getCategoryId()) {
                listHEADER.add(listHEADER.size() + j);
                i = product.getCategoryId();
            }
        }

        mTabView.setTabTitles(groupList, isRtl);
        mTabView.setTabListener(mTabListener);
        setupRecyclerView(categories, productCollection);
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates a new adapter and layout manager for the given products and attaches a scroll
     * listener that keeps the selected tab in line with the first visible row.
     */
    private void setupRecyclerView(Collection<Category> categories, Collection<Product> productCollection) {
        MenuAdapter.RecyclerViewClickListener listener = new MenuAdapter.RecyclerViewClickListener() {
            @Override
            public void onProductClick(Product product) {
                // Only the first tap starts a fetch. checkClick stays set until getProductMenu
                // clears it, and the categories are passed along so the product's category can be
                // found.
                if (!checkClick) {
                    checkClick = true;
                    getProductMenu(product.getId(), categories);
                }
            }
        };

        // A null product collection falls back to the full menu's products.
        if (productCollection != null) {
            adapter = new MenuAdapter(activity, categories, productCollection, listHEADER, activity.company, menu, activity, listener);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new MenuAdapter(activity, categories, productsFull, listHEADER, activity.company, menu, activity, listener);
            adapter.notifyDataSetChanged();
        }
        // The field is replaced, so the tab listener scrolls through the layout manager of the
        // newest adapter.
        mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollviewFlag = true;
                if (!tabviewFlag) {
                    // The first visible row is matched to the header range that holds it. With
                    // listHEADER [0,3,5], row 4 lies in [3,5) and selects tab 1, and row 6 is at
                    // or past 5 and selects tab 2.
                    final int i = mLayoutManager.findFirstVisibleItemPosition();
                    if (listHEADER.size() > 1) {
                        for (int j = 0; j < listHEADER.size(); j++) {
                            if (j != listHEADER.size() - 1) {
                                if (listHEADER.get(j) <= i && i < listHEADER.get(j + 1)) {
                                    mTabView.setSelectedIndex(j, false);
                                    break;
                                }
                            } else {
                                if (i >= listHEADER.get(j)) {
                                    mTabView.setSelectedIndex(j, false);
                                    break;
                                }
                            }
                        }
                    }
                }
                // State 0 is idle, so scrollviewFlag stays true only while the list is dragging or
                // settling.
                if (newState == 0) {
                    scrollviewFlag = false;
                }
            }
        });
    }

    /**
     * Turns the branch's discount rules into offer texts. The code from mergeOrderDiscountRules
     * decides whether rules that repeat across order or payment types collapse into one shorter
     * line.
     */
    private void checkOrderDiscount() {
        if (branch != null && branch.getOrderDiscountRules() != null && branch.getOrderDiscountRules().size() > 0) {
            int result = mergeOrderDiscountRules(branch.getOrderDiscountRules());
            Collection<String> values = new LinkedList<>();
            int checkDeliveryOnce = 0;
            int checkCollectionOnce = 0;
            int checkCashOnce = 0;
            int checkCardOnce = 0;
            for (OrderDiscountRule orderDiscountRule : branch.getOrderDiscountRules()) {
                int intChargeMode = orderDiscountRule.getChargeMode();
                String paymentType;
                // Any payment type other than CASH is labelled as card, and any order type other
                // than DELIVERY as collection.
                if (orderDiscountRule.getPaymentType().equals("CASH")) {
                    paymentType = activity.getResources().getString(R.string.cash);
                } else {
                    paymentType = activity.getResources().getString(R.string.card);
                }
                String orderType;
                if (orderDiscountRule.getOrderType().equals("DELIVERY")) {
                    orderType = activity.getResources().getString(R.string.storeinfo_delivery);
                } else {
                    orderType = activity.getResources().getString(R.string.storeinfo_collection);
                }
                String discount = "";
                // discount stays empty for rules a case skips. The once-flags make a merged pair
                // produce a single line: the first rule of the pair writes it, the second finds
                // the flag set.
                switch (result) {
                    case 0:
                        if (intChargeMode == 1) {
                            String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                            discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                        } else if (intChargeMode == 2) {
                            // Percent rules round the fraction times 100. For example, 0.125 gives
                            // 12.5, and Math.round makes it 13.
                            int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                            discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                        }
                        break;
                    case 1:
                        if (!orderDiscountRule.getOrderType().equals("DELIVERY")) {
                            if (intChargeMode == 1) {
                                String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                            } else if (intChargeMode == 2) {
                                int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                            }
                        } else {
                            if (checkDeliveryOnce == 0) {
                                if (intChargeMode == 1) {
                                    String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                    discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                                } else if (intChargeMode == 2) {
                                    int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                    discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                                }
                                checkDeliveryOnce = 1;
                            }
                        }
                        break;
                    case 2:
                        if (!orderDiscountRule.getOrderType().equals("COLLECTION")) {
                            if (intChargeMode == 1) {
                                String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                            } else if (intChargeMode == 2) {
                                int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                            }
                        } else {
                            if (checkCollectionOnce == 0) {
                                if (intChargeMode == 1) {
                                    String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                    discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                                } else if (intChargeMode == 2) {
                                    int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                    discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                                }
                                checkCollectionOnce = 1;
                            }
                        }
                        break;
                    // Case 3 writes text only for DELIVERY and COLLECTION rules, so rules of any
                    // other order type are left out.
                    case 3:
                        if (orderDiscountRule.getOrderType().equals("DELIVERY")) {
                            if (checkDeliveryOnce == 0) {
                                if (intChargeMode == 1) {
                                    String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                    discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                                } else if (intChargeMode == 2) {
                                    int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                    discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                                }
                                checkDeliveryOnce = 1;
                            }
                        }
                        if (orderDiscountRule.getOrderType().equals("COLLECTION")) {
                            if (checkCollectionOnce == 0) {
                                if (intChargeMode == 1) {
                                    String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                    discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                                } else if (intChargeMode == 2) {
                                    int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                    discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                                }
                                checkCollectionOnce = 1;
                            }
                        }
                        break;
                    // Case 4 means both pairs match each other as well. The first rule writes one
                    // line without order or payment type, and every later rule is skipped.
                    case 4:
                        if (checkDeliveryOnce == 0 && checkCollectionOnce == 0) {
                            if (intChargeMode == 1) {
                                String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                            } else if (intChargeMode == 2) {
                                int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                            }
                            checkCollectionOnce = 1;
                            checkDeliveryOnce = checkCollectionOnce;
                        }
                        break;
                    case 5:
                        if (intChargeMode == 1) {
                            String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                            discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                        } else if (intChargeMode == 2) {
                            int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                            discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                        }
                        break;
                    // Case 6 merges the cash pair into one line without order type. Non-cash rules
                    // keep their full description.
                    case 6:
                        if (orderDiscountRule.getPaymentType().equals("CASH")) {
                            if (checkCashOnce == 0) {
                                if (intChargeMode == 1) {
                                    String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                    discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                                } else if (intChargeMode == 2) {
                                    int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                    discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                                }
                                checkCashOnce = 1;
                            }
                        } else {
                            if (intChargeMode == 1) {
                                String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                            } else if (intChargeMode == 2) {
                                int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                            }
                        }
                        break;
                    case 7:
                        if (!orderDiscountRule.getPaymentType().equals("CARD")) {
                            if (intChargeMode == 1) {
                                String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                            } else if (intChargeMode == 2) {
                                int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + activity.getResources().getString(R.string.and) + " " + paymentType;
                            }
                        } else {
                            if (checkCardOnce == 0) {
                                if (intChargeMode == 1) {
                                    String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                    discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                                } else if (intChargeMode == 2) {
                                    int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                    discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                                }
                                checkCardOnce = 1;
                            }
                        }
                        break;
                    case 8:
                        if (orderDiscountRule.getPaymentType().equals("CASH")) {
                            if (checkCashOnce == 0) {
                                if (intChargeMode == 1) {
                                    String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                    discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                                } else if (intChargeMode == 2) {
                                    int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                    discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                                }
                                checkCashOnce = 1;
                            }
                        }
                        if (orderDiscountRule.getPaymentType().equals("CARD")) {
                            if (checkCardOnce == 0) {
                                if (intChargeMode == 1) {
                                    String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                    discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                                } else if (intChargeMode == 2) {
                                    int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                    discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                                }
                                checkCardOnce = 1;
                            }
                        }
                        break;
                    case 9:
                        // Case 9 is the payment-type counterpart of case 4: a single line for all
                        // four rules.
                        if (checkCashOnce == 0 && checkCardOnce == 0) {
                            if (intChargeMode == 1) {
                                String amount = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount());
                                discount = amount + " " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                            } else if (intChargeMode == 2) {
                                int value = Math.round((orderDiscountRule.getDiscount().floatValue() * 100));
                                discount = value + "% " + activity.getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                            }
                            checkCashOnce = 1;
                            checkCardOnce = checkCashOnce;
                        }
                        break;
                }
                // Only active, non-archived rules with text are listed. A missing expiry date is
                // replaced by today's date in the branch's time zone, so such a rule passes the
                // date test.
                if (discount.length() > 0 && orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateExpiry = new Date();
                    Date dateTimeZone = new Date();
                    try {
                        // Both dates are parsed to midnight with "yyyy-MM-dd", so a rule expiring
                        // today still passes the >= test.
                        dateExpiry = sdf.parse(orderDiscountRule.getExpiryDate() != null ? orderDiscountRule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone()));
                        dateTimeZone = sdf.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (dateExpiry.compareTo(dateTimeZone) >= 0) {
                        if (!orderDiscountRule.isUseOnceOnly()) {
                            values.add(discount);
                        } else {
                            // Rules usable once only get the first-time label appended.
                            values.add(discount + " " + activity.getResources().getString(R.string.first_time));
                        }
                    }
                }
            }
            // Each text gets a centred 14 sp white TextView. A value equal to the one just before
            // it is skipped, so only adjacent duplicates drop out.
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    if (!values.toArray()[i].equals(values.toArray()[i - 1])) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        TextView textView = new TextView(activity);
                        textView.setLayoutParams(params);
                        textView.setTextSize(14);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(activity.getResources().getColor(R.color.white));
                        textView.setText(values.toArray()[i].toString());
                    }
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(params);
                    textView.setTextSize(14);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(activity.getResources().getColor(R.color.white));
                    textView.setText(values.toArray()[i].toString());
                }
            }
        }
    }

    // 1-4: rules merged by order type, 5-9: rules merged by payment type
    private int mergeOrderDiscountRules(Collection<OrderDiscountRule> orderDiscountRuleCollection) {
        // Splits the rules by order type, then tries payment type if nothing merged. The
        // order-type results are: 1 when there are exactly two delivery rules with equal discount
        // and subtotal, 2 when only the collection pair matches, 3 when both pairs match but
        // differ from each other, and 4 when all four match.
        Collection<OrderDiscountRule> orderDiscountRuleDelivery = new LinkedList<>();
        Collection<OrderDiscountRule> orderDiscountRuleCollecttion = new LinkedList<>();
        for (OrderDiscountRule orderDiscountRule : orderDiscountRuleCollection) {
            if (orderDiscountRule.getOrderType().equals("DELIVERY")) {
                orderDiscountRuleDelivery.add(orderDiscountRule);
            }
            if (orderDiscountRule.getOrderType().equals("COLLECTION")) {
                orderDiscountRuleCollecttion.add(orderDiscountRule);
            }
        }
        int result = 0;
        boolean isCheckDiscount1 = false;
        // Exactly two rules are needed. Three delivery rules never count as a matching pair, even
        // if all are equal.
        if (orderDiscountRuleDelivery.size() == 2) {
            OrderDiscountRule orderDiscountRule1 = (OrderDiscountRule) orderDiscountRuleDelivery.toArray()[0];
            OrderDiscountRule orderDiscountRule2 = (OrderDiscountRule) orderDiscountRuleDelivery.toArray()[1];
            // Values are compared with doubleValue, so BigDecimal scale does not matter: 2.0 and
            // 2.00 count as equal, which equals would reject.
            if (orderDiscountRule1.getDiscount().doubleValue() == orderDiscountRule2.getDiscount().doubleValue() && orderDiscountRule1.getSubTotal().doubleValue() == orderDiscountRule2.getSubTotal().doubleValue()) {
                isCheckDiscount1 = true;
                result = 1;
            }
        }
        if (orderDiscountRuleCollecttion.size() == 2) {
            OrderDiscountRule orderDiscountRule1 = (OrderDiscountRule) orderDiscountRuleCollecttion.toArray()[0];
            OrderDiscountRule orderDiscountRule2 = (OrderDiscountRule) orderDiscountRuleCollecttion.toArray()[1];
            if (orderDiscountRule1.getDiscount().doubleValue() == orderDiscountRule2.getDiscount().doubleValue() && orderDiscountRule1.getSubTotal().doubleValue() == orderDiscountRule2.getSubTotal().doubleValue()) {
                if (!isCheckDiscount1) {
                    result = 2;
                } else {
                    if (orderDiscountRuleDelivery.size() == 2) {
                        OrderDiscountRule delivery1 = (OrderDiscountRule) orderDiscountRuleDelivery.toArray()[0];
                        OrderDiscountRule collection1 = (OrderDiscountRule) orderDiscountRuleCollecttion.toArray()[0];
                        if (delivery1.getDiscount().doubleValue() == collection1.getDiscount().doubleValue() && delivery1.getSubTotal().doubleValue() == collection1.getSubTotal().doubleValue()) {
                            result = 4;
                        } else {
                            result = 3;
                        }
                    } else {
                        result = 3;
                    }
                }
            }
        }
        // Payment-type codes are tried only when no order-type pair matched. The result is 5 with
        // no match, 6 when only the cash pair matches, 7 when only the card pair matches, 8 when
        // both match but differ, and 9 when all four match.
        if (result == 0) {
            Collection<OrderDiscountRule> orderDiscountRuleCash = new LinkedList<>();
            Collection<OrderDiscountRule> orderDiscountRuleCard = new LinkedList<>();
            for (OrderDiscountRule orderDiscountRule : orderDiscountRuleCollection) {
                if (orderDiscountRule.getPaymentType().equals("CASH")) {
                    orderDiscountRuleCash.add(orderDiscountRule);
                }
                if (orderDiscountRule.getPaymentType().equals("CARD")) {
                    orderDiscountRuleCard.add(orderDiscountRule);
                }
            }
            int result1 = 0;
            if (orderDiscountRuleCash.size() == 2) {
                OrderDiscountRule orderDiscountRule1 = (OrderDiscountRule) orderDiscountRuleCash.toArray()[0];
                OrderDiscountRule orderDiscountRule2 = (OrderDiscountRule) orderDiscountRuleCash.toArray()[1];
                if (orderDiscountRule1.getDiscount().doubleValue() == orderDiscountRule2.getDiscount().doubleValue() && orderDiscountRule1.getSubTotal().doubleValue() == orderDiscountRule2.getSubTotal().doubleValue()) {
                    result1 = 1;
                }
            }
            // Four rules, Delivery/Cash 5 off 20, Delivery/Card 3 off 20, Collection/Cash 5 off 20
            // and Collection/Card 3 off 20, fail both order pairs. The cash pair gives 6, the card
            // pair then gives 8 because 5 differs from 3.
            result = result1 + 5;
            if (orderDiscountRuleCard.size() == 2) {
                OrderDiscountRule orderDiscountRule1 = (OrderDiscountRule) orderDiscountRuleCard.toArray()[0];
                OrderDiscountRule orderDiscountRule2 = (OrderDiscountRule) orderDiscountRuleCard.toArray()[1];
                if (orderDiscountRule1.getDiscount().doubleValue() == orderDiscountRule2.getDiscount().doubleValue() && orderDiscountRule1.getSubTotal().doubleValue() == orderDiscountRule2.getSubTotal().doubleValue()) {
                    if (result1 == 0) {
                        result = 7;
                    } else if (result1 == 1) {
                        if (orderDiscountRuleCash.size() == 2) {
                            OrderDiscountRule cash1 = (OrderDiscountRule) orderDiscountRuleCash.toArray()[0];
                            OrderDiscountRule card1 = (OrderDiscountRule) orderDiscountRuleCard.toArray()[0];
                            if (cash1.getDiscount().doubleValue() == card1.getDiscount().doubleValue() && cash1.getSubTotal().doubleValue() == card1.getSubTotal().doubleValue()) {
                                result = 9;
                            } else {
                                result = 8;
                            }
                        } else {
                            result = 8;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets the status text and colour for one order type, checking NOW, then LATER, then CLOSE,
     * with offline as the fallback. The preparation-time row is shown only when ordering now is
     * possible. It also overwrites the shared isOrderForLater field.
     */
    private void setOrderTimesStatuses(String strOrderType) {
        boolean isOrderForNow = Util.canOrderWithOrderType(branch, strOrderType, "NOW");
        isOrderForLater = Util.canOrderWithOrderType(branch, strOrderType, "LATER");
        boolean isClose = Util.canOrderWithOrderType(branch, strOrderType, "CLOSE");
        if (isOrderForNow) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_open));
            tvIsOpen.setTextColor(activity.getResources().getColor(R.color.open_retaurant));
            relative_around.setVisibility(View.VISIBLE);
        } else if (isOrderForLater) {
            tvIsOpen.setText(activity.getResources().getString(R.string.pre_order));
            tvIsOpen.setTextColor(activity.getResources().getColor(R.color.pre_order_retaurant));
            relative_around.setVisibility(View.GONE);
        } else if (isClose) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_close));
            tvIsOpen.setTextColor(activity.getResources().getColor(R.color.closed_retaurant));
            relative_around.setVisibility(View.GONE);
        } else {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_offline));
            tvIsOpen.setTextColor(activity.getResources().getColor(R.color.offline_retaurant));
            relative_around.setVisibility(View.GONE);
        }
    }

    /**
     * Same display as setOrderTimesStatuses, but from the branch-wide status. It is used before
     * any order type is known. Its local isOrderForLater shadows the field and leaves it
     * unchanged.
     */
    private void getOpenStatuses() {
        boolean isOpen = Util.checkBranchStatus(branch, "OPEN");
        boolean isOrderForLater = Util.checkBranchStatus(branch, "PREORDER");
        boolean isClose = Util.checkBranchStatus(branch, "CLOSE");
        if (isOpen) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_open));
            tvIsOpen.setTextColor(activity.getResources().getColor(R.color.open_retaurant));
            relative_around.setVisibility(View.VISIBLE);
        } else if (isOrderForLater) {
            tvIsOpen.setText(activity.getResources().getString(R.string.pre_order));
            tvIsOpen.setTextColor(activity.getResources().getColor(R.color.pre_order_retaurant));
            relative_around.setVisibility(View.GONE);
        } else if (isClose) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_close));
            tvIsOpen.setTextColor(activity.getResources().getColor(R.color.closed_retaurant));
            relative_around.setVisibility(View.GONE);
        } else {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_offline));
            tvIsOpen.setTextColor(activity.getResources().getColor(R.color.offline_retaurant));
            relative_around.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header from the branch: status, payment area, name, address or cuisines, reviews,
     * and the delivery fee lookup. Most steps are skipped when branch is null.
     */
    private void setStoreDetail() {
        if (branch != null) {
            getOpenStatuses();
        }

        if (branch != null && branch.getPaymentMethods() != null) {
            Collection<PaymentMethod> paymentMethodCollection = branch.getPaymentMethods();
            ArrayList<String> arrayListOrderType = new ArrayList<>();
            ArrayList<String> arrayListPaymentType = new ArrayList<>();
            for (int i = 0; i < paymentMethodCollection.size(); i++) {
                PaymentMethod paymentMethod = (PaymentMethod) paymentMethodCollection.toArray()[i];
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();
                if (!arrayListOrderType.contains(orderType)) {
                    arrayListOrderType.add(orderType);
                }
                if (!arrayListPaymentType.contains(paymentType)) {
                    arrayListPaymentType.add(paymentType);
                }
            }
            // Both lists stay empty only when the branch has no payment methods, so the payment
            // area is hidden only in that case.
            if (arrayListOrderType.size() == 0 && arrayListPaymentType.size() == 0) {
                viewPaymentMethod.setVisibility(View.GONE);
            }
        }
        checkTypeMenu();

        StringBuffer addressOrCuisines = new StringBuffer();
        if (activity.company != null && branch != null && branch.getCuisineTypes() != null && activity.company.getCompanyType().equals("PORTAL")) {
            Collection<CuisineType> cuisineTypeCollection = branch.getCuisineTypes();
            for (int i1 = 0; i1 < cuisineTypeCollection.size(); i1++) {
                CuisineType cuisineType = (CuisineType) cuisineTypeCollection.toArray()[i1];
                addressOrCuisines.append(cuisineType.getName());
                if (i1 != cuisineTypeCollection.size() - 1) {
                    addressOrCuisines.append(", ");
                }
            }
        } else {
            if (branch != null && branch.getAddressLine2() != null && !branch.getAddressLine2().equals("")) {
                addressOrCuisines.append(branch.getAddressLine1() + ", " + branch.getAddressLine2() + ", " + branch.getPostCode());
            } else if (branch != null && branch.getAddressLine1() != null && !branch.getAddressLine1().equals("")) {
                addressOrCuisines.append(branch.getAddressLine1() + ", " + branch.getPostCode());
            }
        }

        // A RESTAURANT company never shows the logo. For other companies the last path segment of
        // the logo URL is used as the image id, so a URL ending in /logo.png gives "logo.png".
        if (activity.company != null && activity.company.getCompanyType()!=null&&activity.company.getCompanyType().equals("RESTAURANT")) {
           imgLogo.setVisibility(View.GONE);
        }
        else if (branch != null && branch.getLocationWebLogoUrl() != null) {
            String url = branch.getLocationWebLogoUrl();
            if (url.isEmpty()|| url.length() <= 0) {
                imgLogo.setVisibility(View.GONE);
            } else {
                imgLogo.setVisibility(View.GONE);
                String[] items = url.split("/");
                String imageId = items[items.length - 1];
                // The image URL asks for secure delivery with automatic quality and format. The
                // responsive call sizes it to imgLogo before Picasso loads it with the rounded
                // transformation and the no_image placeholder.
                Url url1 = MediaManager.get().url().secure(true).transformation(new com.cloudinary.Transformation().quality("auto").fetchFormat("auto")).publicId(imageId);
                MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL).generate(url1, imgLogo, new ResponsiveUrl.Callback() {
                    @Override
                    public void onUrlReady(Url url) {
                        Picasso.get().load(url.generate()).fit().transform(transformation).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
                    }
                });
            }
        }
        tvName.setText(branch != null && branch.getName() != null ? branch.getName() : "");
        if (!addressOrCuisines.toString().isEmpty()) {
            tvAddress.setText(addressOrCuisines);
        }

        if (addressOrCuisines.toString().equals("")) {
            tvAddress.setVisibility(View.VISIBLE);
        }
        // For business listings, sub-category names replace the address text. "any" and the
        // current business category are left out, and none are added when businessCategory is
        // null.
        if (isBusiness) {
            StringBuilder subCategoryNames = new StringBuilder();
            if (branch != null && branch.getBusinessSubCategories() != null) {
                List<BusinessSubCategory> businessSubCategoryCollectionList = new LinkedList<>();
                for (BusinessSubCategory subCategory : branch.getBusinessSubCategories()) {
                    if (!subCategory.getName().equalsIgnoreCase("any")) {
                        if (businessCategory != null && !subCategory.getName().equalsIgnoreCase(businessCategory.getName())) {
                            businessSubCategoryCollectionList.add(subCategory);
                        }
                    }
                }
                for (int a = 0; a < businessSubCategoryCollectionList.size(); a++) {
                    BusinessSubCategory businessSubCategory = (BusinessSubCategory) businessSubCategoryCollectionList.toArray()[a];
                    subCategoryNames.append(businessSubCategory.getName());
                    if (a != businessSubCategoryCollectionList.size() - 1) {
                        subCategoryNames.append(", ");
                    }
                }
            }
            if (!subCategoryNames.toString().isEmpty()) {
                tvAddress.setText(subCategoryNames.toString());
            }
        }
        if (tvAddress.getText().toString().isEmpty()) {
            tvAddress.setVisibility(View.GONE);
        }

        // Visibility follows addressOrCuisines, so the sub-category text shows only when an
        // address or cuisine text was also found.
        if (addressOrCuisines.toString().equals("") || addressOrCuisines.toString().isEmpty()) {
            tvAddress.setVisibility(View.GONE);
        }
        // Rating and count must both be non-null and non-zero. The text then reads like "4.5
        // (12)".
        if (count != null && numberStar != null && count != 0 && numberStar != 0) {
            ratingBar.setRating(numberStar.floatValue());
            tvCountReviews.setText(numberStar.floatValue() + " (" + count + ")");

        } else {
            lnReviews.setVisibility(View.GONE);
        }
        // Each listed zone type triggers a zone lookup. Any other type leaves the minimum-order
        // text untouched.
        if (activity.company != null && activity.company.getDeliveryZoneType() != null) {
            if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                getOutCodeFromPostCode(branch.getPostCode());
                findDeliveryZones();
            } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                findDeliveryZones();
            } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                findDeliveryZones();
            } else if (activity.company.getDeliveryZoneType().equals("CITYPOLYGON") || activity.company.getDeliveryZoneType().equals("POLYGON") || activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                findDeliveryZones();
            }
        }
    }

    /**
     * The label text (an uppercased localized name) is compared with each raw type code, so a code
     * matches only when the two texts are identical. While pre-ordering no row is shown. The time
     * and discount are refreshed in every case.
     */
    private void checkTypeMenu() {
        if (orderTypes!=null){
            for (String s : orderTypes) {
                if (!isOrderForLater) {
                    if (ad_tv_delivery.getText().equals(s)) {
                        relative_around.setVisibility(View.VISIBLE);
                        tvMinOrder.setVisibility(View.VISIBLE);
                        if (s.equals(getContext().getResources().getString(R.string.storeinfo_collection).toUpperCase()) || s.equals(getContext().getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                            tvMinOrder.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        checkBranchServiceAroundTime();
        checkBranchServiceDiscount();
    }

    /**
     * Returns early when detached, because every branch below needs a context. isOrderForLater is
     * reset from the branch-wide PREORDER status, and a pre-ordering branch or one without
     * services hides the row.
     */
    private void checkBranchServiceAroundTime() {
        if (branch==null || getContext()==null){
            return;
        }
        isOrderForLater = Util.checkBranchStatus(branch, "PREORDER");
        if (branch.getServices() != null && !isOrderForLater) {
            for (int a = 0; a < branch.getServices().size(); a++) {
                // The first service whose order type matches the current label sets the text, for
                // example 25 followed by the minutes string. A label that matches none of the four
                // types hides the row.
                Service service = (Service) branch.getServices().toArray()[a];
                if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_delivery).toUpperCase())){
                    if (service.getOrderType().equals("DELIVERY")) {
                        ad_item_tv_min.setText(service.getOrderTime() + getContext().getResources().getString(R.string.mins));
                        break;
                    }
                } else if (ad_tv_delivery.getText().equals(requireContext().getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
                    if (service.getOrderType().equals("COLLECTION")) {
                        ad_item_tv_min.setText(service.getOrderTime() + getContext().getResources().getString(R.string.mins));
                        break;
                    }
                }else if (ad_tv_delivery.getText().equals(requireContext().getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                    if (service.getOrderType().equals("CURB-SIDE")) {
                        ad_item_tv_min.setText(service.getOrderTime() + getContext().getResources().getString(R.string.mins));
                        break;
                    }
                }else if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
                    if (service.getOrderType().equals("CATERING")) {
                        ad_item_tv_min.setText(service.getOrderTime() + getContext().getResources().getString(R.string.mins));
                        break;
                    }
                }else {
                    relative_around.setVisibility(View.GONE);
                }
            }
        } else {
            relative_around.setVisibility(View.GONE);
        }
    }

    /**
     * Scans the rules in order. The first rule of the current type sets the label and stops the
     * loop. Rules of another type met before it hide the label, but a later match shows it again,
     * and with no match at all the label ends hidden.
     */
    private void checkBranchServiceDiscount() {
        if (branch==null){
            return;
        }
        if (branch!=null&&branch.getOrderDiscountRules()!=null){
            for (int i = 0; i < branch.getOrderDiscountRules().size(); i++) {
                OrderDiscountRule orderDiscountRule= (OrderDiscountRule) branch.getOrderDiscountRules().toArray()[i];
                if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_delivery).toUpperCase())) {
                    if (orderDiscountRule.getOrderType().equals("DELIVERY")){
                        String discountUnformat=Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getDiscount());
                        String discount = Util.formatAmount(discountUnformat);
                        ad_item_tv_price.setVisibility(View.VISIBLE);
                        if (orderDiscountRule.getChargeMode() == 1) {
                            if (orderDiscountRule.getSubTotal().signum() != 0) {
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+discount);
                                break;
                            } else {
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.user_info_save)+" "+discount);
                                break;
                            }
                        } else {
                            // The delivery percent branch decides the "spend" part from the
                            // "£0.00" text, while the other types use the subtotal's signum.
                            if (!Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()).contains("£0.00")){
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100))+"%");
                                break;
                            }else {
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100))+"%");
                                break;
                            }
                        }
                    }else {
                        ad_item_tv_price.setVisibility(View.GONE);
                    }
                }else if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
                    if (orderDiscountRule.getOrderType().equals("COLLECTION")){
                        ad_item_tv_price.setVisibility(View.VISIBLE);
                        String discountUnformat=Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getDiscount());
                        String subtotalUnformat=Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal());
                        String discount = Util.formatAmount(discountUnformat);
                        String subtotal = Util.formatAmount(subtotalUnformat);
                        if (orderDiscountRule.getChargeMode()==1){
                            if (orderDiscountRule.getSubTotal().signum()!=0){
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.spend)+subtotal+", "+getContext().getResources().getString(R.string.user_info_save)+" "+discount);
                                break;
                            }else {
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.user_info_save)+" "+discount);
                                break;
                            }
                        } else if (orderDiscountRule.getSubTotal().signum()!=0){
                            ad_item_tv_price.setText(getContext().getResources().getString(R.string.spend)+subtotal+", "+getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100))+"%");
                        } else {
                            ad_item_tv_price.setText(getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100))+"%");
                        }
                        break;
                    }else {
                        ad_item_tv_price.setVisibility(View.GONE);
                    }
                }else if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                    if (orderDiscountRule.getOrderType().equals("CURB-SIDE")){
                        ad_item_tv_price.setVisibility(View.VISIBLE);
                        String discountUnformat=Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getDiscount());
                        String discount = Util.formatAmount(discountUnformat);
                        if (orderDiscountRule.getChargeMode()==1){
                            if (orderDiscountRule.getSubTotal().signum()!=0){
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+discount);
                                break;
                            }else {
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.user_info_save)+" "+discount);
                                break;
                            }
                        } else if (orderDiscountRule.getSubTotal().signum()!=0){
                            ad_item_tv_price.setText(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100))+"%");
                        } else {
                            ad_item_tv_price.setText(getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100))+"%");
                        }
                        break;
                    }else {
                        ad_item_tv_price.setVisibility(View.GONE);
                    }
                }else if (ad_tv_delivery.getText().equals(getContext().getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
                    if (orderDiscountRule.getOrderType().equals("CATERING")){
                        String discountUnformat=Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getDiscount());
                        String discount = Util.formatAmount(discountUnformat);
                        ad_item_tv_price.setVisibility(View.VISIBLE);
                        if (orderDiscountRule.getChargeMode()==1){
                            if (orderDiscountRule.getSubTotal().signum()!=0){
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+discount);
                                break;
                            }else {
                                ad_item_tv_price.setText(getContext().getResources().getString(R.string.user_info_save)+" "+discount);
                                break;
                            }
                        } else if (orderDiscountRule.getSubTotal().signum()!=0){
                            ad_item_tv_price.setText(getContext().getResources().getString(R.string.spend)+Util.formatAmount(Util.convertStringCurrencyFomatter(getContext(), activity.company, orderDiscountRule.getSubTotal()))+", "+getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100))+"%");
                        } else {
                            ad_item_tv_price.setText(getContext().getResources().getString(R.string.user_info_save)+" "+Util.formatAmount(numberToString(orderDiscountRule.getDiscount().floatValue() * 100))+"%");
                        }
                        break;
                    }else {
                        ad_item_tv_price.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Whole values print without decimals, so 15.0 gives "15". Others go through "#.#" with its
     * default half-even rounding, so 12.25 gives "12.2" and 12.5 gives "12.5".
     */
    public String numberToString(float paramFloat) {
        int i = (int) paramFloat;
        if (paramFloat == i) {
            return Integer.toString(i);
        }
        return decimalFormat.format(paramFloat);
    }

    /**
     * Instance fields are initialised before any method can run, so numberToString can use this
     * field even though it is declared below. The decimal separator follows the default locale,
     * for example "12,5".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");

    /**
     * Picks the lookup key by the company's zone type. Polygon and radius types use the branch's
     * coordinates, ZIPCODE2 and ZIPCODE pass the activity's post code in different argument slots,
     * and CITYAREA passes the chosen city and area. Any other type returns null.
     */
    private void findDeliveryZones() {
        DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        new AsyncTask<Void, Void, Collection<DeliveryZone>>() {
            @Override
            protected Collection<DeliveryZone> doInBackground(Void... voids) {
                try {
                    if (activity.company.getDeliveryZoneType().equals("CITYPOLYGON") || activity.company.getDeliveryZoneType().equals("POLYGON") || activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                        return deliveryZoneService.findDeliveryZones(null, null,
                                null,
                                branch.getId(),
                                null,
                                branch.getLatitude(),
                                branch.getLongitude(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
                    } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                        return deliveryZoneService.findDeliveryZones(
                                null,
                                null,
                                null,
                                branch.getId(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                activity.postCode);

                    } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                        return deliveryZoneService.findDeliveryZones(
                                null,
                                null,
                                null,
                                branch.getId(),
                                null,
                                null,
                                null,
                                activity.city != null ? activity.city.getCity() : null,
                                null,
                                null,
                                null,
                                activity.area != null ? activity.area.getArea() : null,
                                null,
                                null,
                                null,
                                null);

                    } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                        return deliveryZoneService.findDeliveryZones(
                                null,
                                null,
                                null,
                                branch.getId(),
                                activity.postCode,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                return null;
            }


            @Override
            protected void onPostExecute(Collection<DeliveryZone> deliveryZones) {
                DeliveryZone deliveryZone = null;
                if (deliveryZones != null) {
                    if (deliveryZones.size() > 0) {
                        // For radius zones the zone with the smallest radius is chosen. Zones with
                        // a null radius are passed over, and if the first zone has none, it is
                        // kept.
                        if (activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                            deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                            BigDecimal minimumRadius = deliveryZone.getRadius();
                            if (minimumRadius != null) {
                                for (DeliveryZone deliveryZoneItem : deliveryZones) {
                                    if (deliveryZoneItem.getRadius() != null) {
                                        if (deliveryZoneItem.getRadius().compareTo(minimumRadius) < 0) {
                                            minimumRadius = deliveryZoneItem.getRadius();
                                            deliveryZone = deliveryZoneItem;
                                        }
                                    }
                                }
                            }
                        } else {
                            deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                        }
                    } else {
                        // An empty or failed lookup falls back to the first zone stored on the
                        // branch, if there is one.
                        if (branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                            deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
                        }
                    }
                } else {
                    if (branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                        deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
                    }
                }

                // The fee line is filled only for a found zone when the dialog is not
                // collection-only.
                if (deliveryZone != null && !isOrderCollection) {
                    BigDecimal deliveryFee = BigDecimal.ZERO;
                    deliveryFee = deliveryZone.getDeliveryFee();
                    if (deliveryFee.compareTo(BigDecimal.ZERO) != 0) {
                        Util.convertStringCurrencyFomatter(activity, activity.company, deliveryFee);
                    }
                    BigDecimal price = BigDecimal.ZERO;
                    price = deliveryZone.getMinimumDelivery();
                    String min = Util.convertStringCurrencyFomatter(activity, activity.company, price);
                    // A zero fee reads "Delivery: Free • Minimum X", otherwise the formatted fee
                    // is shown. The try catches a null context after the dialog detaches.
                    int deliveryFeePrice = deliveryZone.getDeliveryFee().signum();
                    try {
                        if (deliveryFeePrice == 0) {
                            tvMinOrder.setText(Util.capitalize(getContext().getResources().getString(R.string.delivery)) + ": " + getContext().getResources().getString(R.string.free) + "  •   " + getContext().getResources().getString(R.string.minimum) + Util.convertStringCurrencyFomatter(getContext(), activity.company, deliveryZone.getMinimumDelivery()));
                        } else {
                            tvMinOrder.setText(Util.capitalize(getContext().getResources().getString(R.string.delivery)) + ": " + Util.convertStringCurrencyFomatter(getContext(), activity.company, deliveryZone.getDeliveryFee()) + "  •   " + getContext().getResources().getString(R.string.minimum) + Util.convertStringCurrencyFomatter(getContext(), activity.company, deliveryZone.getMinimumDelivery()));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }.execute();
    }

    /**
     * Case-insensitive exact match of the zone's zip code. The loop does not stop at a match, so
     * the last matching zone wins, and null means no match.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String postCodeSearch) {
        DeliveryZone deliveryZone = null;
        for (DeliveryZone deliveryZoneItem : branch.getDeliveryZones()) {
            if (deliveryZoneItem.getZipCode().toLowerCase().equals(postCodeSearch.toLowerCase())) {
                deliveryZone = deliveryZoneItem;
            }
        }
        return deliveryZone;
    }

    /**
     * Area and city must both match, ignoring case. As above, the last match wins.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String strCity, String strArea) {
        DeliveryZone deliveryZone = null;
        for (DeliveryZone deliveryZoneItem : branch.getDeliveryZones()) {
            if (deliveryZoneItem.getArea().toLowerCase().equals(strArea.toLowerCase()) && deliveryZoneItem.getCity().toLowerCase().equals(strCity.toLowerCase())) {
                deliveryZone = deliveryZoneItem;
            }
        }
        return deliveryZone;
    }

    /**
     * First looks for a zone matching both postcode parts, then falls back to the first zone with
     * the same outward part. With no match the fee stays zero and "FREE" is returned.
     */
    private String getDeliveryCharge(String strOutCodeSearch, String strSecondPartCodeSearch, Collection<DeliveryZone> deliveryZones) {
        BigDecimal deliveryFee = BigDecimal.ZERO;
        boolean FlagOutCode = false;
        for (DeliveryZone deliveryZone : deliveryZones) {
            String outCode = deliveryZone.getFirstPartZipCode();
            String secondpartCode = deliveryZone.getSecondPartZipCode();
            if (outCode.toLowerCase().equals(strOutCodeSearch.toLowerCase()) && secondpartCode.toLowerCase().equals(strSecondPartCodeSearch.toString())) {
                deliveryFee = deliveryZone.getDeliveryFee();
                FlagOutCode = true;
                break;
            }
        }

        if (!FlagOutCode) {
            for (DeliveryZone deliveryZone : deliveryZones) {
                if (deliveryZone.getFirstPartZipCode().toLowerCase().equals(strOutCodeSearch.toLowerCase())) {
                    deliveryFee = deliveryZone.getDeliveryFee();
                    break;
                }
            }
        }
        String deliveryCharge;
        if (deliveryFee.compareTo(BigDecimal.ZERO) == 0) {
            deliveryCharge = "FREE";
        } else {
            deliveryCharge = Util.convertStringCurrencyFomatter(activity, activity.company, deliveryFee);
        }

        return deliveryCharge;
    }

    /**
     * Drops the last three characters and removes spaces, so "AB12 3CD" (length 8) keeps "AB12 "
     * and returns "AB12". Input shorter than three characters, or exactly three, gives an empty
     * string.
     */
    private String getOutCodeFromPostCode(String postCode) {
        if (!(postCode != null && !postCode.equals("") && postCode.length() >= 3)) {
            return "";
        }
        int lenFullPostCode = postCode.length();
        int lenOutCode = lenFullPostCode - 3;
        int lastCharAtOutCode = lenOutCode - 0;
        String outCode = postCode.substring(0, lastCharAtOutCode);
        outCode = outCode.replace(" ", "");
        return outCode;
    }

    /**
     * Removes spaces, then returns the character at index 3, so "AB12 3CD" becomes "AB123CD" and
     * gives "2". Input under four characters after this throws StringIndexOutOfBoundsException.
     */
    private String getSecondPartCodeFromPostCode(String postCode) {
        if (!(postCode != null && !postCode.equals(""))) {
            return "";
        }
        postCode = postCode.replace(" ", "");
        String strFirstCharAtSecondPartCode = postCode.substring(3, 4);
        strFirstCharAtSecondPartCode = strFirstCharAtSecondPartCode.replace(" ", "");
        return strFirstCharAtSecondPartCode;
    }

    /**
     * Sums the item quantities of the activity's cart. A non-zero total shows the badge with that
     * count and the cart value, and an empty cart hides the basket row. It is public so the dialog
     * can be refreshed from outside.
     */
    public void setBasket() {
        int totalQuantity = 0;
        for (OrderItem orderItem : activity.shoppingCart.getItems()) {
            totalQuantity += orderItem.getQuantity();
        }
        if (totalQuantity != 0) {
            lnBasket.setVisibility(View.VISIBLE);
            basketBadgeView.setBadgeValue(totalQuantity).setBadgeOvalAfterFirst(true).setBadgeTextSize(12).setBadgeTextFont(tvBasket.getTypeface()).setBadgePosition(1).setShowCounter(true).setBadgePadding(1);
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }

    }

    /**
     * Binds every view field. Six views route clicks to onClick, so a view added here needs a
     * matching branch there.
     */
    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        ad_image_delivery = view.findViewById(R.id.ad_image_delivery);
        ad_item_tv_min = view.findViewById(R.id.ad_item_tv_min);
        edtSearch = view.findViewById(R.id.edt_search);
        mProgressBar = view.findViewById(R.id.ad_linear_progress);
        imgLogo = view.findViewById(R.id.img_picture);
        imgDelivery = view.findViewById(R.id.img_delivery);
        imgCollection = view.findViewById(R.id.img_collection);
        imgCash = view.findViewById(R.id.img_cash);
        viewPaymentMethod = view.findViewById(R.id.view_paymentMethod);
        tvName = view.findViewById(R.id.tv_name);
        tvAddress = view.findViewById(R.id.tv_address);
        tvDeliveryFee = view.findViewById(R.id.tv_delivery_fee);
        tvMinOrder = view.findViewById(R.id.tv_min_order);
        tvPostCode = view.findViewById(R.id.tv_post_code);
        tvIsOpen = view.findViewById(R.id.tv_is_open);
        ad_item_tv_price = view.findViewById(R.id.ad_item_tv_price);
        imgBack = view.findViewById(R.id.img_back);
        imgInfo = view.findViewById(R.id.img_info);
        relative_around = view.findViewById(R.id.relative_around);
        tvBasket = view.findViewById(R.id.tv_basket);
        lnBasket = view.findViewById(R.id.ln_basket);
        basketBadgeView = view.findViewById(R.id.ibv_basket);
        lnReviews = view.findViewById(R.id.ln_reviews);
        ratingBar = view.findViewById(R.id.rate_num_star);
        tvCountReviews = view.findViewById(R.id.tv_count_reviews);
        mTabView = view.findViewById(R.id.tab_view);
        lnRecyclerView = view.findViewById(R.id.ln_recyclerView);
        scrollView = view.findViewById(R.id.scroll_view);
        recyclerView = view.findViewById(R.id.recyclerView);
        lnMenus = view.findViewById(R.id.ln_menus);
        tvMenu = view.findViewById(R.id.tv_menu);
        ad_tv_delivery = view.findViewById(R.id.ad_tv_delivery);
        spin_type = view.findViewById(R.id.spin_type);
        rl_type = view.findViewById(R.id.rl_type);
        spinMenus = view.findViewById(R.id.spin_menu);

        vMenus = view.findViewById(R.id.view_menus);
        lnMenus.setOnClickListener(this);
        rl_type.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgInfo.setOnClickListener(this);
        ad_item_tv_price.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by identity, against the fields bound in init.
        if (view == imgBack) {
            dismiss();
        } else if (view == lnBasket) {
            BasketDialog basketDialog = new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(), "");
        } else if (view == imgInfo) {
            InfoDialog fragment = new InfoDialog(branch, count, numberStar);
            fragment.show(getChildFragmentManager(), "");
            // The info button is disabled for 2.5 s so a double tap cannot open two info dialogs.
            imgInfo.setEnabled(false);
            imgInfo.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgInfo.setEnabled(true);
                }
            }, 2500);
        } else if (view == lnMenus) {
          // setSpinMenu throws when the menu names are not ready yet. The exception is printed and
          // the tap does nothing.
          try {
              setSpinMenu();
          }catch (Exception e){
              e.printStackTrace();
          }
        }else if (view==rl_type){
            showPopup();
        }
        else if (view==ad_item_tv_price){
            showDiscount();
        }
    }

    /**
     * Fetches the full product and opens the item dialog for it, with the category found by id
     * among the given categories. Both paths clear checkClick so taps work again.
     */
    private void getProductMenu(final int productId, final Collection<Category> categories) {
        mProgressBar.show();
        ProductService productService = new ProductService();
        new AsyncTask<Void, Void, Product>() {
            @Override
            protected Product doInBackground(Void... voids) {
                try {
                    return productService.findProductByProductId(productId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Product product) {
                // A result that arrives after the dialog has detached is dropped.
                if (isDetached()) {
                    return;
                }
                if (product != null) {
                    Category category = null;
                    for (Category category1 : categories) {
                        if (product.getCategoryId().equals(category1.getId())) {
                            category = category1;
                            break;
                        }
                    }
                    AddItemDialog dialog = new AddItemDialog(menu, 0, 0, category, product);
                    // The item dialog is added through the activity's fragment manager, not the
                    // child one, and commitAllowingStateLoss lets the commit go through even after
                    // state has been saved.
                    activity.getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
                    mProgressBar.hide();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkClick = false;
                        }
                    }, 700);
                } else {
                    mProgressBar.hide();
                    checkClick = false;
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();


    }

    /**
     * Converts dp to whole pixels. For example, 8 dp at density 2.0 gives 16 px.
     */
    private int dpToPx(int dp) {
        Resources r = activity.getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

    /**
     * Spaces grid items evenly across spanCount columns. With includeEdge the outer edges get the
     * full spacing as well; without it only the gaps between items do.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            // With spanCount 3 and spacing 12, the three columns get left/right 12/4, 8/8 and
            // 4/12, so every gap adds up to 12. Without edges they get 0/8, 4/4 and 8/0. Integer
            // division truncates uneven splits.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Returns the shared static list itself, not a copy, so changes made by callers change the
     * registry.
     */
    public static List<MenuDialog> getInstances() {
        return instances;
    }
}
