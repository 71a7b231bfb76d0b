/*
 * List adapter that shows one row per product and reuses row views through a ViewHolder stored in
 * each view's tag. For each row it picks the name and description by comparing the activity's
 * languageCountry with the menu's second and third languages. It then hides an empty description,
 * hides a zero price and loads the photo with Picasso.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Product;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

// Products of a category: photo, name, description (in the menu language chosen by the user) and price
public class ProductAdapter extends BaseAdapter {

    private Context context;
    private Collection<Product> products;
    private MainActivity activity;
    private Menu menu;

    public ProductAdapter(Context context, Collection<Product> products, MainActivity activity, Menu menu) {
        this.context = context;
        this.products = products;
        this.activity = activity;
        this.menu = menu;
    }

    public int getCount() {
        return products.size();
    }

    public Product getItem(int position) {
        // Copies the collection to an array on every call, so each lookup costs time linear in its
        // size and follows the collection's iteration order.
        return (Product) products.toArray()[position];
    }

    public long getItemId(int position) {
        // The item id is just the row position, not the product id.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means a fresh row, so it is inflated and its child views are cached in the
        // tag; otherwise the cached holder is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_product_adapter, parent, false);
            holder.imgProduct = (ImageView) view.findViewById(R.id.img_product);
            holder.tvName = (TextView) view.findViewById(R.id.tv_name);
            holder.tvDescription = (TextView) view.findViewById(R.id.tv_description);
            holder.tvPrice = (TextView) view.findViewById(R.id.tv_price);
            view.setTag(holder);
        } else holder = (ViewHolder) view.getTag();

        Product product = getItem(position);
        // Variant 1 is the default; variant 2 or 3 replaces it only on a language match and falls
        // back to the base name and description when blank.
        String name = product.getName1();
        String description = product.getDescription1();
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            name = orDefault(product.getName2(), product.getName());
            description = orDefault(product.getDescription2(), product.getDescription());
        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
            name = orDefault(product.getName3(), product.getName());
            description = orDefault(product.getDescription3(), product.getDescription());
        }
        holder.tvName.setText(name);
        // Visibility is set on every bind, so a recycled row cannot show an old product's
        // description when the new one is null or empty.
        if (description != null && !description.equals("")) {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(description);
        } else holder.tvDescription.setVisibility(View.GONE);

        // A zero price such as 0.00 hides the label because signum ignores scale; the price must
        // be non-null here.
        if (product.getPrice().signum() == 0) {
            holder.tvPrice.setVisibility(View.GONE);
        } else {
            holder.tvPrice.setVisibility(View.VISIBLE);
            holder.tvPrice.setText(Util.convertStringCurrencyFomatter(context, activity.company, product.getPrice()));
        }

        String photoUrl = product.getProductPhotoUrl();
        if (photoUrl != null && !photoUrl.isEmpty()) {
            holder.imgProduct.setVisibility(View.VISIBLE);
            // Images that are missing or fail to load show the no_image drawable.
            Picasso.get().load(photoUrl).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(holder.imgProduct);
        } else holder.imgProduct.setVisibility(View.GONE);
        return view;
    }

    private String orDefault(String text, String defaultText) {
        // orDefault("", "Soup") gives "Soup", while orDefault("Suppe", "Soup") gives "Suppe".
        return text == null || text.equals("") ? defaultText : text;
    }

    class ViewHolder {
        private ImageView imgProduct;
        private TextView tvName, tvDescription, tvPrice;
    }
}
