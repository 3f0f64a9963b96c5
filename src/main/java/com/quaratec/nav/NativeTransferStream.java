/*
 * Holds typed values on a last-in, first-out stack, so values come back in the reverse of the
 * order they were pushed. Each pop removes the top value; if it has the wrong type, the pop
 * returns 0, 0.0f or an empty string instead.
 */
package com.quaratec.nav;

import com.quaratec.nav.utils.LogWrap;

import java.util.Stack;

public class NativeTransferStream {

	private static final String TAG = "NativeTransferStream";
	
	/**
	 * On an empty stack, pop throws EmptyStackException, which reaches the caller.
	 */
	private Stack<Object> objects = new Stack<Object>();
	
	public void pushInt(int val) { objects.push(val); }
	public void pushFloat(float val) { objects.push(val); }
	public void pushString(String val) { objects.push(val); }

	public int popInt() {
		try {
			Object obj = objects.pop();
			if (obj instanceof Integer) {
				return (Integer)obj;
			}		
		} catch (ClassCastException ex) {
			LogWrap.i(TAG, ex.toString());
		}
		return 0;
	}
	
	public float popFloat() {
		try {
			Object obj = objects.pop();
			if (obj instanceof Float) {
				return (Float)obj;
			}
		} catch (ClassCastException ex) {
			LogWrap.i(TAG, ex.toString());
		}
		
		return 0.0f;
	}
	
	public String popString() {
		try {
			Object obj = objects.pop();
			if (obj instanceof String) {
				return (String)obj;
			}		
		} catch (ClassCastException ex) {
			LogWrap.i(TAG, ex.toString());
		}
		return ""; 
	}
}
