package com.quavavia.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quavavia.commons.R;

/**
 * '-', the value and '+' in a row. The value, typed or stepped, stays within the range (1 to 99
 * until setRange is called).
 */
public class HorizontalNumberPicker extends LinearLayout
{
	private EditText _text;
	private int _min = 1;
	private int _max = 99;
	private int _value = 1;
	
	public HorizontalNumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.horizontal_number_picker, this, true);
		_text = (EditText)findViewById(R.id.edit_text);
		
		findViewById(R.id.btn_minus).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setValue(getValue() - 1);
			}
		});
		findViewById(R.id.btn_plus).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setValue(getValue() + 1);
			}
		});
		
		setValue(_value);
	}
	
	public void setRange(int min, int max)
	{
		_min = min;
		_max = max;
		setValue(getValue());
	}
	
	public void setValue(int value)
	{
		_value = Math.max(_min, Math.min(_max, value));
		_text.setText(String.valueOf(_value));
	}
	
	/**
	 * The typed value, clamped to the range; text that is not a number gives the last value set.
	 */
	public int getValue()
	{
		try
		{
			return Math.max(_min, Math.min(_max, Integer.parseInt(_text.getText().toString().trim())));
		}
		catch (NumberFormatException ex)
		{
			return _value;
		}
	}
}
