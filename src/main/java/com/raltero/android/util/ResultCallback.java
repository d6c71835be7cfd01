/*
 * Declares a one-method callback interface that receives a single result of generic type K.
 */
package com.raltero.android.util;

public interface ResultCallback<K> {
	
	public void onResult(K result);
}
