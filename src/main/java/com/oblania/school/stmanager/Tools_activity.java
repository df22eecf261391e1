/*
 * Displays the tools screen. onCreate only inflates the tools_activity layout and does not look up
 * or wire any of the declared views, so the screen shows that layout unchanged.
 */
package com.oblania.school.stmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Tools_activity extends Activity  {
    Context context = this;
    ProgressBar tools_pb_working;
    Button tools_btn_JSON_DB_empdb ;
    Button tools_btn_JSON_To_DB_stdb;
    Button tools_btn_JSON_To_DB_timetable;
    Button tools_btn_downlaod;
    TextView tools_tv_title ;
    Boolean isParsing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_activity);
    }

}
