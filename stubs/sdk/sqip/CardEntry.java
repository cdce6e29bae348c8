// Stand-in for the Square In-App Payments SDK's CardEntry: holds the handler that receives entered cards' nonces.
package sqip;

/**
 * Card entry entry point. The app registers its nonce handler here at start-up; whoever delivers
 * a card's nonce (a run or a test, in place of Square's card entry screen) calls the handler read
 * back with getCardNonceBackgroundHandler().
 */
public final class CardEntry {
    private static volatile CardNonceBackgroundHandler handler;

    private CardEntry() {
    }

    public static void setCardNonceBackgroundHandler(CardNonceBackgroundHandler cardNonceBackgroundHandler) {
        handler = cardNonceBackgroundHandler;
    }

    public static CardNonceBackgroundHandler getCardNonceBackgroundHandler() {
        return handler;
    }
}
