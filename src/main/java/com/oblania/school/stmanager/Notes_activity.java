package com.oblania.school.stmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class Notes_activity extends Activity {
    /**
     * Kept as a final field so the anonymous listeners and dialogs below can use the activity as
     * their Context.
     */
    final Context context = this;

    private ArrayList<String> ids ;
    private ArrayList<String> st_names;
    private ArrayList<String> st_nos;
    private ArrayList<String> st_classes;
    private ArrayList<String> st_cprs;
    private ArrayList<String> st_tel1s;
    private ArrayList<String> st_tel2s;
    private ArrayList<String> notes;

    ListView activity_notes_lv;
    notes_adapter notesAdapter;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_notes );
        activity_notes_lv=(ListView)findViewById(R.id.activity_notes_lv);
        ids = new ArrayList<>();
        st_names = new ArrayList<>();
        st_nos= new ArrayList<>();
        st_classes= new ArrayList<>();
        st_cprs= new ArrayList<>();
        st_tel1s= new ArrayList<>();
        st_tel2s= new ArrayList<>();
        notes = new ArrayList<>();
        // The adapter counts its rows from ids, so ids decides how many cards are shown, and the
        // other lists passed here must be at least as long.
        notesAdapter =new Notes_activity.notes_adapter(this,ids,st_names,st_nos,st_classes,notes );
        activity_notes_lv.setAdapter(notesAdapter);
        activity_notes_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Functions.showmessage("hi",context);
            }
        });




        // Initial load. With an empty table the lists stay empty and the list view shows no rows.
        explore_notes(notesAdapter);
    }


    public void explore_notes (final notes_adapter notesAdapter)
    {
        ids.clear();
        st_names.clear();
        st_nos.clear();
        st_classes.clear();
        st_cprs.clear();
        st_tel1s.clear();
        st_tel2s.clear();
        notes.clear();
        Cursor rst =sqlhelper.mydatabase.rawQuery("Select * from "+ sqlhelper.tbl_todo+"  ",null);
        rst.moveToFirst();
        todo Todo = new todo();

        // moveToFirst followed by getCount iterations visits each row once. With zero rows the
        // loop body never runs.
        for (int i =0; i < rst.getCount(); i++)
        {
            Todo.id = rst.getString(rst.getColumnIndex("_id"));
            Todo.stname = rst.getString(rst.getColumnIndex("stname"));
            Todo.stno = rst.getString(rst.getColumnIndex("stno"));
            Todo.stclass = rst.getString(rst.getColumnIndex("stclass"));
            Todo.cpr = rst.getString(rst.getColumnIndex("cpr"));
            Todo.tel = rst.getString(rst.getColumnIndex("tel"));
            Todo.tel2 = rst.getString(rst.getColumnIndex("tel2"));
            Todo.note = rst.getString(rst.getColumnIndex("note"));
            ids.add(Todo.id);
            st_names.add(Todo.stname);
            st_nos.add(Todo.stno);
            st_classes.add(Todo.stclass);
            st_cprs.add(Todo.cpr);
            st_tel1s.add(Todo.tel);
            st_tel2s.add(Todo.tel2);
            notes.add(Todo.note);
            rst.moveToNext();
        }
        rst.close();
        // Runs after the cursor is closed, so the list view rebinds from the completed lists.
        notesAdapter.notifyDataSetChanged();
    }


    /**
     * Opens a one-field dialog prefilled with the note at position. On OK the text is saved
     * against ids.get(position) and the whole list is reloaded; cancel only closes the dialog.
     */
    public void edit_note(final int position)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(getResources().getString(R.string.lang_edit_note));
        final EditText input = new EditText(context);
        input.setText(notes.get(position));
        input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        alert.setView(input);
        alert.setPositiveButton( getResources().getString(R.string.lang_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // The record is identified by its _id from the ids list, not by the list position
                // itself.
                sqlhelper.todo_update_record(ids.get(position),value);
                Functions.showmessage(getResources().getString(R.string.lang_updated),getApplicationContext());
                explore_notes(notesAdapter);
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.lang_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Asks for confirmation, then deletes the record with ids.get(position) and reloads, which
     * moves every later row up one position.
     */
    public void delete_note(final  int position)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(getResources().getString(R.string.lang_delete_dlg_title))
                .setMessage( getResources().getString(R.string.lang_delete_confirm))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton( getResources().getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sqlhelper.todo_delete_record(ids.get(position));
                        Functions.showmessage(getResources().getString(R.string.lang_deleted),getApplicationContext());
                        explore_notes(notesAdapter);
                    }
                });

        alertDialogBuilder.setNegativeButton( getResources().getString(R.string.lang_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Opens the timetable for this student's class on today's day. Timetable_activity falls back
     * to its first group code when the class string is empty.
     */
    public void get_timetable(int position)
    {
        Intent i = new Intent(context,Timetable_activity.class);
        i.putExtra("GRP_CD",st_classes.get(position));
        i.putExtra("DAY_NO",Functions.getDayeOfWeek());
        startActivity(i);
    }

    /**
     * Row adapter for the note cards. It holds references to the activity's lists and binds each
     * row's buttons to the callbacks in the outer activity.
     */
    public class notes_adapter extends ArrayAdapter<String> {
        private final Activity context;
        private final ArrayList<String> ids;
        private final ArrayList<String> stnames;
        private  final ArrayList<String> stnos;
        private  final ArrayList<String> stclasses;
        private final ArrayList<String> notes;
        public notes_adapter(Activity context,ArrayList<String> ids,ArrayList<String> stnames,ArrayList<String> stnos,ArrayList<String> stclasses,ArrayList<String> notes) {
            super(context, R.layout.item_note,ids);
            this.context=context;
            this.ids=ids;
            this.stnames=stnames;
            this.stnos = stnos;
            this.stclasses = stclasses;
            this.notes =notes;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            LayoutInflater inflater=context.getLayoutInflater();
            // A fresh row is inflated on every call and the recycled view argument is not reused,
            // so each row starts with the layout's default picture and no earlier listeners.
            View rowView= inflater.inflate(R.layout.item_note, null,true);


            TextView txtTitle = (TextView) rowView.findViewById(R.id.note_item_st_name);
            txtTitle.setText(stnames.get(position));

            txtTitle = (TextView) rowView.findViewById(R.id.note_item_st_no);
            txtTitle.setText(stnos.get(position));

            txtTitle = (TextView) rowView.findViewById(R.id.note_item_class);
            txtTitle.setText(stclasses.get(position));

            TextView note = (TextView) rowView.findViewById(R.id.note_item_note);
            note.setText(notes.get(position));
            // A long press on the note text opens the same edit dialog as the update button.
            // Returning false reports the press as not consumed.
            note.setOnLongClickListener(new View.OnLongClickListener() {
                              @Override
                              public boolean onLongClick(View view) {
                                  edit_note(position);
                                  return false;
                              }
                          }
            );

            ImageView st_img = (ImageView) rowView.findViewById(R.id.note_item_img);
            // The student's picture path comes from the student number. When no file exists, the
            // ImageView keeps whatever the layout sets.
            File file = new File(Functions.get_st_pic_path(st_nos.get(position)));
            if (file.exists()) {
                st_img.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
            st_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the picture and pressing the details button both open the card for
                    // the same student number.
                    Modu_dialogs.Show_st_card( st_nos.get(position),context);
                }
            });


            Button btn = (Button) rowView.findViewById(R.id.note_item_btn_delete);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delete_note(position);
                }
            });

            btn = (Button) rowView.findViewById(R.id.note_item_btn_update);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    edit_note(position);
                }
            });


            btn = (Button) rowView.findViewById(R.id.note_item_btn_timetable);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    get_timetable(position);
                }
            });

            btn = (Button) rowView.findViewById(R.id.note_item_btn_st_details);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Modu_dialogs.Show_st_card( st_nos.get(position),context);
                }
            });
            return rowView;
        };
    }

}
