// Stand-in for the Square In-App Payments SDK's CardNonceBackgroundHandler: the app's hook for an entered card's nonce.
package sqip;

/**
 * Called off the main thread with the nonce of a card the user entered; says what the card entry
 * screen does next.
 */
public interface CardNonceBackgroundHandler {
    CardEntryActivityCommand handleEnteredCardInBackground(CardDetails cardDetails);
}
