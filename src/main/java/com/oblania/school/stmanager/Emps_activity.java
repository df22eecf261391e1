/*
 * Lists employees from the local database in a ListView, filtered by a name search box and a
 * department spinner. Eight parallel lists hold one column each. The adapter is built on those
 * same list objects, so proform_Search clears and refills them in place and then calls
 * notifyDataSetChanged to redraw. Typing or the keyboard's search action filters by name alone,
 * while choosing a department filters by name and department; tapping a row or its photo opens the
 * employee card for that row's cpr.
 */
package com.oblania.school.stmanager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class Emps_activity extends Activity {
    ListView activity_emp_lv_emps;
    EditText activity_emp_ed_search;
    Button activity_emp_btn_clear;
    Spinner activity_emp_deps;
    /**
     * Parallel column lists: index i in each describes the same employee, so all eight must stay
     * the same length.
     */
    private ArrayList<String> ID;
    private ArrayList<String> stname;
    private ArrayList<String> cpr;
    private ArrayList<String> dep;
    private ArrayList<String> tel1;
    private ArrayList<String> tel2;
    private ArrayList<String> enname;
    private ArrayList<String> active;
    /**
     * The activity, kept for dialogs and system services used inside listeners.
     */
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emp);

        CreateComponets();

        // Passing the activity's own lists, not copies, lets proform_Search update the view
        // without a new adapter; CreateComponets must run first, or these would be null.
        final emp_adapter emp_adapter = new emp_adapter(this, ID, stname, cpr, dep, tel1,tel2,enname,active);

        activity_emp_lv_emps.setAdapter(emp_adapter);
        activity_emp_lv_emps.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id)
            {
                // position indexes cpr directly, because the adapter's rows follow the same list
                // order.
                Modu_dialogs.Show_emp_card(cpr.get(position),context);
            }
        });
        // The lists start empty; rows appear once proform_Search runs from the search box or a
        // spinner selection.
        set_dep_to_spinner();
        activity_emp_ed_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's search action is handled; returning false leaves other
                // actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    proform_Search(emp_adapter, 1);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity_emp_ed_search.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        activity_emp_ed_search.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the one made by the clear button, and always uses
                // type 1, which ignores the spinner.
                proform_Search( emp_adapter ,1);
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }
        });
        activity_emp_btn_clear.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                activity_emp_ed_search.setText("");
                activity_emp_ed_search.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(activity_emp_ed_search, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        activity_emp_deps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Type 2 adds the selected department to the name filter.
                proform_Search( emp_adapter ,2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
    /**
     * Fills the spinner from sqlhelper.get_all_deps(); the selected text is later compared exactly
     * with the dep column.
     */
    public void  set_dep_to_spinner()
    {
        ArrayList<String> aa=sqlhelper.get_all_deps();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,aa);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity_emp_deps.setAdapter(spinnerArrayAdapter);
    }
    /**
     * Must run before the adapter is created in onCreate, since it binds the views and creates the
     * lists the adapter shares.
     */
    public void CreateComponets()
    {
        activity_emp_lv_emps=(ListView) findViewById(R.id.activity_emp_lv_emps);
        activity_emp_btn_clear=(Button) findViewById(R.id.activity_emp_btn_clear);
        activity_emp_ed_search=(EditText) findViewById(R.id.activity_emp_ed_search);
        activity_emp_deps=(Spinner) findViewById(R.id.activity_emp_deps);
        ID = new ArrayList<>();
        stname = new ArrayList<>();
        cpr = new ArrayList<>();
        dep = new ArrayList<>();
        tel1 = new ArrayList<>();
        tel2 = new ArrayList<>();
        enname= new ArrayList<>();
        active = new ArrayList<>();
    }
    /**
     * Builds a parameterised query, with the search text and department bound as arguments instead
     * of joined into the SQL. Example: type 2 gives "Select * from " + tbl_empdb + " where stname
     * like ? and dep = ?", with the arguments "%" + rewritten word + "%" and the spinner's text.
     */
    public void proform_Search(emp_adapter emp_adapter ,int type_of_search)
    {
        // Cleared first so the new results replace earlier ones rather than being appended, and
        // all eight together so they stay aligned.
        ID.clear();
        stname.clear();
        cpr.clear();
        dep.clear();
        tel1.clear();
        tel2.clear();
        enname.clear();
        active.clear();
        // 1: search by name from the edit text
        // 2: search by name and filter by the department spinner
        String search_word=activity_emp_ed_search.getText().toString();

        String where_condition="";

        // The rewritten word is wrapped in % on both sides, so LIKE matches it anywhere in the
        // name.
        search_word=Functions.replace_search_with_precent(search_word);
        where_condition= " where stname like ?";
        ArrayList<String> query_args=new ArrayList<>();
        query_args.add("%"+search_word+"%");

        if(type_of_search ==2)
        {
            where_condition=where_condition+" and dep = ?";
            // Bound as the second argument, matching the second ?.
            query_args.add(activity_emp_deps.getSelectedItem().toString());
        }

        String selectQuery = "Select * from " + sqlhelper.tbl_empdb+where_condition;
        Cursor cursor = sqlhelper.mydatabase.rawQuery(selectQuery, query_args.toArray(new String[0]));
        // With zero rows getCount() is 0, so the loop does not run and the lists stay empty.
        cursor.moveToFirst();
        // One object is reused for every row; its fields are overwritten on each pass and only the
        // strings are kept in the lists.
        empdb my_empdb=new empdb();
        for(int i=0;i<cursor.getCount();i++)
        {
            my_empdb.ID=cursor.getString(cursor.getColumnIndex("ID"));
            my_empdb.stname=cursor.getString(cursor.getColumnIndex("stname"));
            my_empdb.cpr=cursor.getString(cursor.getColumnIndex("cpr"));
            my_empdb.dep=cursor.getString(cursor.getColumnIndex("dep"));
            my_empdb.tel1=cursor.getString(cursor.getColumnIndex("tel1"));
            my_empdb.tel2=cursor.getString(cursor.getColumnIndex("tel2"));
            my_empdb.enname=cursor.getString(cursor.getColumnIndex("enname"));
            my_empdb.active=cursor.getString(cursor.getColumnIndex("active"));
            ID.add(my_empdb.ID);
            stname.add(my_empdb.stname);
            cpr.add(my_empdb.cpr);
            dep.add(my_empdb.dep);
            tel1.add(my_empdb.tel1);
            tel2.add(my_empdb.tel2);
            enname.add(my_empdb.enname);
            active.add(my_empdb.active);
            cursor.moveToNext();
        }
        cursor.close();
        // Tells the ListView the shared lists changed, so it redraws from them.
        emp_adapter.notifyDataSetChanged();
    }
    /**
     * Row adapter over the activity's parallel lists; the row count comes from stname, handed to
     * ArrayAdapter, and the other lists are read at the same position.
     */
    public class emp_adapter extends ArrayAdapter<String>
    {
        private final Activity context;

        private ArrayList<String> ID;
        private ArrayList<String> stname;
        private ArrayList<String> dep;
        private ArrayList<String> cpr;
        private ArrayList<String> tel1;
        private ArrayList<String> tel2;
        private ArrayList<String> enname;
        private ArrayList<String> active;
        public emp_adapter(Activity context, ArrayList<String> ID, ArrayList<String> stname, ArrayList<String> cpr, ArrayList<String> dep,ArrayList<String> tel1,ArrayList<String> tel2,ArrayList<String> enname,ArrayList<String> active) {
            // R.layout.item_st goes to the superclass, but getView inflates R.layout.item_emp
            // itself for each row.
            super(context, R.layout.item_st, stname);
            this.context = context;

            this.ID = ID;
            this.stname=stname;

            this.dep=dep;
            this.cpr=cpr;


            this.tel1=tel1;
            this.tel2=tel2;
            this.enname=enname;

            this.active=active;

        }
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call; the view passed in is not reused.
            View rowView = inflater.inflate(R.layout.item_emp, null, true);

            // Final, so the click listener below can capture this row's cpr.
            final String CPR=cpr.get(position);

            TextView item_emp_tv_st_name=(TextView) rowView.findViewById(R.id.item_emp_tv_st_name);
            TextView item_emp_tv_dep=(TextView) rowView.findViewById(R.id.item_emp_tv_dep);
            TextView item_emp_tv_tel=(TextView) rowView.findViewById(R.id.item_emp_tv_tel);
            final ImageView item_emp_img=(ImageView) rowView.findViewById(R.id.item_emp_img);

            item_emp_tv_st_name.setText(stname.get(position));
            item_emp_tv_dep.setText(dep.get(position));
            // Shows both phone numbers on one line, e.g. "111 - 222".
            item_emp_tv_tel.setText(tel1.get(position)+" - "+tel2.get(position));

            File imgaeFile = new File(Functions.get_emp_pic_path(CPR));
            // Without a picture file, the ImageView keeps whatever image the layout gives it.
            if (imgaeFile.exists())
            {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgaeFile.getAbsolutePath());
                item_emp_img.setImageBitmap(myBitmap);
            }

            // The photo opens the same card as tapping the row.
            item_emp_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Modu_dialogs.Show_emp_card(CPR,context);
                }
            });

            return rowView;

        }
    }
}
