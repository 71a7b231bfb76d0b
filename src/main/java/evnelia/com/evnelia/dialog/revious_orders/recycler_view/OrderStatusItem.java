/*
 * Holds one row of order history in package-visible fields that the adapter reads directly; an id
 * of -1, -2 or -3 makes the row a status header instead of an order.
 */
package evnelia.com.evnelia.dialog.revious_orders.recycler_view;

public class OrderStatusItem {
    String title;
    String price;
    String orderStatus;
    String paymentStatus;
    String data;
    int image;
    int id;

    public OrderStatusItem(String title, String price, String orderStatus, String paymentStatus, String data, int image, int id) {
        this.title = title;
        this.price = price;
        this.orderStatus = orderStatus;
        this.paymentStatus = paymentStatus;
        this.data = data;
        this.image = image;
        this.id = id;
    }

}
