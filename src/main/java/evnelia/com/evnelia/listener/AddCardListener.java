/*
 * Relays a newly added Stripe payment method to every open CardBookDialog returned by
 * CardBookDialog.getInstances(). One shared instance is created on the first getIntance call and
 * reused afterwards.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.paymentgateway.stripe.model.PaymentMethod;

import evnelia.com.evnelia.dialog.CardBookDialog;

public class AddCardListener {
    private static AddCardListener instance = null;

    private AddCardListener() {
        instance = this;
    }

    public static AddCardListener getIntance() {
        if (instance == null) {
            instance = new AddCardListener();
        }
        return instance;
    }

    public void addedCard(PaymentMethod paymentMethodStripe) {
        for (CardBookDialog cardBookDialog : CardBookDialog.getInstances()) {
            cardBookDialog.addedCard(paymentMethodStripe);
        }
    }

}
