/*
 * Builds Android AlertDialogs for the app: a text-input dialog whose confirm button passes the
 * typed string to an OnConfirmCallback, a one-button message dialog rendered from HTML, and a
 * non-cancelable builder that holds a progress spinner. showNameEditDialog is a preset of
 * showDialog with fixed string resources and NORMAL input. The progress helper returns an unshown
 * builder, so the caller decides when to show it and must dismiss it.
 */
package com.SeldaTix.Tracker.utillity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.SeldaTix.hybridinverterlib.R;

public class DialogFactory {
    /**
     * Selects the keyboard for the input field: NUMBER switches the EditText to numeric input, and
     * NORMAL keeps the EditText default.
     */
    public enum InputType {
        NORMAL,
        NUMBER,
    }

    public static void showNameEditDialog(Context context, final OnConfirmCallback callback) {
        showDialog(context, R.string.name_dialog_title, R.string.name_dialog_message, R.string.dialog_confirm,
                InputType.NORMAL, callback);
    }

    /**
     * The EditText is built first, so the positive-button listener can read it later; callback is
     * called without a null check, so it must not be null, while the cancel button has no listener
     * and only closes the dialog.
     */
    public static void showDialog(final Context context,
                                  int title, int message, int OKBarString, InputType type, final OnConfirmCallback callback) {
        final EditText editText = new EditText(context);
        editText.requestFocus();
        // Only NUMBER has a case, so NORMAL falls through and keeps the default text input type.
        switch (type) {
            case NUMBER:
                editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setCancelable(true)
                .setPositiveButton(OKBarString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so an untouched field passes an empty
                        // string, not null.
                        String text = editText.getText().toString();
                        callback.onConfirm(text);
                    }
                }).setNegativeButton(R.string.dialog_cancel, null).show();
        // Focus is requested again after show(), once the EditText sits inside the dialog window.
        editText.requestFocus();
    }

    /**
     * The dialog is only built and shown when SDK_INT is at least N; cancel decides whether back
     * or outside taps close it, and onOkCallback may be null.
     */
    public static void createDialogOneBtn(final Context context, String message, String strpositive, boolean cancel, Runnable onOkCallback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Text is wrapped in a black font tag, so any markup in message or strpositive is
            // rendered as HTML.
            String msg = "<font color='#000000'>" + message + "</font>";
            alertDialog.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
            String strOk = "<font color='#000000'>" + strpositive + "</font>";
            // The OK handler runs the callback first and then dismisses the dialog.
            alertDialog.setPositiveButton(Html.fromHtml(strOk, Html.FROM_HTML_MODE_LEGACY), (dialogInterface, which) -> {
                if (onOkCallback != null)
                    onOkCallback.run();
                dialogInterface.dismiss();
            });
            alertDialog.setCancelable(cancel);
            alertDialog.show();
        }
    }

    public static AlertDialog.Builder getDialogProgressBar(Context context, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // A non-cancelable progress dialog cannot be closed by the user, so the code that shows it
        // must dismiss it.
        builder.setCancelable(false);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(progressBar);
        return builder;
    }

    public interface OnConfirmCallback {
        void onConfirm(String inputData);
    }
}
