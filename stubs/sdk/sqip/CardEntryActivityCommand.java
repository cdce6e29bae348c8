// Stand-in for the Square In-App Payments SDK's CardEntryActivityCommand: what the card entry screen does after the nonce is handled.
package sqip;

/**
 * Command returned by a CardNonceBackgroundHandler.
 */
public abstract class CardEntryActivityCommand {

    CardEntryActivityCommand() {
    }

    /** Closes the card entry screen. */
    public static class Finish extends CardEntryActivityCommand {
        public Finish() {
        }
    }
}
