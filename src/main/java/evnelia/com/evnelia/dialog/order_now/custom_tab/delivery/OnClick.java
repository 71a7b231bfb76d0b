/*
 * Callback whose one method hands an integer count to its implementer.
 */
package evnelia.com.evnelia.dialog.order_now.custom_tab.delivery;

public interface OnClick {
    void setOnClick(int count);
}
