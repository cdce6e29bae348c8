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

    /** Keeps the card entry screen open and shows the message in an error dialog there. */
    public static class ShowError extends CardEntryActivityCommand {
        private final CharSequence message;

        public ShowError(CharSequence message) {
            this.message = message;
        }

        public CharSequence getMessage() {
            return message;
        }
    }
}
