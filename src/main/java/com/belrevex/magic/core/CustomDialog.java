/*
 * Builds themed dialogs from one fixed layout. A caller chains Builder setters, which only store
 * text, listeners and an optional view; create then inflates the layout, sets the title, wires the
 * two buttons and places either the message or the custom view. show is create followed by
 * Dialog.show, and the int overloads resolve string resources through the builder's context at set
 * time.
 */
package com.belrevex.magic.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrevex.magic.R;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Holds plain fields until create. Calling a setter twice keeps the last value, and nothing is
     * inflated or shown before create runs.
     */
    public static class Builder {
        private Context context;
        private String message;
        private String title;

        /**
         * A null text hides that button, while a null listener leaves the button in place with a
         * handler that only dismisses.
         */
        private String positiveText;
        private String negativeText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        private View customView;

        public Builder(Context context){
            this.context=context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Resolves the resource id immediately through context.getText, not later in create.
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String)context.getText(title);
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            this.positiveText = (String)context.getText(positiveButtonText);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            this.positiveText = positiveButtonText;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            this.negativeText = (String)context.getText(negativeButtonText);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
            this.negativeText = negativeButtonText;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Each call inflates a fresh layout and returns a new dialog, so one Builder can produce
         * several dialogs with the same settings. If both a message and a custom view are set,
         * only the message is shown. The custom view replaces the content container's children
         * only when message is null, and it is laid out full width with wrap-content height.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            final CustomDialog dialog = new CustomDialog(context, R.style.MCDialog);
            View layout = inflater.inflate(R.layout.mc_dialog, null);
            dialog.setContentView(layout);

            ((TextView) layout.findViewById(R.id.title)).setText(title);

            // When a listener is set it runs first with BUTTON_POSITIVE and the dialog is
            // dismissed afterwards, so the listener does not have to dismiss it itself.
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);
                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                        }
                    });
                } else {
                    ((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            // Mirrors the positive branch with BUTTON_NEGATIVE, and hides the button with GONE
            // when no text was given.
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            dialog.dismiss();
                        }
                    });
                } else {
                    ((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            // set the dialog text message
            if(message!=null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if(customView!=null){
                ((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout)layout.findViewById(R.id.content)).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            dialog.setContentView(layout);

            return dialog;
        }

        /**
         * Runs create and then show, returning the dialog so the caller can dismiss it later.
         */
        public CustomDialog show(){
            CustomDialog dialog=create();
            dialog.show();
            return dialog;
        }
    }
}
