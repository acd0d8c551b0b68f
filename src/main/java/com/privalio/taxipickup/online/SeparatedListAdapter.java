package com.privalio.taxipickup.online;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list of sections, each a header row (its title in list_item_simple) followed by the rows of
 * the section's adapter.
 */
public class SeparatedListAdapter extends BaseAdapter
{
	private static final int TYPE_HEADER = 0;
	
	private final ArrayAdapter<String> headers;
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();
	
	public SeparatedListAdapter(Context context)
	{
		headers = new ArrayAdapter<String>(context, R.layout.list_item_simple);
	}
	
	/**
	 * Sections must all be added before the adapter is set on a list, which reads the view type
	 * count only once.
	 */
	public void addSection(String title, Adapter adapter)
	{
		headers.add(title);
		sections.add(adapter);
	}
	
	public boolean isHeader(int position)
	{
		return getItemViewType(position) == TYPE_HEADER;
	}
	
	@Override
	public int getCount()
	{
		int count = 0;
		for (Adapter adapter : sections)
			count += adapter.getCount() + 1;
		return count;
	}
	
	/**
	 * The section's title for a header row.
	 */
	@Override
	public Object getItem(int position)
	{
		for (int i = 0; i < sections.size(); i++)
		{
			Adapter adapter = sections.get(i);
			if (position == 0)
				return headers.getItem(i);
			if (position <= adapter.getCount())
				return adapter.getItem(position - 1);
			position -= adapter.getCount() + 1;
		}
		return null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public int getViewTypeCount()
	{
		int count = 1;
		for (Adapter adapter : sections)
			count += adapter.getViewTypeCount();
		return count;
	}
	
	/**
	 * Headers share type 0; each section's own types follow, offset past the earlier sections'.
	 */
	@Override
	public int getItemViewType(int position)
	{
		int type = 1;
		for (Adapter adapter : sections)
		{
			if (position == 0)
				return TYPE_HEADER;
			if (position <= adapter.getCount())
				return type + adapter.getItemViewType(position - 1);
			position -= adapter.getCount() + 1;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		for (int i = 0; i < sections.size(); i++)
		{
			Adapter adapter = sections.get(i);
			if (position == 0)
				return headers.getView(i, convertView, parent);
			if (position <= adapter.getCount())
				return adapter.getView(position - 1, convertView, parent);
			position -= adapter.getCount() + 1;
		}
		return null;
	}
}
