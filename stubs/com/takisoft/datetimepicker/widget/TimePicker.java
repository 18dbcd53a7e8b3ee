// Stand-in for takisoft's datetimepicker TimePicker, which no registry serves: the platform's time picker.
package com.takisoft.datetimepicker.widget;

import android.content.Context;

public class TimePicker extends android.widget.TimePicker
{
	public TimePicker(Context context)
	{
		super(context);
	}
}
