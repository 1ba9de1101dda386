/*
 * Inflates the pay-password layout and wires its two buttons to an OnPayListener. The confirm
 * button passes the password field's current text to onSurePay, and the cancel button calls
 * onCancelPay. Instances come only from getInstance, and the caller takes getView and places the
 * view itself.
 */
package com.bribevex.app.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.bribevex.app.R;

/**
 * 支付密码输入面板
 */
public class PayPasswordView {

    public interface OnPayListener {
        void onSurePay(String password);

        void onCancelPay();
    }

    private final View view;

    private PayPasswordView(Context context, final OnPayListener listener) {
        // Inflated with no parent, so the view stays unattached until the caller adds it
        // somewhere.
        view = LayoutInflater.from(context).inflate(R.layout.view_pay_password, null);
        final EditText password = view.findViewById(R.id.pay_password);
        view.findViewById(R.id.pay_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so an empty field yields an empty string.
                listener.onSurePay(password.getText().toString());
            }
        });
        view.findViewById(R.id.pay_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelPay();
            }
        });
    }

    public static PayPasswordView getInstance(String money, Context context, OnPayListener listener) {
        return new PayPasswordView(context, listener);
    }

    public View getView() {
        return view;
    }
}
