package evnelia.com.evnelia.dialog.order_now.custom_tab;

// The order type a store list is shown for: its label and its code (DELIVERY, COLLECTION, CATERING, CURB-SIDE)
public class TypeDto {
    /**
     * name is the label shown and type the code; neither changes after construction.
     */
    private final String name;
    private final String type;

    public TypeDto(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
