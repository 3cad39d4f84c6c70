/*
 * Shows the section titles in a plain list built in code, with no layout file, and starts the
 * activity whose class name sits at the tapped row's position.
 */
package com.dalveto.ringtonesmlhero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sound sections by title and opens the chosen one. The sections are
 * opened by class name (R.array.section_classes, in the order of R.array.section_titles).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.section_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes section_classes directly, so both arrays must keep the same length;
        // a class not declared as an activity makes startActivity throw ActivityNotFoundException.
        String className = getResources().getStringArray(R.array.section_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
