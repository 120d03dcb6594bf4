// Stand-in for the app's backend: the billing decision for PagHiper / PixGo payments.
package stub.server;

/**
 * Decides whether a payment created by the stand-in has been paid. The stand-in's own
 * implementation ({@link UnpaidBilling}) never confirms a payment; only a test may hand in another
 * one through {@link BackendServer#setBilling(Billing)}.
 */
public interface Billing {

    boolean isPaid(Payments.Payment payment);
}
