/*
 * Loads a branch's menus from a service and shows one menu as an expandable list of categories and
 * products. After the view is built, a short timer calls getMenu. With no menus it shows a refresh
 * panel. With one menu it goes straight to findMenuByID. With several it fills a spinner, and each
 * selection calls findMenuByID. findMenuByID fetches the full menu, and createGroupList builds the
 * groups in the language that matches activity.languageCountry. Tapping a product fetches its
 * details and opens AddItemDialog. A static instances list lets other code reach live fragments
 * and call updateAdapter, and branch and company survive recreation as Gson JSON in the saved
 * state.
 */
package evnelia.com.evnelia.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.selnenix.core.model.Allergy;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.api.v2.MenuService;
import com.selnenix.core.service.api.v2.ProductService;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.adapter.ExpandableAllergyListAdapter;
import evnelia.com.evnelia.adapter.ExpandableListAdapter;
import evnelia.com.evnelia.adapter.ExpandableListStoresAdapter;
import evnelia.com.evnelia.dialog.AddItemDialog;
import evnelia.com.evnelia.dialog.ProductDialog;
import evnelia.com.evnelia.listener.AddItemListener;

/**
 * Fragment - Menu List
 *
 */
public class FragmentMenuStore extends Fragment implements View.OnClickListener {

    /**
     * Built by createGroupList; updateAdapter and the allergy group click handler read it, so both
     * need a menu to have been shown first.
     */
    private ExpandableListAdapter expListAdapter;
    private ExpandableAllergyListAdapter expListAllergyAdapter;
    /**
     * Group titles in the chosen language, in the same order as the menu's categories; each title
     * is also a key of productMap.
     */
    private List<String> groupList;
    private List<String> childList;
    /**
     * LinkedHashMap keeps insertion order, so map order matches the category order that the child
     * click handler indexes into. Categories with the same title share one key, and the later
     * one's products replace the earlier one's.
     */
    private Map<String, Collection<Product>> productMap;
    private ExpandableListView expListView;
    private ExpandableListView expListViewAllergy;
    /**
     * Menu currently shown, set by createGroupList or createGroupListStores and passed on to the
     * dialogs and adapters.
     */
    private Menu menu;
    /**
     * Product and category of the last tapped row; addBasket reads product.
     */
    private Product product;
    private Category category;
    private OrderItem orderItem = new OrderItem();
    /**
     * Never changed here, so addBasket always orders one unit.
     */
    private int quantity = 1;
    private LinearLayout lnDescription, lnNoMenus, lnMenus;
    private TextView tvDescriptionMenu, tvRefresh, tvMenu;
    private ImageView imgArrow;
    private View vMenus;
    private ViewGroup myHeader, myFooter;
    private Spinner spinMenus;
    /**
     * Parallel to menus: index i holds the display name of the i-th menu in the collection's
     * iteration order.
     */
    private String[] strMenus;
    private Collection<Menu> menus;
    private Branch branch;
    private Company company;
    /**
     * Shared by every instance in the process. An instance is added in onCreate and removed in
     * both onDetach and onDestroy; the second removal finds nothing and changes nothing.
     */
    private static List<FragmentMenuStore> instances = new ArrayList<>();
    /**
     * Replaced by each loader; a callback cancels whatever dialog the field holds when it
     * finishes.
     */
    private ProgressDialog mProgressBar;
    /**
     * Only the product-detail lookup is tracked here, so it can be cancelled on a new tap or in
     * onDestroy.
     */
    private AsyncTask<Void, Void, Product> getMenuTask;
    private MainActivity activity;

    /**
     * Android recreates fragments through the no-argument constructor, so these values are also
     * saved in onSaveInstanceState and restored in onCreate.
     */
    public FragmentMenuStore(Branch branch, Company company) {
        this.branch = branch;
        this.company = company;
    }

    /**
     * Leaves branch and company null until onCreate restores them; getMenu and updateAdapter
     * dereference them.
     */
    public FragmentMenuStore() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Bundle cannot hold these model objects directly, so they are stored as JSON strings
        // and parsed back here.
        if (savedInstanceState != null) {
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            company = new Gson().fromJson(savedInstanceState.getString("company"), Company.class);
        }
        // Registered before any view exists, so callers of getInstances may reach a fragment whose
        // adapter is still null.
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("branch", new Gson().toJson(branch));
        outState.putString("company", new Gson().toJson(company));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) stops AsyncTask from calling onPostExecute, so no dialog is added to a
        // destroyed fragment.
        if (getMenuTask != null) {
            getMenuTask.cancel(true);
        }
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host activity to be MainActivity; language, cart and basket state
        // all live there.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_menu_store, container, false);
        myHeader = (ViewGroup) inflater.inflate(R.layout.item_description_menu, expListView, false);
        myFooter = (ViewGroup) inflater.inflate(R.layout.item_allergy_menu, expListView, false);
        lnDescription = myHeader.findViewById(R.id.ln_description);
        tvDescriptionMenu = myHeader.findViewById(R.id.tv_description);
        imgArrow = myHeader.findViewById(R.id.img_icon);
        lnNoMenus = view.findViewById(R.id.ln_no_menus);
        tvRefresh = view.findViewById(R.id.tv_refresh);
        lnMenus = view.findViewById(R.id.ln_menus);
        tvMenu = view.findViewById(R.id.tv_menu);
        spinMenus = view.findViewById(R.id.spin_menu);
        vMenus = view.findViewById(R.id.view_menus);
        // All three clicks go to onClick, which tells them apart by identity.
        lnMenus.setOnClickListener(this);
        tvRefresh.setOnClickListener(this);
        lnDescription.setOnClickListener(this);
        expListView = view.findViewById(R.id.menu_list);
        expListViewAllergy = (ExpandableListView) myFooter.findViewById(R.id.allergies_list);

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Row 0 of each group is a description row, so products start at child 1. For
                // example, childPosition 3 selects the product at index 2 of that category.
                if (childPosition != 0) {

                    // Relies on menu.getCategories() iterating in the same order used to build
                    // groupList and productMap.
                    category = menu.getCategories().toArray(new Category[0])[groupPosition];
                    product = (Product) category.getProducts().toArray()[childPosition - 1];
                    getProductMenu(product.getId(), groupPosition, childPosition - 1);

                    // The list is disabled for 2.5 seconds to absorb repeated taps while the
                    // lookup and dialog start.
                    expListView.setEnabled(false);

                    expListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            expListView.setEnabled(true);
                        }
                    }, 2500);

                    return true;

                } else {
                    // Row 0 toggles the category description inside the adapter instead of opening
                    // a product.
                    expListAdapter.showMoreDescription();
                    return true;
                }
            }
        });

        // With a 300 ms total and a 1000 ms interval, no tick fires; the timer only delays getMenu
        // by about 300 ms on the main thread.
        new CountDownTimer(300, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                getMenu();
            }
        }.start();

        return view;
    }

    /**
     * Shows a blocking progress dialog, fetches the product by id on the thread pool, then opens
     * AddItemDialog with the menu, the positions and the fetched product.
     */
    private void getProductMenu(final int productId, final int groupPosition, final int childPosition) {

        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final ProductService productService = new ProductService();
        // Cancelling the previous lookup makes sure only the latest tap opens a dialog.
        if (getMenuTask != null) {
            getMenuTask.cancel(true);
            getMenuTask = null;
        }

        getMenuTask = new AsyncTask<Void, Void, Product>() {
            @Override
            protected Product doInBackground(Void... arg0) {
                Product product;
                try {
                    // Any exception becomes a null result, which onPostExecute turns into an error
                    // toast.
                    product = productService.findProductByProductId(productId);
                    return product;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Product product) {
                // A detached fragment skips both branches, so its progress dialog is not cancelled
                // here.
                if (!isDetached()) {
                    if (product != null) {
                        mProgressBar.cancel();

                        AddItemDialog addItemDialog = new AddItemDialog(menu, groupPosition, childPosition, category, product);
                        // commitAllowingStateLoss avoids the exception a normal commit throws once
                        // the fragment's state has been saved.
                        getChildFragmentManager().beginTransaction().add(addItemDialog, "").commitAllowingStateLoss();
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a fresh OrderItem for the last tapped product, with a random id, empty who and
     * instructions fields and no options. It records the menu id on the activity and then notifies
     * the AddItemListener singleton.
     */
    private void addBasket() {

        orderItem = new OrderItem();
        activity.menuId = menu.getId();

        orderItem.setOrderItemId(generateRandomString());
        orderItem.setProduct(product);
        orderItem.setForWho("");
        orderItem.setInstructions("");

        orderItem.setQuantity(quantity);
        orderItem.setOrderItemOptions(new LinkedList<>());

        activity.addBasket(orderItem);
        AddItemListener.getIntance().setBasket();
    }

    /**
     * Draws 8 characters from 36, giving 36^8, about 2.8 trillion, possible ids; nothing checks
     * for a repeat.
     */
    private String generateRandomString() {
        Random rng = new Random();
        char[] text = new char[8];
        String characters = "abcdefghijklmnopqrstuvwxyz0123456789";

        for (int i = 0; i < 8; i++) {
            text[i] = characters.charAt(rng.nextInt(characters.length()));
        }

        return new String(text);
    }

    /**
     * Fills strMenus for the spinner. The name is chosen by activity.intLanguage: 2 picks name2, 3
     * picks name3, and any other value picks name1.
     */
    private void createGroupListMoreMenu(Collection<Menu> menu) {
        this.menus = menu;
        strMenus = new String[menu.size()];
        for (int i = 0; i < menu.size(); i++) {
            Menu menus = (Menu) menu.toArray()[i];
            if (activity.intLanguage == 2)
                strMenus[i] = menus.getName2();
            else if (activity.intLanguage == 3)
                strMenus[i] = menus.getName3();
            else
                strMenus[i] = menus.getName1();
        }

        setSpinMenu();
    }

    /**
     * Builds the category groups in one language. If languageCountry equals the menu's language2,
     * name2 is used; if it equals language3, name3 is used; otherwise name1 is used. A null menu
     * language simply fails the equals test.
     */
    private void createGroupList(Menu menu) {

        this.menu = menu;
        groupList = new ArrayList<>();
        // group
        Collection<Category> group = menu.getCategories();
        groupList = new ArrayList<>();
        productMap = new LinkedHashMap<>();

        for (Category categories : group) {
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                groupList.add(categories.getName2());
                productMap.put(categories.getName2(), categories.getProducts());
                // Only languages 2 and 3 are written back; the name1 fallback leaves
                // activity.intLanguage at its previous value.
                activity.intLanguage = 2;
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                groupList.add(categories.getName3());
                productMap.put(categories.getName3(), categories.getProducts());
                activity.intLanguage = 3;
            } else {
                groupList.add(categories.getName1());
                productMap.put(categories.getName1(), categories.getProducts());
            }
        }
        // The adapter receives the shopping cart items, so its rows can show what is already in
        // the basket.
        expListAdapter = new ExpandableListAdapter(activity, groupList, productMap, company, activity.shoppingCart.getItems(), group, menu, activity);
        expListView.setAdapter(expListAdapter);
        // The header is removed before it is possibly added again, so reloading a menu does not
        // stack headers. It is shown only when the description in the chosen language is
        // non-empty.
        expListView.removeHeaderView(myHeader);
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            if (menu.getDescription2() != null && menu.getDescription2().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription2());
                expListView.addHeaderView(myHeader);
            }
        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
            if (menu.getDescription3() != null && menu.getDescription3().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription3());
                expListView.addHeaderView(myHeader);
            }
        } else {
            if (menu.getDescription() != null && menu.getDescription().length() > 0) {
                tvDescriptionMenu.setText(menu.getDescription());
                expListView.addHeaderView(myHeader);
            }
        }

    }

    /**
     * Alternative layout in which groups are menus and children are that menu's categories. It
     * selects the first menu as current, so an empty collection throws
     * ArrayIndexOutOfBoundsException.
     */
    private void createGroupListStores(final Collection<Menu> menu) {
        this.menu = (Menu) menu.toArray()[0];
        groupList = new ArrayList<>();
        groupList = new ArrayList<>();

        Map<String, Collection<Category>> map = new LinkedHashMap<String, Collection<Category>>();
        for (Menu menus : menu) {
            if (activity.languageCountry.equals(menus.getLanguage2())) {
                groupList.add(menus.getName2());
                map.put(menus.getName2(), menus.getCategories());
                activity.intLanguage = 2;
            } else if (activity.languageCountry.equals(menus.getLanguage3())) {
                groupList.add(menus.getName3());
                map.put(menus.getName3(), menus.getCategories());
                activity.intLanguage = 3;
            } else {
                groupList.add(menus.getName1());
                map.put(menus.getName1(), menus.getCategories());
            }
        }

        ExpandableListStoresAdapter expandableListAdapter = new ExpandableListStoresAdapter(activity, groupList, map, company, activity.shoppingCart.getItems(), menu, this.menu, activity);
        expListView.setAdapter(expandableListAdapter);
        // Replaces the product listener set in onCreateView, because children here are categories.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // The tapped group picks the menu, and child row 0 is again reserved, so
                // categories are taken at childPosition - 1.
                FragmentMenuStore.this.menu = (Menu) menu.toArray()[groupPosition];
                category = FragmentMenuStore.this.menu.getCategories().toArray(new Category[0])[childPosition - 1];
                ProductDialog productDialog = new ProductDialog(branch, FragmentMenuStore.this.menu, category);
                productDialog.show(getChildFragmentManager(), "");

                expListView.setEnabled(false);

                expListView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        expListView.setEnabled(true);
                    }
                }, 2500);

                return true;
            }
        });
    }

    /**
     * The spinner displays CustomSpinnerAdapter over strMenus; the ArrayAdapter built here is not
     * attached. A Spinner reports its initial selection once it is laid out, so the first menu
     * loads without a tap.
     */
    private void setSpinMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, strMenus);
        final CustomSpinnerAdapter spinAdapter = new CustomSpinnerAdapter(activity, strMenus);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMenus.setAdapter(spinAdapter);
        spinMenus.setOnItemSelectedListener(new eventSpinMenu());
    }

    /**
     * Maps a spinner position back to a menu through the same iteration order used to fill
     * strMenus.
     */
    public class eventSpinMenu implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   final int position, long id) {

            tvMenu.setText("");
            tvMenu.setText(strMenus[position]);
            // Each selection starts a full menu fetch, even when the same position is picked
            // again.
            findMenuByID(menus.toArray(new Menu[0])[position]);
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Fetches the complete menu by id with the named related data, then hands it to
     * createGroupList. A null response, including a failed call, shows an error toast.
     */
    private void findMenuByID(final Menu menu) {

        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final MenuService menuService = new MenuService();
        new AsyncTask<Void, Void, Menu>() {
            @Override
            protected Menu doInBackground(Void... arg0) {
                Menu response = null;

                try {
                    response = menuService.findMenuByID(menu.getId(),
                            "optiongroups,optionoptiongroups,productoptiongroups,allergies,productdaytimes,producttags,ingredients,nutritions",
                            0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(Menu menu) {
                // The progress dialog is cancelled in both branches, so the user is never left
                // blocked.
                if (menu != null) {
                    mProgressBar.cancel();
                    createGroupList(menu);

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Requests the branch's menus and chooses the screen state from the count. For example, 3
     * menus show the spinner row; 1 menu hides it and loads directly; 0 shows the no-menus panel
     * with its refresh button.
     */
    private void getMenu() {

        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final MenuService menuService = new MenuService();
        new AsyncTask<Void, Void, Collection<Menu>>() {
            @Override
            protected Collection<Menu> doInBackground(Void... arg0) {
                Collection<Menu> response = null;

                try {
                    // Requires branch to be non-null; if it is null, the NullPointerException is
                    // caught and reported as a failed response.
                    response = menuService.findMenus(0, 20, null, branch.getId(), "all", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(Collection<Menu> menu) {
                // Null means the request failed, while an empty collection means the branch has no
                // menus; each case gets its own feedback.
                if (menu != null) {
                    if (menu.size() > 0) {
                        mProgressBar.cancel();
                        lnNoMenus.setVisibility(View.GONE);
                        // The current progress dialog is already cancelled, and the next load
                        // opens its own dialog.
                        if (menu.size() > 1) {
                            lnMenus.setVisibility(View.VISIBLE);
                            vMenus.setVisibility(View.VISIBLE);
                            createGroupListMoreMenu(menu);

                        } else {
                            lnMenus.setVisibility(View.GONE);
                            vMenus.setVisibility(View.GONE);
                            findMenuByID(menu.toArray(new Menu[0])[0]);

                        }
                    } else {
                        mProgressBar.cancel();
                        lnNoMenus.setVisibility(View.VISIBLE);

                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Puts all allergens under one fixed group, attaches the allergy list as a footer of the menu
     * list, and resizes and scrolls when that group is clicked.
     */
    private void createGroupListAllergies(final Collection<Allergy> allergens) {

        expListViewAllergy.setVisibility(View.VISIBLE);
        List<String> listDataHeader = new ArrayList<String>();

        Map<String, Collection<Allergy>> listDataChild = new LinkedHashMap<String, Collection<Allergy>>();
        listDataHeader.add("ALLERGENE & ZUSATZSTOFFE");
        listDataChild.put("ALLERGENE & ZUSATZSTOFFE", allergens);
        expListAllergyAdapter = new ExpandableAllergyListAdapter(activity, listDataHeader, listDataChild, this.menu, activity);
        expListViewAllergy.setAdapter(expListAllergyAdapter);
        expListView.addFooterView(myFooter);

        expListViewAllergy.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // The allergy list sits inside another list's footer, so it is given an explicit
                // height that fits the state it will take after this click.
                setListViewHeight(parent, groupPosition, parent.isGroupExpanded(groupPosition));
                // Starts from the menu adapter's group count and adds the child count of each
                // index that parent reports as collapsed. For example, 3 groups with only index 1
                // collapsed and holding 4 children gives 3 + 4 = 7.
                int scrollIndex = expListAdapter.getGroupCount();

                for (int i = 0; i < expListAdapter.getGroupCount(); i++) {

                    if (!parent.isGroupExpanded(i)) {

                        scrollIndex = scrollIndex + expListAdapter.getChildrenCount(i);
                    }
                }

                expListView.setSelection(scrollIndex);

                // Returning false lets ExpandableListView run its normal expand or collapse after
                // the height has been set.
                return false;
            }
        });
    }

    /**
     * Sums the measured heights of the group views and their children at the list's width. The
     * third argument is the clicked group's state before the click toggles it.
     */
    private void setListViewHeight(ExpandableListView listView, int group, boolean newExpand) {
        ExpandableAllergyListAdapter listAdapter = (ExpandableAllergyListAdapter) listView.getExpandableListAdapter();
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            // Group padding is added only when the clicked group is currently collapsed, that is,
            // when it is about to expand.
            if (!newExpand) {
                totalHeight += groupItem.getMeasuredHeight() + groupItem.getPaddingBottom() + groupItem.getPaddingTop();
            } else {
                totalHeight += groupItem.getMeasuredHeight();
            }
            // Counts children for groups that will be open after the toggle: open groups other
            // than the clicked one, plus the clicked group if it is closed. For example, a closed
            // group 0 that is clicked gets its children counted.
            if ((listView.isGroupExpanded(i) && i != group) || (!listView.isGroupExpanded(i) && i == group)) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers are counted only between groups, so a single group adds none.
        int height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Returns the live static list itself, so changes made by callers affect registration.
     */
    public static List<FragmentMenuStore> getInstances() {
        return instances;
    }

    /**
     * Re-reads adapter data, such as the cart items passed to it, except for the company type
     * "GROCERYPORTAL". It needs company to be set.
     */
    public void updateAdapter(){
        if (!company.getCompanyType().equals("GROCERYPORTAL")) {
            if (expListAdapter != null) {
                expListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The refresh button reloads the menus, the description row toggles its length, and the menu
     * row opens the spinner.
     */
    @Override
    public void onClick(View v) {
        if (v == tvRefresh) {
            getMenu();
        } else if (v == lnDescription) {
            // Exactly 2 lines counts as collapsed; any other maximum is treated as expanded.
            if (tvDescriptionMenu.getMaxLines() == 2) {
                tvDescriptionMenu.setMaxLines(Integer.MAX_VALUE);
                imgArrow.setImageResource(R.drawable.icon_up);
            } else {
                tvDescriptionMenu.setMaxLines(2);
                imgArrow.setImageResource(R.drawable.icon_down);
            }
        } else if (v == lnMenus) {
            // performClick opens the spinner's dropdown, so the whole row acts as the spinner's
            // touch target.
            spinMenus.performClick();
        }

    }

}
