/*
 * Shows the shopping cart as a full-screen dialog where the user can edit, delete or clear items,
 * and starts checkout once the branch is confirmed open. onCreate restores the cart, branch and
 * flags from Gson JSON in the saved Bundle and adds the dialog to a static list, which onDetach
 * and onDestroy remove it from. Cart state is shared with activity.shoppingCart, and deleteItem,
 * doneDeleteItem, clearAllCart and updateCart copy items between the two. Checkout runs onClick →
 * checkBranchOpen (background branch fetch) → setOpenStatuses → proceedCheckout, which opens the
 * checkout dialog or the auth dialog depending on activity.isLogin.
 */
package evnelia.com.evnelia.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.BasketAdapter;
import evnelia.com.evnelia.dialog.auth_dialog.AuthDialog;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

public class BasketDialog extends DialogFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    //For live contexts
    private static final List<BasketDialog> instances = new ArrayList<>();
    private MainActivity activity;
    private RecyclerView recyclerView;
    private BasketAdapter adapter;
    /**
     * True while the list is in delete mode. It decides whether tvMenu acts as "Done" or opens the
     * popup menu, and it is passed to the adapter with every setData.
     */
    private boolean isDelete = false;

    /**
     * When true, the branch given to the constructor is kept instead of the activity's, tapping
     * items does nothing, and a "basket changed" notice appears shortly after the view is built.
     */
    public boolean isReOrder = false;
    private boolean isChange = false;


    private ImageView imgBack;
    private TextView tvMenu, tvPrice;
    private TextView tvDelivery, tvCollection, tvTotalPrice;
    private CardView btnProceedCheckout, btnStartShopping;

    public ShoppingCart shoppingCart;
    private TextView tvCheckout;
    private CircularProgressIndicator mProgressBar;
    private Branch branch;
    private LinearLayout lnBasket, lnBasketNoItem;


    private FirebaseAnalytics mFirebaseAnalytics;


    public BasketDialog(ShoppingCart shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    /**
     * Used when the framework recreates the fragment, in which case the fields come back from the
     * Bundle in onCreate.
     */
    public BasketDialog() {

    }

    public BasketDialog(ShoppingCart shoppingCart, Branch branch, boolean isReOrder, boolean isChange) {
        this.shoppingCart = shoppingCart;
        this.isReOrder = isReOrder;
        this.branch = branch;
        this.isChange = isChange;

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null Bundle means a fresh creation, so the values set by the constructor stand.
        // Otherwise the JSON written by onSaveInstanceState is parsed back into the model objects.
        if (savedInstanceState != null) {
            shoppingCart = new Gson().fromJson(savedInstanceState.getString("shoppingCart"), ShoppingCart.class);
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            isReOrder = savedInstanceState.getBoolean("isReOrder");
            isChange = savedInstanceState.getBoolean("isChange");
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cart and branch are stored as Gson JSON strings so they survive recreation without being
        // Parcelable.
        outState.putString("shoppingCart", new Gson().toJson(shoppingCart));
        outState.putString("branch", new Gson().toJson(branch));
        outState.putBoolean("isReOrder", isReOrder);
        outState.putBoolean("isChange", isChange);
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


    }

    /**
     * Informational notice that cannot be cancelled. Its only button just closes it.
     */
    private void showDialogChangeOrderItem() {
        String title = getResources().getString(R.string.basket_changed);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(title).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        alertDialog.show();


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The code below reads activity.branch and activity.company, so the host activity has to
        // be a MainActivity.
        activity = (MainActivity) getActivity();
        if (activity != null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // A normal basket takes its branch from the activity, while a reorder keeps the branch
        // passed to the constructor.
        if (!isReOrder) {
            this.branch = activity.branch;

        }

        View view = inflater.inflate(R.layout.dialog_basket, container, false);

        //Show dialog by reorder
        if (isReOrder) {

            // With a 500 ms total and a 1000 ms interval, onTick never fires. The timer works as a
            // one-shot half-second delay before the notice appears.
            new CountDownTimer(500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {


                }

                @Override
                public void onFinish() {

                    showDialogChangeOrderItem();

                }
            }.start();

        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Items are supplied afterwards through setData
        adapter = new BasketAdapter(activity, null,activity.company, isDelete);
        // Back-reference so the adapter can reach this dialog.
        adapter.basketDialog = BasketDialog.this;
        recyclerView.setAdapter(adapter);

        if (shoppingCart != null) {

            // isDelete is still false at this point, so the items first appear in normal mode.
            adapter.setData(shoppingCart.getItems(), isDelete);
        }

        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvMenu = (TextView) view.findViewById(R.id.tv_menu);
        tvTotalPrice = (TextView) view.findViewById(R.id.tv_total_price);
        tvPrice = (TextView) view.findViewById(R.id.basket_price_subtotal);
        btnProceedCheckout = (CardView) view.findViewById(R.id.btn_proceed_checkout);
        tvCheckout = (TextView) view.findViewById(R.id.tv_checkout);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        lnBasketNoItem = (LinearLayout) view.findViewById(R.id.ln_basket_no_item);
        btnStartShopping = (CardView) view.findViewById(R.id.btn_start_shopping);
        mProgressBar = (CircularProgressIndicator) view.findViewById(R.id.progress);

        if (!isReOrder) {

            adapter.setOnItemClickListener(new BasketAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // Guards against a stale position. The items are a Collection, so
                    // toArray()[position] picks the element at that place in iteration order.
                    if (shoppingCart != null && shoppingCart.getItems() != null && shoppingCart.getItems().size() > position) {

                        UpdateBasketDialog dialog = new UpdateBasketDialog((OrderItem) shoppingCart.getItems().toArray()[position], position);
                        dialog.show(getChildFragmentManager(), "");
                        // The list is disabled while the update dialog opens and re-enabled 2.5 s
                        // later by a posted runnable.
                        recyclerView.setEnabled(false);
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.setEnabled(true);
                            }
                        }, 2500);
                    }
                }
            });
        }

        // The basket layout shows only when there is at least one item. One formatted value fills
        // both the subtotal and the total, so the two match on first display.
        if (shoppingCart != null && shoppingCart.getItems() != null && shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            lnBasketNoItem.setVisibility(View.GONE);

            String formattedPrice = Util.convertStringCurrencyFomatter(activity, activity.company, shoppingCart.getValue());

            tvTotalPrice.setText(formattedPrice);
            tvPrice.setText(formattedPrice);
        } else {

            lnBasket.setVisibility(View.GONE);
            lnBasketNoItem.setVisibility(View.VISIBLE);

        }

        lnBasket.findViewById(R.id.basket_add_items).setOnClickListener(this);

        imgBack.setOnClickListener(this);
        view.findViewById(R.id.allergy).setOnClickListener(this);
        tvMenu.setOnClickListener(this);
        btnProceedCheckout.setOnClickListener(this);
        btnStartShopping.setOnClickListener(this);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The chat button is hidden, but its listener is still set up.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagingActivity.builder().withEngines(ChatEngine.engine()).show(activity);
            }
        });

        return view;
    }


    @Override
    public void onClick(View v) {
        // Views are matched by reference first, then by id for the two views that have no field.
        if (v == imgBack) {
            dismiss();
        } else if (v == tvMenu) {
            // tvMenu serves as both "Edit" and "Done". In delete mode a tap ends deletion instead
            // of opening the menu.
            if (isDelete) {
                doneDeleteItem();
            } else {
                PopupMenu popup = new PopupMenu(activity, tvMenu);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(this);
                popup.show();
            }

        } else if (v == btnProceedCheckout) {
            try {
                // A null cart does nothing, and an empty cart only shows a toast. Any exception is
                // swallowed.
                if (shoppingCart != null) {
                    if (shoppingCart.getItemCount() > 0) {
                        checkBranchOpen();
                    } else {
                        Toast.makeText(activity, "Please Add Item", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
            }
        } else if (v == btnStartShopping || v.getId() == R.id.basket_add_items) {
            // Both "start shopping" and "add items" simply close the basket.
            dismiss();
        } else if (v.getId() == R.id.allergy) {
            showAllergy();

        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemClear:
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setMessage(getContext().getResources().getString(R.string.clear_basket))
                        .setCancelable(true)
                        .setNegativeButton(getResources().getString(R.string.alert_no), null)
                        .setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearAllCart();
                            }
                        })
                        .create();
                alertDialog.show();

                return true;
            case R.id.itemDelete:
                // Enters delete mode over the cart's own item collection.
                deleteItem(shoppingCart.getItems());

                return true;
            default:
                // Any other menu item is also reported as handled.
                return true;
        }
    }

    private void checkBranchOpen() {
        // The button is disabled and its label swapped for the spinner while the request runs.
        // onPostExecute restores both before anything else.
        btnProceedCheckout.setEnabled(false);
        tvCheckout.setVisibility(View.INVISIBLE);
        mProgressBar.show();

        final BranchService newBranchService = new BranchService();
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    // Fetches a fresh copy of the current branch by id. Any failure becomes a null
                    // result.
                    return newBranchService.findBranchByID(false, branch.getId(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Branch branch) {
                mProgressBar.hide();
                tvCheckout.setVisibility(View.VISIBLE);
                btnProceedCheckout.setEnabled(true);

                // getResources and the dialogs below need an attached fragment, so a result that
                // arrives after the dialog has closed is dropped.
                if (!isAdded()) return;
                if (branch != null) {
                    setOpenStatuses(branch);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Stores the fresh branch so that proceedCheckout passes it on. OPEN and PREORDER both lead to
     * checkout and are checked first, so a branch matching PREORDER and CLOSE still proceeds.
     * CLOSE alone shows "closed", and no match at all shows "offline".
     */
    private void setOpenStatuses(final Branch branchs) {
        this.branch = branchs;
        boolean open = Util.checkBranchStatus(branchs, "OPEN");
        boolean preorder = Util.checkBranchStatus(branchs, "PREORDER");
        boolean close = Util.checkBranchStatus(branchs, "CLOSE");

        if (open) {
            proceedCheckout();
        } else if (preorder) {
            proceedCheckout();
        } else if (close) {
            Toast.makeText(activity, getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, getResources().getString(R.string.location_is_offline), Toast.LENGTH_SHORT).show();
        }
    }

    private void showAllergy() {
        new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setMessage(getResources().getString(R.string.allergy))
                .setTitle(getResources().getString(R.string.alert_title))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    /**
     * Puts the given items into the activity's cart, switches the menu label to "Done" and redraws
     * the list in delete mode.
     */
    public void deleteItem(Collection<OrderItem> items) {
        activity.shoppingCart.setItems(items);
        isDelete = true;
        tvMenu.setText("Done");
        adapter.setData(items, isDelete);
    }

    /**
     * Copies this dialog's items back into the activity's cart, leaves delete mode and hides the
     * menu if nothing is left.
     */
    public void doneDeleteItem() {
        activity.shoppingCart.setItems(shoppingCart.getItems());
        isDelete = false;
        tvMenu.setText("Edit");
        adapter.setData(shoppingCart.getItems(), isDelete);
        tvMenu.setVisibility(activity.shoppingCart.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Logged-in users get the checkout dialog as a child of this dialog. Everyone else is sent to
     * the auth dialog on the activity's fragment manager.
     */
    private void proceedCheckout() {
        boolean autohorized = activity.isLogin;
        try {
            if (autohorized) {
                NewCheckOutDialog checkOutDialog = new NewCheckOutDialog(activity.company, branch, activity.customer, shoppingCart, isReOrder, false);
                checkOutDialog.show(getChildFragmentManager(), "checkout_dialog");


            } else {
                new AuthDialog(true).show(activity.getSupportFragmentManager(), AuthDialog.TAG);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empties the cart in place and points the activity at the same object, so both stay empty
     * together. It then notifies AddItemListener, zeroes both prices and switches to the empty
     * layout.
     */
    private void clearAllCart() {
        tvMenu.setVisibility(View.GONE);
        shoppingCart.clear();
        activity.shoppingCart = shoppingCart;
        adapter.notifyDataSetChanged();
        AddItemListener.getIntance().setBasket();

        tvTotalPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, BigDecimal.ZERO));
        tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, BigDecimal.ZERO));
        lnBasket.setVisibility(View.GONE);
        lnBasketNoItem.setVisibility(View.VISIBLE);
    }

    /**
     * Pulls the items from the activity's cart, then refreshes the list, both prices and the menu
     * visibility to match.
     */
    public void updateCart() {
        shoppingCart.setItems(activity.shoppingCart.getItems());
        adapter.notifyDataSetChanged();
        String formattedPrice = Util.convertStringCurrencyFomatter(activity, activity.company, shoppingCart.getValue());
        tvTotalPrice.setText(formattedPrice);
        tvPrice.setText(formattedPrice);
        tvMenu.setVisibility(activity.shoppingCart.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the live list itself, so callers see additions and removals as they happen.
     */
    public static List<BasketDialog> getInstances() {
        return instances;
    }

}
