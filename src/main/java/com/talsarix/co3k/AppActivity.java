package com.talsarix.co3k;

import android.os.Bundle;

import com.elneria.jni.CToJava;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: binds the native bridge to itself.
 */
public class AppActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Done after super.onCreate so the bridge only ever holds an activity the base class has
		// already set up.
		CToJava.setActivity(this);
	}
}
