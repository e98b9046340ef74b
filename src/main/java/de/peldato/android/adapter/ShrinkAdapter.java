package de.peldato.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.peldato.android.R;
import de.peldato.android.data.Shrink;
import de.peldato.android.data.ShrinkGroup;

import java.util.List;

/** Lists the shrink groups with their shrinks as children; the saved shrink shows a tick */
public class ShrinkAdapter extends BaseExpandableListAdapter {
	private final LayoutInflater mInflater;
	private final List<ShrinkGroup> mGroups;
	/** Name of the saved shrink, null when none is saved */
	private final String mSavedName;

	public ShrinkAdapter(Context context, List<ShrinkGroup> groups, String savedName) {
		mInflater = LayoutInflater.from(context);
		mGroups = groups;
		mSavedName = savedName;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).shrinks.size();
	}

	@Override
	public ShrinkGroup getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Shrink getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).shrinks.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).name);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_shrink, parent, false);
		Shrink shrink = getChild(groupPosition, childPosition);
		((TextView) view.findViewById(R.id.name)).setText(shrink.name);
		((TextView) view.findViewById(R.id.resolution)).setText(shrink.width + " x " + shrink.height);
		view.findViewById(R.id.tick).setVisibility(shrink.name.equals(mSavedName) ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// children must be selectable, or the list never reports a child click
		return true;
	}
}
