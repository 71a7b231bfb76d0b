/*
 * Feeds a RecyclerView with one flat list of category header rows and product rows. listHEADER
 * holds the adapter positions of the headers: its i-th entry shows the i-th category, and every
 * other position maps to a product by subtracting the headers placed before it. Header binding
 * picks the display language and stores it in the activity's intLanguage, which product binding
 * then reads for names and descriptions, so a header must be bound before the products that follow
 * it. Product images come from Cloudinary responsive URLs loaded by Picasso with rounded corners.
 * A tap reports the product to the listener unless the sold-out overlay is showing.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Product;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private Collection<Category> categories;
    private Collection<Product> products;
    private Company company;
    private Menu menu;

    /**
     * Reset to false in onCreateViewHolder; while it is false, bindView fills the product
     * description.
     */
    private boolean isGridViewMenu = false;
    private RecyclerViewClickListener mListener;
    private MainActivity activity;
    /**
     * Shared by all holders: header binding writes it and the rows bound after it read it.
     */
    private boolean isCheckCategory = false;
    /**
     * View types returned by getItemViewType; onCreateViewHolder and onBindViewHolder switch on
     * them.
     */
    private static final int HEADER_VIEW = 1;
    private static final int ITEM_VIEW = 2;
    /**
     * Adapter positions of header rows, expected in ascending order with one entry per category,
     * in the same order as categories.
     */
    private List<Integer> listHEADER = new ArrayList<>();
    /**
     * Picasso transformation for product images: 5dp rounded corners, zero border width, not oval.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(-16777216)
            .borderWidthDp(0.0F)
            .cornerRadiusDp(5.0F)
            .oval(false)
            .build();

    public MenuAdapter(Context context, Collection<Category> categories,
                       Collection<Product> products,
                       List<Integer> listHEADER,   Company company,
                       Menu menu, MainActivity activity,
                       RecyclerViewClickListener listener) {
        this.context = context;
        this.categories = categories;
        this.products = products;
        this.listHEADER = listHEADER;
        this.company = company;
        this.menu = menu;
        this.activity = activity;
        mListener = listener;
    }

    /**
     * Appends to the existing collection rather than replacing it, so getItemCount grows by the
     * number added while listHEADER is left unchanged.
     */
    public void setProducts(Collection<Product> products){
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_header_menu, parent, false);
            return new HeaderViewHolder(view);
        } else {
            isGridViewMenu = false;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_menu_new, parent, false);
            return new MyViewHolder(view, mListener);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Marks the holder as not recyclable, so a bound row is not handed to another position.
        holder.setIsRecyclable(false);

        if (holder.getItemViewType() == HEADER_VIEW) {
            ((HeaderViewHolder) holder).bindView(position);
        } else {
            ((MyViewHolder) holder).bindView(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null categories collection empties the list; otherwise the count is headers plus
        // products, e.g. 2 categories and 5 products give 7 rows.
        if (categories == null)
            return 0;

        return categories.size() + products.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Linear scan of listHEADER; any position not listed is a product row.
        for (int i = 0; i < listHEADER.size(); i++){
            if (position == listHEADER.get(i))
                return HEADER_VIEW;
        }

        return ITEM_VIEW;
    }

    public boolean isHeader(int position) {
        // Same test as getItemViewType, exposed for callers outside the adapter.
        return getItemViewType(position) == HEADER_VIEW;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView itemCategory;
        public TextView itemDescription;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            itemCategory = (TextView) itemView.findViewById(R.id.tv_category);
            itemDescription = (TextView) itemView.findViewById(R.id.tv_description);
        }

        public void bindView(int position) {
            // Any exception leaves the header row as inflated, without text.
            try {
                // The header's index in listHEADER is its category's index in categories'
                // iteration order, e.g. the header at listHEADER.get(2) shows the third category.
                for (int i = 0; i < listHEADER.size(); i++){
                    if (listHEADER.get(i) == position){
                        if (categories != null && !categories.isEmpty()){
                            Category category = (Category) categories.toArray()[i];

                            // Inactive, non-archived categories are hidden and their products shown as sold out
                            if (!category.isActive() && !category.isArchive()){
                                // Set before setHeader runs, so setHeader hides this header.
                                isCheckCategory = true;

                                setHeader(category);
                            } else {
                                setHeader(category);

                                isCheckCategory = false;
                            }
                            // Stops at the first match, so a position listed twice uses its first
                            // index.
                            return;
                        }
                    }
                }
            } catch (Exception e){}
        }

        private void setHeader(Category category){
            String description = "";

            // The chosen language is stored in activity.intLanguage as 2, 3 or 1 so the product
            // rows bound afterwards use it.
            if (activity.languageCountry.equals(menu.getLanguage2())){
                itemCategory.setText(category.getName2());
                activity.intLanguage = 2;
            } else if (activity.languageCountry.equals(menu.getLanguage3())){
                itemCategory.setText(category.getName3());
                activity.intLanguage = 3;
            } else {
                itemCategory.setText(category.getName1());
                activity.intLanguage = 1;
            }

            // Languages 2 and 3 use their own description when it is non-empty and otherwise fall
            // back to the default description; language 1 uses the default only.
            if(activity.intLanguage == 2) {
                if (category.getDescription2() != null && !category.getDescription2().equals("")) {
                    if (category.getDescription2() != null){
                        description = category.getDescription2();
                    }
                } else if (category.getDescription() != null) {
                    description = category.getDescription();
                }
            } else if(activity.intLanguage == 3) {
                if (category.getDescription3() != null && !category.getDescription3().equals("")){
                    if (category.getDescription3() != null){
                        description = category.getDescription3();
                    }
                } else if (category.getDescription() != null) {
                    description = category.getDescription();
                }
            }else{
                if (category.getDescription() != null) {
                    description = category.getDescription();
                }
            }

            // An empty result hides the description view.
            if (!description.equals("")){
                itemDescription.setVisibility(View.VISIBLE);
                itemDescription.setText(description);
            }else {
                itemDescription.setVisibility(View.GONE);
            }

            // A flagged category hides the whole header, name and description both.
            if (isCheckCategory){
                itemCategory.setVisibility(View.GONE);
                itemDescription.setVisibility(View.GONE);
            }else {
                itemCategory.setVisibility(View.VISIBLE);
                itemDescription.setVisibility(View.VISIBLE);
            }
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView itemName;
        public TextView itemPrice;
        public ImageView imgProduct;
        public TextView itemDescription;

        private RecyclerViewClickListener mListener;
        private RelativeLayout relative_sold_out;

        public MyViewHolder(View view, RecyclerViewClickListener listener) {
            super(view);
            mListener = listener;

            itemName = (TextView) view.findViewById(R.id.tv_name);
            itemPrice = (TextView) view.findViewById(R.id.tv_price);
            imgProduct = (ImageView) view.findViewById(R.id.img_product);
            itemDescription = (TextView) view.findViewById(R.id.tv_description);

            relative_sold_out = (RelativeLayout) view.findViewById(R.id.relative_sold_out);
            view.setOnClickListener(this);
        }

        public void bindView(int position){
            // Any exception during binding is swallowed, leaving the row partly filled.
            try {
                // The adapter position is converted to a product index and looked up in the
                // products collection's iteration order.
                final Product product = (Product) products.toArray()[getRealPosition(position)];

                if (isCheckCategory){
                    relative_sold_out.setVisibility(View.VISIBLE);
                }else
                    relative_sold_out.setVisibility(View.GONE);

                // Inactive, non-archived products show the sold-out overlay, which also makes
                // onClick ignore the row.
                if (!product.getActive() && !product.getArchive()){
                    relative_sold_out.setVisibility(View.VISIBLE);
                } else
                    relative_sold_out.setVisibility(View.GONE);

                // As with category images elsewhere, the last URL path segment becomes the
                // Cloudinary public id; a null or empty URL hides the image.
                if (product.getProductPhotoUrl()!= null){
                    String url = product.getProductPhotoUrl();
                    if (!url.isEmpty() && url.length() > 0){
                        String[] arrSplit = url.split("/");
                        String publicId =  arrSplit[arrSplit.length-1];

                        Url cloudinaryUrl = MediaManager.get().url().secure(true)
                                .transformation(new com.cloudinary.Transformation()
                                        .quality("auto")
                                        .fetchFormat("auto"))
                                .publicId(publicId);

                        MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL)
                                .generate(cloudinaryUrl, imgProduct, new ResponsiveUrl.Callback() {
                                    @Override
                                    public void onUrlReady(Url url) {
                                        Picasso.get()
                                                .load(url.generate())
                                                .fit()
                                                .transform(transformation)
                                                .placeholder(R.drawable.no_image)
                                                .error(R.drawable.no_image)
                                                .into(imgProduct);
                                    }
                                });
                    } else imgProduct.setVisibility(View.GONE);
                } else imgProduct.setVisibility(View.GONE);

                // In languages 2 and 3 the name falls back to getName when missing or empty;
                // language 1 always uses getName1.
                if (activity.intLanguage == 2){
                    if (product.getName2() == null || product.getName2().equals("")){
                        itemName.setText(product.getName());
                    } else itemName.setText(product.getName2());
                } else if (activity.intLanguage == 3){
                    if (product.getName3() == null || product.getName3().equals("")){
                        itemName.setText(product.getName());
                    } else itemName.setText(product.getName3());
                } else {
                    itemName.setText(product.getName1());
                }

                if (!isGridViewMenu){
                    if(activity.intLanguage == 2) {
                        if (product.getDescription2() != null ) {
                            if (!product.getDescription2().equals("")) {
                                itemDescription.setVisibility(View.VISIBLE);
                                itemDescription.setText(product.getDescription2());
                            } else {
                                itemDescription.setText(product.getDescription());
                                itemDescription.setVisibility(View.VISIBLE);
                            }
                        } else {
                            itemDescription.setText(product.getDescription());
                            itemDescription.setVisibility(View.VISIBLE);
                        }
                    } else if(activity.intLanguage == 3) {
                        if (product.getDescription3() != null ) {
                            if (!product.getDescription3().equals("")) {
                                itemDescription.setVisibility(View.VISIBLE);
                                itemDescription.setText(product.getDescription3());
                            } else {
                                itemDescription.setText(product.getDescription());
                                itemDescription.setVisibility(View.VISIBLE);
                            }
                        } else {
                            itemDescription.setText(product.getDescription());
                            itemDescription.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // For language 1, getDescription1 decides the visibility while the text
                        // shown comes from getDescription.
                        if (product.getDescription1() != null) {
                            if (!product.getDescription1().equals("")){
                                itemDescription.setVisibility(View.VISIBLE);
                                itemDescription.setText(product.getDescription());
                            } else itemDescription.setVisibility(View.GONE);
                        } else itemDescription.setVisibility(View.GONE);
                    }
                }

                // The price is hidden only when its string form is exactly "0.00"; otherwise Util
                // formats it using the context and company.
                if (String.valueOf(product.getPrice()).equals("0.00")){
                    itemPrice.setVisibility(View.GONE);
                } else {
                    itemPrice.setVisibility(View.VISIBLE);
                    itemPrice.setText(Util.convertStringCurrencyFomatter(
                            context,company, product.getPrice()));
                }
            } catch (Exception e){}
        }

        // Maps an adapter position to a product index by subtracting the headers placed before it
        private int getRealPosition(int position){
            // Scans the headers from last to first, and the first header below the position gives
            // the count to subtract; e.g. with listHEADER [0, 3, 7] and position 5, 7 is not below
            // 5 but 3 is, so i is 2 and the product index is 3. The list must be in ascending
            // order.
            for (int i = listHEADER.size(); i > 0; i--){
                if (listHEADER.get(i - 1) < position){
                    return position - i;
                }
            }
            // A position with no header before it maps to the first product.
            return 0;
        }

        @Override
        public void onClick(View v) {
            // Taps on rows showing the sold-out overlay are ignored.
            if(relative_sold_out.getVisibility() == View.GONE){
                // The position is read at click time through getAdapterPosition and mapped to a
                // product the same way as in bindView.
                Product product = (Product) products.toArray()[getRealPosition(getAdapterPosition())];
                mListener.onProductClick(product);
            }
        }
    }

    /**
     * Implemented by the owner to act on a tapped product row that is not sold out.
     */
    public interface RecyclerViewClickListener{
        void onProductClick(Product product);
    }

}
