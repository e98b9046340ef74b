/*
 * Lists the link types defined in the bundled raw links resource and returns the tapped one under
 * the extra linktype. onCreate parses that XML with SAX listeners, creating one LinkType per
 * links/link element from its name attribute and filling in its link from the element's text. The
 * adapter is installed only after parsing succeeds.
 */
package de.peldato.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import de.peldato.android.R;
import de.peldato.android.adapter.LinkTypeAdapter;
import de.peldato.android.data.LinkType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ChooseLinkTypeActivity extends SherlockListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            final List<LinkType> list = new ArrayList<LinkType>();
            RootElement root = new RootElement("links");
            root.getChild("link").setTextElementListener(new TextElementListener() {

                @Override
                public void start(Attributes attributes) {
                    LinkType lt = new LinkType();
                    lt.name = attributes.getValue("name");
                    list.add(lt);
                }

                @Override
                public void end(String body) {
                    // end follows the start of the same element, so the last entry in the list is
                    // the one that start created.
                    list.get(list.size() - 1).link = body;
                }
            });
            InputStream in = getResources().openRawResource(R.raw.links);
            try {
                // The stream is parsed as UTF-8, and the finally closes it even when parsing
                // throws.
                Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            } finally {
                in.close();
            }
            // If anything above throws, this line is skipped and the list stays without an
            // adapter.
            setListAdapter(new LinkTypeAdapter(this, list));
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "Error loading link types", ex);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // get the selected link type and send it back
        LinkType item = (LinkType) getListAdapter().getItem(position);
        // The LinkType from the adapter is returned as it is.
        setResult(Activity.RESULT_OK, new Intent().putExtra("linktype", item));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // just finish on action bar home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
