// Stand-in for the Paymentez Android SDK's view.CardMultilineWidget: card entry fields built in code.
package com.paymentez.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.paymentez.android.model.Card;

import java.util.Calendar;

/**
 * Vertical form with holder name, card number, expiry month and year, CVC and zip. Each field's
 * hint is also its content description. getCard() checks the fields and returns the card.
 */
public class CardMultilineWidget extends LinearLayout {
    private final EditText holderName;
    private final EditText number;
    private final EditText expiryMonth;
    private final EditText expiryYear;
    private final EditText cvc;
    private final EditText zip;

    public CardMultilineWidget(Context context) {
        this(context, null);
    }

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        holderName = addField("Name on card", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        number = addField("Card number", InputType.TYPE_CLASS_NUMBER);
        expiryMonth = addField("MM", InputType.TYPE_CLASS_NUMBER);
        expiryYear = addField("YYYY", InputType.TYPE_CLASS_NUMBER);
        cvc = addField("CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        zip = addField("Zip", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }

    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Returns the entered card, or null when a field is missing or invalid: the number must be
     * 12 to 19 digits passing the Luhn check, the month 1 to 12, the year four digits (two digits
     * mean 20xx) with the expiry not in the past, the CVC 3 or 4 digits, name and zip not empty.
     */
    public Card getCard() {
        String name = text(holderName);
        String cardNumber = text(number).replace(" ", "");
        String month = text(expiryMonth);
        String year = text(expiryYear);
        String code = text(cvc);
        String postal = text(zip);

        if (name.isEmpty() || postal.isEmpty()) return null;
        if (!cardNumber.matches("\\d{12,19}") || !passesLuhn(cardNumber)) return null;
        if (!month.matches("\\d{1,2}") || !code.matches("\\d{3,4}")) return null;
        if (!year.matches("\\d{2}|\\d{4}")) return null;

        int expMonth = Integer.parseInt(month);
        int expYear = Integer.parseInt(year);
        if (year.length() == 2) expYear += 2000;
        if (expMonth < 1 || expMonth > 12) return null;

        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (expYear < thisYear || (expYear == thisYear && expMonth < thisMonth)) return null;

        return new Card(name, cardNumber, expMonth, expYear, code, postal);
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
