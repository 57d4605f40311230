/*
 * A ListView subclass whose three constructors only pass their arguments to the matching ListView
 * constructors, adding no behaviour of its own.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DeviceList extends ListView
{
	public DeviceList( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	public DeviceList( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public DeviceList( Context context )
	{
		super( context );
	}
}
