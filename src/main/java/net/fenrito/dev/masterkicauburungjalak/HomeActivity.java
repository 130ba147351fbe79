/*
 * Builds a plain ListView in code with no layout file. Titles come from string resources, and a
 * tap starts the activity whose class name is the package name plus the matching SCREENS entry.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity 000"), the launcher and the parent of the five audio screens: it lists
 * them by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity
{
    /**
     * SCREENS and TITLES are parallel: index i of one must match index i of the other. Each name
     * must be an activity class in this package, or startActivity throws
     * ActivityNotFoundException.
     */
    static final String[] SCREENS =
    {
        "Audio492269", "Audio492281", "Audio492284", "Audio492312", "Audio492314"
    };

    static final int[] TITLES =
    {
        R.string.Audio492269_activity_title, R.string.Audio492281_activity_title, R.string.Audio492284_activity_title,
        R.string.Audio492312_activity_title, R.string.Audio492314_activity_title
    };

    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for(int i = 0; i < SCREENS.length; i++)
        {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id)
            {
                // The list position indexes SCREENS directly because the adapter holds the titles
                // in the same order; for example, position 4 opens Audio492314.
                startActivity(new Intent().setClassName(HomeActivity.this, getPackageName() + "." + SCREENS[_position]));
            }
        });
        setContentView(list);
    }
}
