/*
 * Lets the user search the student table by name, student number, CPR, class or telephone, and
 * shows the matches in a list whose rows open a student card. Seven parallel lists hold the
 * columns of the current results. The list adapter keeps references to four of them, so each
 * search clears and refills those same list objects and then notifies the adapter. The search-mode
 * spinner sets search_by, which switches the input widget (text box or class spinner) and chooses
 * the SQL column; typing, the keyboard search key and the class spinner all lead to
 * proform_Search. Other methods rebuild the student and timetable tables from JSON assets, and
 * Show_st_image opens a dialog for one result by its list index.
 */
package com.oblania.school.stmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Find_student_activity extends Activity {
	EditText ed_search;
	Button find_ed_search_btn_clear;
	ListView lv1;
	TextView tv1;
	Spinner sp_search_by;
	final Context context = this;
	/**
	 * proform_Search clears and refills all seven lists together, so index i in each describes the
	 * same student, and ListView positions index straight into them.
	 */
	private ArrayList<String> st_names;
	private ArrayList<String> st_nos;
	private ArrayList<String> st_classes;
	private ArrayList<String> st_cprs;
	private ArrayList<String> st_tel1s;
	private ArrayList<String> st_tel2s;
	private ArrayList<String> st_chronic_diseasess;
	/**
	 * Search mode from 1 to 5, following the item order of R.array.arr_seach_by: 1 name, 2 student
	 * number, 3 CPR, 4 class, 5 telephone. It starts at 1 to match the spinner's first item.
	 */
	int search_by = 1;
	Spinner find_sp_GRP_CD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_student);
		// The lists must exist before the adapter below is built, because CustomList keeps the
		// list references themselves.
		CreateComponents();

		// Runs before any TextWatcher is attached, so the setText("") inside show_hide_classes
		// does not start a search here.
		show_hide_classes(View.GONE);

		/*
		 * student list adapter
		 */
		final CustomList adapter = new CustomList(this, st_names, st_nos, st_classes, st_chronic_diseasess);
		// The adapter is final so the listeners below can capture it and pass it to
		// proform_Search.
		lv1.setAdapter(adapter);
		/*
		 * show spinner for searh_by
		 */

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> search_by_adapter = ArrayAdapter.createFromResource(Find_student_activity.this,
				R.array.arr_seach_by, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		search_by_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		sp_search_by.setAdapter(search_by_adapter);

		/*
		 * setOnItemSelectedListener for spinner search_by
		 */
		sp_search_by.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// An ArrayAdapter reports an item's id as its position, so the first choice
				// (position 0) gives search_by 1 and the fifth gives 5.
				search_by = ((int) arg3) + 1;
				InputMethodManager imm;
				switch (search_by) {
				case 1:
					ed_search.setInputType(InputType.TYPE_CLASS_TEXT);
					// Puts the cursor back after the last character once the input type has
					// changed.
					ed_search.setSelection(ed_search.getText().length());
					show_hide_classes(View.GONE);
					break;
				case 2:
					ed_search.setInputType(InputType.TYPE_CLASS_NUMBER);
					ed_search.setSelection(ed_search.getText().length());
					show_hide_classes(View.GONE);
					break;
				case 3:
					ed_search.setInputType(InputType.TYPE_CLASS_NUMBER);
					ed_search.setSelection(ed_search.getText().length());
					show_hide_classes(View.GONE);
					break;
				case 4:
					// Class mode takes its value from the class spinner instead of typed text, so
					// the soft keyboard is dismissed before the text box is hidden.
					imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);
					show_hide_classes(View.VISIBLE);
					break;
				case 5:
					ed_search.setInputType(InputType.TYPE_CLASS_NUMBER);
					ed_search.setSelection(ed_search.getText().length());
					show_hide_classes(View.GONE);
					break;

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		find_sp_GRP_CD.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Copies the chosen group code into the hidden search box, because proform_Search
				// always reads its search string from ed_search. This setText also fires the
				// TextWatcher below.
				String grp_cd = find_sp_GRP_CD.getSelectedItem().toString();
				ed_search.setText(grp_cd);
				proform_Search(adapter);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		/*
		 * fill the class spinner
		 */
		ArrayList<String> Grp_Cds = sqlhelper.get_all_GRP_CD();
		// The class choices are the group codes returned by sqlhelper.get_all_GRP_CD() when the
		// activity is created.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Grp_Cds);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		find_sp_GRP_CD.setAdapter(dataAdapter);

		/*
		 * ed seach on keyboat seach
		 */
		ed_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed. Returning false for other actions
				// leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					proform_Search(adapter);
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		/*
		 * ed seach onTextChanged
		 */
		ed_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// In student-number mode a lone "1" becomes "201" with the cursor after it. That
				// setText re-enters this method once: the nested call sees "201", skips the
				// rewrite and searches, and then this outer call searches again on the same text.
				if ((search_by == 2) && (s.toString().equals("1"))) {
					ed_search.setText("201");
					ed_search.setSelection(3);
				}
				proform_Search(adapter);

			}
		});

		/*
		 * ed_search_btn
		 */
		find_ed_search_btn_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing the text fires afterTextChanged, which re-runs the search with an empty
				// string. The keyboard is then reopened on the box.
				ed_search.setText("");
				ed_search.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(ed_search, InputMethodManager.SHOW_IMPLICIT);

			}
		});

		/*
		 * then the user click on a list view item the show Dialog_with student
		 * information
		 */
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes st_nos directly. This works because the adapter shows the
				// st_names list, which is filled in the same order.
				Modu_dialogs.Show_st_card(st_nos.get(position), context);
			}
		});
	}

	public void CreateComponents() {
		// These list objects are handed to CustomList and must later only be cleared and refilled,
		// never replaced, or the adapter would keep showing the old ones.
		st_names = new ArrayList<String>();
		st_nos = new ArrayList<String>();
		st_classes = new ArrayList<String>();
		st_cprs = new ArrayList<String>();
		st_tel1s = new ArrayList<String>();
		st_tel2s = new ArrayList<String>();
		st_chronic_diseasess = new ArrayList<String>();

		ed_search = (EditText) findViewById(R.id.ed_search);
		find_ed_search_btn_clear = (Button) findViewById(R.id.find_ed_search_btn_clear);
		lv1 = (ListView) findViewById(R.id.lv1);
		sp_search_by = (Spinner) findViewById(R.id.sp_search_by);
		find_sp_GRP_CD = (Spinner) findViewById(R.id.find_sp_GRP_CD);

	}

	public void show_hide_classes(int hide_show) {

		// Showing the class spinner hides the text box and the clear button. Hiding it shows them
		// again and empties the text, which starts a fresh search once the watcher is attached.
		find_sp_GRP_CD.setVisibility(hide_show);
		if (find_sp_GRP_CD.getVisibility() == View.GONE) {
			ed_search.setVisibility(View.VISIBLE);
			ed_search.setText("");
		} else {
			ed_search.setVisibility(View.GONE);
		}
		find_ed_search_btn_clear.setVisibility(ed_search.getVisibility());

	}

	/**
	 * Row adapter for the results. Its base ArrayAdapter is built on st_names, so the row count
	 * follows that list's size, and the other three lists must have an entry at each of its
	 * positions.
	 */
	public class CustomList extends ArrayAdapter<String> {
		private final Activity context;
		private final ArrayList<String> st_names;
		private final ArrayList<String> st_nos;
		private final ArrayList<String> stclasses;
		private final ArrayList<String> st_chronic_diseasess;

		public CustomList(Activity context, ArrayList<String> st_names, ArrayList<String> st_nos,
				ArrayList<String> stclasses, ArrayList<String> st_chronic_diseasess) {
			super(context, R.layout.item_st, st_names);
			this.context = context;
			this.st_names = st_names;
			this.st_nos = st_nos;
			this.stclasses = stclasses;
			this.st_chronic_diseasess = st_chronic_diseasess;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call instead of reusing view, so no state from a
			// recycled row, such as a visible pulsing indicator, carries over.
			View rowView = inflater.inflate(R.layout.item_st, null, true);

			TextView txtTitle = (TextView) rowView.findViewById(R.id.tv_st_name);
			TextView st_no = (TextView) rowView.findViewById(R.id.tv_st_no);
			TextView st_class = (TextView) rowView.findViewById(R.id.tv_class);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
			ImageView chronic_diseases = (ImageView) rowView.findViewById(R.id.img_notification);

			txtTitle.setText(st_names.get(position));
			st_no.setText(st_nos.get(position));
			st_class.setText(stclasses.get(position));
			/*
			 * set student profile image
			 */
			File imgFile = new File(Functions.get_st_pic_path(st_nos.get(position)));
			// Uses the student's photo when a file exists at the path derived from the student
			// number; otherwise it uses the stquery drawable.
			if (imgFile.exists()) {

				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				imageView.setImageBitmap(myBitmap);

			} else {
				imageView.setImageResource(R.drawable.stquery);
			}
			/*
			 * set student profile image end
			 */
			/*
			 * show chronic diseases indicator
			 */

			if (!st_chronic_diseasess.get(position).equalsIgnoreCase("")) {
				// Any non-empty chronic_diseases value makes the indicator visible and starts the
				// pulse animation. An empty string leaves the indicator as the layout defines it.
				chronic_diseases.setVisibility(View.VISIBLE);
				// Load the animation like this
				Animation blinking_animation = AnimationUtils.loadAnimation(context, R.anim.pulse);
				// Start the animation on your image
				chronic_diseases.startAnimation(blinking_animation);

			}
			/*
			 * show chronic diseases indicator end
			 */

			return rowView;
		}

	}

	public String loadJSONFromAsset(String afile) {
		String json = null;
		try {
			// Sizes the buffer from available(), fills it with a single read and decodes it as
			// UTF-8. On IOException the trace is printed and the method returns null.
			InputStream is = getAssets().open(afile);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {

			ex.printStackTrace();
			return null;
		}
		return json;
	}

	public void JSON_To_DB_stdb() {
		Log.d("JSON_To_DB_stdb", "building database");
		try {
			// Each element of the stdb array must hold all seven string keys read below, or
			// getString throws a JSONException.
			JSONObject obj = new JSONObject(loadJSONFromAsset("stdb_json.json"));
			JSONArray json = obj.getJSONArray("stdb");
			st_names.clear();
			sqlhelper.empty_tbl_stdb();
			Log.d("JSON_To_DB_stdb", "old database deleted");
			// One stdb object is reused for every element. Its String fields are copied into the
			// lists and passed to stdb_insert_record before the next pass overwrites them.
			stdb record = new stdb();

			// A JSONException at element k stops the loop after elements 0 to k-1 have already
			// been passed to stdb_insert_record.
			for (int i = 0; i < json.length(); i++) {
				JSONObject json_record = json.getJSONObject(i);
				record.stname = json_record.getString("stname");
				record.stno = json_record.getString("stno");
				record.stclass = json_record.getString("stclass");
				record.cpr = json_record.getString("cpr");
				record.tel = json_record.getString("tel");
				record.tel2 = json_record.getString("tel2");
				record.chronic_diseases = json_record.getString("chronic_diseases");

				st_names.add(record.stname);
				st_nos.add(record.stno);
				st_classes.add(record.stclass);
				st_cprs.add(record.cpr);
				st_tel1s.add(record.tel);
				st_tel2s.add(record.tel2);
				st_chronic_diseasess.add(record.chronic_diseases);

				Log.d("JSON_To_DB_stdb", "adding record " + record.stno);
				sqlhelper.stdb_insert_record(record);
			}
			Log.d("JSON_To_DB_stdb", "Finshed :)");

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * build timetable database from json
	 */
	public void JSON_To_DB_timetable() {
		Log.d("JSON_To_DB_TimeTable", "building database");
		try {
			JSONObject obj = new JSONObject(loadJSONFromAsset("timetable_json.json"));
			JSONArray json = obj.getJSONArray("timetable");

			sqlhelper.empty_tbl_timetable();
			Log.d("JSON_To_DB_TimeTable", "old database deleted");
			// As in JSON_To_DB_stdb, one record is reused and each element needs all twelve keys.
			// A JSONException stops the loop after the earlier elements have already been
			// inserted.
			timetable record = new timetable();

			for (int i = 0; i < json.length(); i++) {
				JSONObject json_record = json.getJSONObject(i);
				record.idTimeTable = json_record.getString("idTimeTable");
				record.Event1 = json_record.getString("Event1");
				record.Mjr_Cd = json_record.getString("Mjr_Cd");
				record.Grp_Cd = json_record.getString("Grp_Cd");

				record.Day_No = json_record.getString("Day_No");
				record.Hour_No = json_record.getString("Hour_No");
				record.Crs_Cd = json_record.getString("Crs_Cd");
				record.Room_Cd = json_record.getString("Room_Cd");
				record.Tch_Sc_No = json_record.getString("Tch_Sc_No");
				record.Sem_No = json_record.getString("Sem_No");
				record.Nam = json_record.getString("Nam");
				record.Sec_Nm = json_record.getString("Sec_Nm");

				Log.d("JSON_To_DB_TimeTable", "adding record " + record.idTimeTable);
				sqlhelper.timetable_insert_record(record);
			}
			Log.d("JSON_To_DB_TimeTable", "Finshed :)");

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * proform Search the student list
	 * 
	 * @param your_list the adapter to refresh with the results
	 */
	public void proform_Search(CustomList your_list) {
		// All seven lists are emptied first, so a query that matches nothing leaves the adapter
		// with zero rows.
		st_names.clear();
		st_nos.clear();
		st_classes.clear();
		st_cprs.clear();
		st_tel1s.clear();
		st_tel2s.clear();
		st_chronic_diseasess.clear();

		// This default stays in place for any search_by outside 1 to 5.
		String search_colum = "stname";
		switch (search_by) {
		case 1:// Name
			search_colum = "stname";
			break;
		case 2:// StNo
			search_colum = "stno";
			break;
		case 3:// CPR
			search_colum = "cpr";
			break;
		case 4:// Class
			search_colum = "stclass";
			break;
		case 5:// Tel#
			search_colum = "tel";
			break;
		}
		String search_str = ed_search.getText().toString();
		search_str = Functions.replace_search_with_precent(search_str);

		// the search text is passed as query arguments, not inside the SQL
		String where = "";
		String[] where_args;
		// A class search needs an exact match on the whole code. The other columns use a prefix
		// match: with a prepared string s, the bound argument is s followed by %.
		if (search_colum.equalsIgnoreCase("stclass")) {
			where = " where " + search_colum + " = ?";
			where_args = new String[] { search_str };
		} else {
			where = " where " + search_colum + " like ?";
			where_args = new String[] { search_str + "%" };
		}
		// Telephone mode replaces the clause built above with a substring match on either number.
		// For example, s is bound as %s% twice, once against tel and once against tel2.
		if (search_by == 5) {
			where = " where tel like ? or tel2 like ?";
			where_args = new String[] { "%" + search_str + "%", "%" + search_str + "%" };
		}

		// Only the table and column names are concatenated. The user's text goes in as bound
		// arguments.
		String str_q = "Select * from " + sqlhelper.tbl_stdb + where;
		Cursor c = sqlhelper.mydatabase.rawQuery(str_q, where_args);
		// moveToFirst followed by exactly getCount() steps visits each row once. With zero rows
		// the loop body never runs.
		c.moveToFirst();

		// The reused record only passes its String fields into the lists, so overwriting it on the
		// next pass does not change the entries already stored.
		stdb record = new stdb();
		for (int i = 0; i <= c.getCount() - 1; i++) {

			record.stname = c.getString(c.getColumnIndex("stname"));
			record.stno = c.getString(c.getColumnIndex("stno"));
			record.stclass = c.getString(c.getColumnIndex("stclass"));
			record.cpr = c.getString(c.getColumnIndex("cpr"));
			record.tel = c.getString(c.getColumnIndex("tel"));
			record.tel2 = c.getString(c.getColumnIndex("tel2"));
			record.chronic_diseases = c.getString(c.getColumnIndex("chronic_diseases"));

			st_names.add(record.stname);
			st_nos.add(record.stno);
			st_classes.add(record.stclass);
			st_cprs.add(record.cpr);
			st_tel1s.add(record.tel);
			st_tel2s.add(record.tel2);
			st_chronic_diseasess.add(record.chronic_diseases);
			c.moveToNext();

		}
		c.close();
		// The adapter holds these same lists, so notifying it is enough to redraw the rows.
		your_list.notifyDataSetChanged();
	}

	/**
	 * list_id is an index into the current result lists. It is valid only until the next search
	 * clears and refills them.
	 */
	public void Show_st_image(final int list_id) {
		// custom dialog
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.st_image_activity);

		dialog.setTitle(Find_student_activity.this.getResources().getString(R.string.lang_student_img));

		Button st_image_activity_btn_share = (Button) dialog.findViewById(R.id.st_image_activity_btn_share);
		st_image_activity_btn_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				/*
				 * share option
				 */
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				// Shares the student's info text as the body, the name as the subject and the
				// photo as a file URI stream.
				String student_info = sqlhelper.GetStInfo(st_nos.get(list_id));
				share.putExtra(Intent.EXTRA_SUBJECT, st_names.get(list_id));
				share.putExtra(Intent.EXTRA_TEXT, student_info);
				share.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(Functions.get_st_pic_path(st_nos.get(list_id)))));
				startActivity(Intent.createChooser(share, "Share via"));
			}
		});
		/*
		 *  st_image_activity_btn_add_note
		 */
		Button st_image_activity_btn_add_note = (Button) dialog.findViewById(R.id.st_image_activity_btn_add_note);
		st_image_activity_btn_add_note.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View view) {
				// Opens the note dialog with the record looked up by this student number.
				Modu_dialogs.add_note(sqlhelper.GetStInfo_as_class(st_nos.get(list_id)),context);
		
			}});
		

		/*
		 * Display a bitmap in an image view
		 */
		ImageView imageView = (ImageView) dialog.findViewById(R.id.st_image_activity_img);
		// Uses the same photo-or-placeholder choice as the list rows.
		File imgFile = new File(Functions.get_st_pic_path(st_nos.get(list_id)));
		if (imgFile.exists()) {

			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

			imageView.setImageBitmap(myBitmap);

		} else {
			imageView.setImageResource(R.drawable.stquery);
		}
		/*
		 * Display a bitmap in an image view end
		 */

		dialog.show();
	}

}
