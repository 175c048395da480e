/*
 * Shows a modal yes/no dialog with a title and message given by the caller, and stores the answer
 * in the public result field. Yes sets 1 and No sets 0, and either button then dismisses the
 * dialog. Read result once the dialog has closed: it starts at 0, so a dialog dismissed from code
 * reads as refused.
 */
package pl.com.ixnetia.msolen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ConfirmDlg extends Dialog {
    private String titleText;
    private String msgText;
    // 1 = confirmed, 0 = refused
    public Integer result = 0;

    public ConfirmDlg(Context context, String title, String message) {
        super(context);

        titleText = title;
        msgText = message;
    }

    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // This must come before setContentView, because the window rejects feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cfrm_dialog);

        // With cancel off, Back and outside taps do nothing, so only the two buttons or a dismiss
        // from code close the dialog.
        setCancelable(false);

        TextView tv = (TextView) findViewById(R.id.cfrmTitle);
        tv.setText(titleText);

        tv = (TextView) findViewById(R.id.cfrmMessage);
        tv.setText(msgText);

        findViewById(R.id.btn_Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = 1;
                dismiss();
            }
        });

        findViewById(R.id.btn_No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = 0;
                dismiss();
            }
        });
    }
}
