/*
 * Shows one class's lessons for one weekday, merges consecutive hours of the same lesson into one
 * row, and can share the result as text. The selected group code lives in timetable_tv_GRP_CD and
 * the selected day in the spinner. do_navagate_timetable reads both and calls explor_timetable,
 * which refills six parallel lists that the inner adapter also holds and builds TimeTable_text for
 * sharing. onCreate only sets the starting group and day; loading is driven by the spinner's
 * selection listener and by picking a class in the dialog.
 */
package com.oblania.school.stmanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class Timetable_activity extends AppCompatActivity  {
    ListView timetable_lv;
    Spinner timetable_sp_DAY_NO;
    TextView timetable_tv_GRP_CD;
    Button timetable_btn_share;
    Context context = this;
    /**
     * Plain text of the most recently loaded timetable. Each explor_timetable call rebuilds it,
     * and share_time_table sends it.
     */
    String TimeTable_text;

    private void create_components()
    {
        timetable_lv = (ListView) findViewById(R.id.timetable_lv);
        timetable_sp_DAY_NO = (Spinner) findViewById(R.id.timetable_sp_DAY_NO);
        timetable_tv_GRP_CD = (TextView) findViewById(R.id.timetable_tv_GRP_CD);
        timetable_btn_share = (Button) findViewById(R.id.timetable_btn_share);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable);

        Intent intent = getIntent();



        // A missing extra gives null, which makes equalsIgnoreCase throw. The catch treats that
        // case the same way as an empty string, by taking the first group code sqlhelper returns.
        String GRP_CD = intent.getStringExtra("GRP_CD");
        try{
            if ((GRP_CD.equalsIgnoreCase("")))
            {
                GRP_CD = sqlhelper.get_all_GRP_CD().get(0);
            }
        }catch (NullPointerException q)
        {
            GRP_CD=sqlhelper.get_all_GRP_CD().get(0);
        }
        if (GRP_CD.equalsIgnoreCase("ali")){Functions.showmessage(GRP_CD,context);}
        // DAY_NO is 1-based to match the spinner. When the extra is absent, today's day number
        // from Functions is used instead.
        int DAY_NO  = intent.getIntExtra("DAY_NO",Functions.getDayeOfWeek());
        create_components();
        HOUR_NOs = new ArrayList<>();
        EVENT1s = new ArrayList<>();
        ROOM_CDs = new ArrayList<>();
        NAMs = new ArrayList<>();
        SEC_NMs = new ArrayList<>();
        Tch_Sc_Nos = new ArrayList<>();

        // The adapter reads the same list objects that explor_timetable clears and refills, so
        // these lists must not be reassigned after this point.
        timetable_adapter =new timetable_adapter(context, HOUR_NOs, EVENT1s,  ROOM_CDs,  NAMs,  SEC_NMs,  Tch_Sc_Nos);
        timetable_lv.setAdapter(timetable_adapter);

        ArrayAdapter<CharSequence> day_adapter = ArrayAdapter.createFromResource(this,R.array.day_of_week,android.R.layout.simple_spinner_item);
        day_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timetable_sp_DAY_NO.setAdapter(day_adapter);
        // Spinner positions are 0-based, so DAY_NO 3 selects index 2. do_navagate_timetable adds
        // the 1 back.
        timetable_sp_DAY_NO.setSelection(DAY_NO-1);
        timetable_tv_GRP_CD.setText(GRP_CD);

        timetable_tv_GRP_CD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Show_dlg_class_select(context);
            }
        });

        // The first data load comes from this listener. The spinner calls it for its initial
        // selection as well as for each later change.
        timetable_sp_DAY_NO.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                do_navagate_timetable();
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });


        timetable_btn_share .setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                share_time_table();
            }
        });
    }

    /**
     * Reads the current day and group back from the widgets, so whatever they show is what gets
     * queried. An empty group code skips the load and leaves the previous rows on screen.
     */
    public  void do_navagate_timetable()
    {
        int DAY_NO = timetable_sp_DAY_NO.getSelectedItemPosition()+1;
        String GRP_CD = timetable_tv_GRP_CD.getText().toString();
        if (!(GRP_CD.equalsIgnoreCase("")))
        {
            explor_timetable(timetable_adapter,DAY_NO,GRP_CD);
        }
    }



     private  ArrayList<String> HOUR_NOs ;
     private ArrayList<String> EVENT1s;
     private  ArrayList<String> ROOM_CDs;
     private  ArrayList<String> NAMs;
     private  ArrayList<String> SEC_NMs;
     private ArrayList<String> Tch_Sc_Nos;
     timetable_adapter timetable_adapter;


     /**
      * Loads the rows for one day and group, merges runs of the same lesson, then rebuilds the
      * share text. The day number goes straight into the SQL text as an int, while the group code
      * is bound as a parameter.
      */
     public  void explor_timetable(timetable_adapter timetable_adapter,int DAY_NO,String GRP_CD)
    {
        HOUR_NOs.clear() ;
        EVENT1s.clear() ;
        ROOM_CDs.clear() ;
        NAMs.clear() ;
        SEC_NMs.clear() ;
        Tch_Sc_Nos.clear() ;

        String Where =" where DAY_NO = "+DAY_NO+" and GRP_CD = ?";
        // Rows merge in the order the cursor returns them. The query sets no ORDER BY, so that
        // order is whatever the database supplies.
        Cursor rst = sqlhelper.mydatabase.rawQuery("Select * from " +sqlhelper.tbl_timetable+Where,new String[]{GRP_CD});
        rst.moveToFirst();
        timetable timetable ;
        // Holds the previous row's values. The first row is never compared with it.
        timetable tmp_timetable = new timetable();

        for (int i = 0; i< rst.getCount();i++)
        {
            timetable = new timetable();
            timetable.Hour_No  = rst.getString(rst.getColumnIndex("Hour_No"));
            timetable.Event1  = rst.getString(rst.getColumnIndex("Event1"));
            timetable.Room_Cd  = rst.getString(rst.getColumnIndex("Room_Cd"));
            timetable.Nam  = rst.getString(rst.getColumnIndex("Nam"));
            timetable.Sec_Nm  = rst.getString(rst.getColumnIndex("Sec_Nm"));
            timetable.Tch_Sc_No  = rst.getString(rst.getColumnIndex("Tch_Sc_No"));
            // A row joins the previous one only when Event1, Room_Cd, Nam and Sec_Nm all match,
            // ignoring case; Tch_Sc_No is not compared. Only rows adjacent in cursor order can
            // merge, and the first row always starts a new one. For example, hours 3, 4 and 5 of
            // one lesson become a single row with Hour_No "3- 4- 5".
            if (i == 0 || !((tmp_timetable.Event1.equalsIgnoreCase( timetable.Event1 .toString())) && (tmp_timetable.Room_Cd.equalsIgnoreCase( timetable.Room_Cd.toString())) && (tmp_timetable.Nam.equalsIgnoreCase( timetable.Nam.toString())) && (tmp_timetable.Sec_Nm.equalsIgnoreCase( timetable.Sec_Nm.toString()))))
            {
                //add as new row
                HOUR_NOs.add( timetable.Hour_No   );
                EVENT1s.add( timetable.Event1   );
                ROOM_CDs.add( timetable.Room_Cd    );
                NAMs.add( timetable.Nam   );
                SEC_NMs.add( timetable.Sec_Nm   );
                Tch_Sc_Nos.add( timetable.Tch_Sc_No   );
            }else
            {
                //same lesson continues: append the hour to the previous row
                HOUR_NOs.set(HOUR_NOs.size()-1 , HOUR_NOs.get(HOUR_NOs.size()-1)+"- "+timetable.Hour_No);
            }
            //remember the previous row
            tmp_timetable.Event1 = timetable.Event1;
            tmp_timetable.Room_Cd = timetable.Room_Cd;
            tmp_timetable.Nam = timetable.Nam;
            tmp_timetable.Sec_Nm = timetable.Sec_Nm;
            tmp_timetable.Tch_Sc_No = timetable.Tch_Sc_No;
            rst.moveToNext();
        }
        rst.close();
        // The header uses the day name at index DAY_NO-1 and, in brackets, the first row's Event1,
        // or empty brackets when no rows were found. Each merged row then adds a blank line, its
        // hours line, then section and room, then the Nam value. For hours "3- 4" the hours line
        // ends in "3- 4:*".
        final String newline = System.getProperty("line.separator");
        String Day_name = getResources().getStringArray(R.array.day_of_week)[DAY_NO-1];
        TimeTable_text = "*"+"اليوم: "+Day_name+"*"+newline+"*"+"الشعبة: "+GRP_CD+" ("+(EVENT1s.isEmpty() ? "" : EVENT1s.get(0))+")"+"*";
        int i_max = HOUR_NOs.size()-1;
        for (int i= 0;i<=i_max;i++)
        {
            TimeTable_text =TimeTable_text +newline+newline+ "*"+"الحصة "+HOUR_NOs.get(i)+":*"+newline+
                    SEC_NMs.get(i)+" - "+
                    ROOM_CDs.get(i)+
                    newline+NAMs.get(i);
        }
        // Notifies only after both the lists and TimeTable_text are complete, so the list view and
        // the share text describe the same load.
        timetable_adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_timetable,menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The share item sends the text, then the call still falls through to the superclass, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case  R.id.menu_timetable_share:
                share_time_table();
                break;

        }
        return   super.onOptionsItemSelected(item);
    }

    /**
     * Sends TimeTable_text as plain text through the system chooser, where the user picks the
     * receiving app.
     */
    private void share_time_table()
    {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT ,"جدول الحصص");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, TimeTable_text);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.lang_share)));
    }


    /**
     * Shows every group code from sqlhelper in a grid. Tapping one writes it into
     * timetable_tv_GRP_CD, reloads through do_navagate_timetable with the spinner's current day,
     * and closes the dialog.
     */
    public void Show_dlg_class_select(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dlg_class_select);
        // Widens the dialog window to the full screen width, while its height follows the content.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Set dialog title
        dialog.setTitle(context.getResources().getString(R.string.lang_select_class));

        final ArrayList<String> groupCodes;
        final ArrayAdapter<String> gdAdapter;
        groupCodes =sqlhelper.get_all_GRP_CD();
        gdAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, groupCodes);

        GridView cmb_class_select_gv_classes =(GridView)dialog.findViewById(R.id.dlf_class_select_gv_classes);
        cmb_class_select_gv_classes.setAdapter(gdAdapter);
        // Final copy so the click listener can dismiss this dialog.
        final  Dialog dialog_for_onclick = dialog;
        cmb_class_select_gv_classes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selection =groupCodes.get(i);
                timetable_tv_GRP_CD.setText(selection);
                do_navagate_timetable();
                dialog_for_onclick.dismiss();
            }
        });
        dialog.show();

    }



    /**
     * Row adapter for the merged lesson lists. Its row count follows HOUR_NOs, so all six lists
     * must stay the same length. explor_timetable keeps them equal by adding to each list together
     * and only editing HOUR_NOs entries in place.
     */
    public class timetable_adapter extends ArrayAdapter<String>
    {
        private final Context context;
        private  final ArrayList<String> HOUR_NOs;
        private  final ArrayList<String> EVENT1s;
        private  final ArrayList<String> ROOM_CDs;
        private  final ArrayList<String> NAMs;
        private  final ArrayList<String> SEC_NMs;
        private  final ArrayList<String> Tch_Sc_Nos;

        public timetable_adapter(Context context,ArrayList<String> HOUR_NOs,ArrayList<String>EVENT1s,ArrayList<String>ROOM_CDs,ArrayList<String>NAMs,ArrayList<String>SEC_NMs,ArrayList<String>Tch_Sc_Nos ) {
            super(context,R.layout.item_timetable,HOUR_NOs);
            this.context=context;
            this.HOUR_NOs=HOUR_NOs;
            this.EVENT1s = EVENT1s;
            this.ROOM_CDs=ROOM_CDs;
            this.NAMs=NAMs;
            this.SEC_NMs=SEC_NMs;
            this.Tch_Sc_Nos = Tch_Sc_Nos;
        }
        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater=getLayoutInflater();
            View rowView;

            rowView= inflater.inflate(R.layout.item_timetable, null,true);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.timetable_item_HOUR_NO);
            txtTitle.setText( HOUR_NOs.get(position));

            txtTitle = (TextView) rowView.findViewById(R.id.timetable_item_EVENT1);
            txtTitle.setText( EVENT1s.get(position));

            txtTitle = (TextView) rowView.findViewById(R.id.timetable_item_ROOM_CD);
            txtTitle.setText( ROOM_CDs.get(position));

            txtTitle = (TextView) rowView.findViewById(R.id.timetable_item_NAM);
            txtTitle.setText( NAMs.get(position));

            txtTitle = (TextView) rowView.findViewById(R.id.timetable_item_SEC_NM);
            txtTitle.setText( SEC_NMs.get(position));

            Log.d("tech code",Tch_Sc_Nos.get(position));
            // Each bind converts the teacher code to a CPR with a sqlhelper call. That CPR chooses
            // the picture file and is what a tap on the picture opens as an employee card.
            final String CPR = sqlhelper.emp_code_to_cpr(Tch_Sc_Nos.get(position));

            ImageView image_view = (ImageView) rowView.findViewById(R.id.timetable_item_iv_Tch_Sc_No);
            final File lv_row_file = new File(Functions.get_emp_pic_path(CPR));

            // Rows are inflated fresh each time, and both branches set the image explicitly: the
            // stored picture when the file exists, otherwise a fallback drawable.
            if (lv_row_file.exists()) {
                image_view.setImageBitmap(BitmapFactory.decodeFile(lv_row_file.getAbsolutePath()));
            }else
            {
                image_view.setImageResource(R.drawable.stquery); // or unknown pic

            }

            image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Modu_dialogs.Show_emp_card(CPR,getContext());
                }
            });

            //row background colour depends on the shift
            LinearLayout ll =(LinearLayout)rowView.findViewById(R.id.timetable_item_ll_main);
            // Rows whose Event1 equals the literal here, ignoring case, get the Goldenrod
            // background. Every other value gets PaleTurquoise.
            if (EVENT1s.get(position).equalsIgnoreCase("مسائي"))
            {
                ll.setBackgroundColor(getResources().getColor(R.color.Goldenrod));
            }else
            {
                ll.setBackgroundColor(getResources().getColor(R.color.PaleTurquoise));
            }

            return  rowView;
        }
    }
}
