/*
 * Shows a modal message dialog with a title, a text and one OK button that closes it. Type 1
 * colours the title and button with the error colour, and the user cannot cancel the dialog with
 * back or by touching outside it.
 */
package pl.com.ixnetia.msolen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class MsgDialog extends Dialog {
    private Context dlgCtx;
    private String titleText;
    private byte msType;
    private String msgText;

    public MsgDialog(Context context, String title, String message, byte mstype) {
        super(context);

        dlgCtx = context;
        titleText = title;
        msgText = message;
        msType = mstype;
    }

    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // requestWindowFeature has to come before any setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cfrm_dialog);

        setCancelable(false);

        // This layout replaces cfrm_dialog, so the views found below come from msg_dialog.
        setContentView(R.layout.msg_dialog);

        TextView tv = (TextView) findViewById(R.id.msgTitle);
        tv.setText(titleText);
        // type 1 marks an error message
        if (msType == 1)
            tv.setBackgroundResource(R.color.errorColor);

        tv = (TextView) findViewById(R.id.msgMessage);
        tv.setText(msgText);

        Button btn = (Button) findViewById(R.id.btn_OK);
        if (msType == 1)
            btn.setBackgroundResource(R.color.errorColor);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
