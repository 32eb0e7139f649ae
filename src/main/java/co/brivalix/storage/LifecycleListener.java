/*
 * Offers onStart and onStop hooks whose bodies are empty, so calling them does nothing.
 */
package co.brivalix.storage;

public class LifecycleListener {
	public void onStart() {
		
	}
	
	public void onStop() {
	}
}
