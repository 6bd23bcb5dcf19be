/*
 * Adapter for lists and drop-downs that shows each item's toString as text, an icon from a
 * parallel int array and a selected state from a parallel boolean array. getView and
 * getDropDownView both go through createView, using the main layout or the layout stored by
 * setDropDownViewResource. Items, icons and selection are indexed by the same position and are
 * swapped together through updateItems. The base ArrayAdapter keeps the constructor's list, but
 * getCount and getItem read _objects, so counts follow updateItems.
 */
package com.jalnorel.struiknature.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorel.struiknature.R;
import com.jalnorel.struiknature.utils.GraphicsUtils;

import java.util.List;

public class TwoLineIconArrayAdapter<T> extends ArrayAdapter<T> {

    private Context _context;
    private int _resource;
    /**
     * Stays 0 until setDropDownViewResource is called; getDropDownView inflates with this value.
     */
    private int _dropDownResource;
    private int _text1Resource;
    private int _text2Resource;
    private int _iconResource;
    private LayoutInflater _inflater;

    private List<T> _objects;

    /**
     * Indexed by position without a length check whenever the layout has an icon view, so it needs
     * one entry per item.
     */
    private int[] _icons;
    private boolean[] _selected;


    public TwoLineIconArrayAdapter(Context context, int resource, int textViewResourceId, int text2ViewResourceId, int iconViewResourceId, List<T> objects, int[] icons, boolean[] selected) {
        super(context, resource, textViewResourceId, objects);

        _context = context;
        _resource = resource;
        _text1Resource = textViewResourceId;
        _text2Resource = text2ViewResourceId;
        _iconResource = iconViewResourceId;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _objects = objects;

        _icons = icons;
        _selected = selected;
    }

    /**
     * Replaces the items, icons and selection, and tells the list to redraw.
     */
    public void updateItems(List<T> objects, int[] icons, boolean[] selected) {
        _objects = objects;
        _icons = icons;
        _selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _objects.size();
    }

    @Override
    public T getItem(int position) {
        return _objects.get(position);
    }

    private View createView(int position, int resource, View convertView, ViewGroup parent) {
        if(null == convertView) {
            convertView = _inflater.inflate(resource, parent, false);
        }

        // Selection applies only when the array length equals the item count; with 3 items and a
        // 2-entry array every row shows as unselected.
        boolean selected = _selected != null && _selected.length == _objects.size()  ? _selected[position] : false;
        convertView.setSelected(selected);

        ImageView imageView = ((ImageView) convertView.findViewById(_iconResource));
        if(imageView != null) {
            Drawable icon = GraphicsUtils.getDrawable(_context, _icons[position], selected, true);
            // A null icon leaves whatever drawable a recycled view already had.
            if(icon != null)
                imageView.setImageDrawable(icon);
        }

        TextView text1 = (TextView) convertView.findViewById(_text1Resource);
        text1.setText(_objects.get(position).toString());
        text1.setSelected(selected);

        if (selected) {
            // Selected rows use the accent color and others the secondary text color; API 23 and
            // later use the theme-aware overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text1.setTextColor(_context.getResources().getColor(R.color.colorAccent,_context.getTheme()));
            } else {
                text1.setTextColor(_context.getResources().getColor(R.color.colorAccent));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text1.setTextColor(_context.getResources().getColor(android.R.color.secondary_text_light,_context.getTheme()));
            } else {
                text1.setTextColor(_context.getResources().getColor(android.R.color.secondary_text_light));
            }
        }

        TextView text2 = (TextView) convertView.findViewById(_text2Resource);
        // The second text line is always hidden.
        text2.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        // Not passed to the base class; only stored for getDropDownView.
        _dropDownResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, _resource, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, _dropDownResource, convertView, parent);
    }
}
