// Stand-in for the app's backend: the only billing it has, under which no payment is ever paid.
package stub.server;

public final class UnpaidBilling implements Billing {

    @Override
    public boolean isPaid(Payments.Payment payment) {
        return false;
    }
}
