/*
 * Shows the about layout as a plain Activity whose only behavior is an OK button that closes the
 * screen.
 */
package com.oblania.school.stmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class About_activity extends Activity {
    Button act_about_btn_ok;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        act_about_btn_ok=(Button) findViewById(R.id.act_about_btn_ok);
        act_about_btn_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Ends this activity, so the previous screen on the back stack comes back.
                finish();
            }
        });
    }
}
