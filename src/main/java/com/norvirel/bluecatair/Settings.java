/*
 * Lets the user pick a city: a bare ListView built in code lists the cities array resource, and
 * tapping a row stores that row's city number under key "city" in the "city" preferences, then
 * closes the screen.
 */
package com.norvirel.bluecatair;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is inflated; this list becomes the whole content view, set once the adapter
        // and listener are attached.
        ListView list = new ListView(this);
        list.setAdapter(ArrayAdapter.createFromResource(this, R.array.cities,
                android.R.layout.simple_list_item_1));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the site numbers its cities from 1, in the array's order
                getSharedPreferences("city", MODE_PRIVATE).edit().putString("city", "" + (position + 1)).commit();
                // commit() writes synchronously, so the number is stored before the screen closes;
                // tapping position 1 stores "2".
                finish();
            }
        });
        setContentView(list);
    }
}
