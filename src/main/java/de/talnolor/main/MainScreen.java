/*
 * Shows the app's sections as a list, taking labels and stack keys from two parallel resource
 * arrays, and opens the stack whose key is at the tapped position.
 */
package de.talnolor.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.talnolor.android.tim.R;
import de.talnolor.framework.MessageStrings;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

/**
 * Start page: one entry per section of the app; an entry opens its section.
 */
public class MainScreen extends TalnolorFragment implements AdapterView.OnItemClickListener {
	private String[] keys;

	public MainScreen(TalnolorContext talnolorContext) {
		super(talnolorContext);
	}

	@Override
	public void onCreateContent() {
		if (getContentView() == null) {
			// keys is kept in a field because onItemClick maps a position back to it; both arrays
			// need the same length and order, or a tap opens the wrong stack or fails.
			keys = talnolorContext.getContext().getResources().getStringArray(R.array.haf_nav_stacknames);
			String[] labels = talnolorContext.getContext().getResources().getStringArray(R.array.haf_nav_titles);
			for (int i = 0; i < labels.length; i++) {
				// Each resource entry is a message key, replaced in place by its text before the
				// adapter receives the array.
				labels[i] = MessageStrings.get(labels[i]);
			}
			ListView list = new ListView(talnolorContext.getContext());
			list.setAdapter(new ArrayAdapter<String>(talnolorContext.getContext(), android.R.layout.simple_list_item_1, labels));
			list.setOnItemClickListener(this);
			setContentView(list);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		talnolorContext.getTalnolorApp().openStack(keys[position]);
	}
}
