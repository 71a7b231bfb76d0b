/*
 * Binds a collection of reviews to list rows. getView inflates item_review only when no recycled
 * row is offered, keeps the row's widgets in a ViewHolder stored as the view's tag, and then fills
 * in the customer name, the order date, an averaged rating and the comment. formatDate turns the
 * server timestamp into the device's medium date style. averageScore averages only the scores that
 * are present.
 */
package evnelia.com.evnelia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenix.core.model.Review;
import com.ordertiger.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;

// Reviews of a store: customer's first name, order date, the mean of the three scores and the comment
public class ReviewAdapter extends BaseAdapter {

    private MainActivity activity;
    private Collection<Review> reviews;

    public ReviewAdapter(MainActivity activity, Collection<Review> reviews) {
        this.activity = activity;
        this.reviews = reviews;
    }

    public int getCount() {
        return reviews.size();
    }

    public Review getItem(int position) {
        // Positions follow the collection's iteration order, and the array is rebuilt from the
        // collection on every call.
        return (Review) reviews.toArray()[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means there is no row to recycle; otherwise the holder was attached as the
        // tag when that row was first inflated.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.item_review, parent, false);
            holder.tvName = (TextView) view.findViewById(R.id.tv_name);
            holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
            holder.rating = (RatingBar) view.findViewById(R.id.rating_bar);
            holder.tvComment = (TextView) view.findViewById(R.id.tv_comment);
            view.setTag(holder);
        } else holder = (ViewHolder) view.getTag();

        Review review = getItem(position);
        holder.tvName.setText(review.getNameCustomer());
        holder.tvDate.setText(formatDate(review.getOrderDate()));
        holder.rating.setRating(averageScore(review));
        // The comment is hidden for null or empty text and made visible again otherwise, because a
        // recycled row may have been hidden for an earlier review.
        if (review.getComment() != null && !review.getComment().equals("")) {
            holder.tvComment.setVisibility(View.VISIBLE);
            holder.tvComment.setText(review.getComment());
        } else holder.tvComment.setVisibility(View.GONE);
        return view;
    }

    // Order dates come as "yyyy-MM-dd HH:mm:ss"; shown as a date only
    private String formatDate(String orderDate) {
        // A missing date shows as an empty string, not as the text "null".
        if (orderDate == null) {
            return "";
        }
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(orderDate));
        } catch (ParseException e) {
            // A string that does not match the pattern is shown unchanged rather than dropped.
            return orderDate;
        }
    }

    private float averageScore(Review review) {
        float total = 0;
        int count = 0;
        // Null scores are skipped instead of counted as zero: scores 4, null and 5 give a total of
        // 9 over a count of 2, so 4.5 rather than 3.
        for (BigDecimal score : new BigDecimal[]{review.getValueForMoney(), review.getDeliveryService(), review.getFoodQuality()}) {
            if (score != null) {
                total += score.floatValue();
                count++;
            }
        }
        // With all three scores null the rating is 0, since 0f/0 in float division would give NaN.
        return count == 0 ? 0 : total / count;
    }

    class ViewHolder {
        private TextView tvName, tvDate, tvComment;
        private RatingBar rating;
    }
}
