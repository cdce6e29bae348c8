// Stand-in for the Square In-App Payments SDK's CardDetails: the nonce Square issued for an entered card.
package sqip;

/**
 * The result of card entry: the one-time nonce standing for the card.
 */
public class CardDetails {
    private final String nonce;

    public CardDetails(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }

    @Override
    public String toString() {
        return "CardDetails{nonce='" + nonce + "'}";
    }
}
