package com.caldeno.user;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Locale;

/**
 * Shows simple alerts with an OK button and checks names against a short list of offensive words.
 */
public class DialogUtilities {

    private static final String[] OFFENSIVE_WORDS = {"fuck", "shit", "bitch", "asshole", "bastard"};

    public DialogUtilities() {
    }

    /**
     * Shows an alert with only a message.
     */
    public void showDialog(Context context, int messageRes) {
        showDialog(context, null, context.getString(messageRes));
    }

    /**
     * Shows an alert with only a message.
     */
    public void showDialog(Context context, String message) {
        showDialog(context, null, message);
    }

    public void showDialog(Context context, int titleRes, int messageRes) {
        showDialog(context, context.getString(titleRes), context.getString(messageRes));
    }

    public void showDialog(Context context, int titleRes, String message) {
        showDialog(context, context.getString(titleRes), message);
    }

    public void showDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.message_ok, null);
        builder.show();
    }

    /**
     * False for a blank name or one that contains an offensive word.
     */
    public boolean validateName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        for (String word : OFFENSIVE_WORDS) {
            if (lower.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
