package com.telnolor.cyberlink.views;

import android.content.Context;
import android.util.AttributeSet;

import com.aretha.slidemenu.SlideMenu;

/**
 * The settings slide menu of the main screen: its first child is the content, the second the
 * settings menu.
 */
public class Slider extends SlideMenu {
	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
