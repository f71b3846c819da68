/*
 * Binder subclass constructed from an ILBLEManagerService; it keeps no state of its own.
 */
package hk.teldato.ble;

import android.os.Binder;

public class ILBLEManagerBinderInternal extends Binder {
	public ILBLEManagerBinderInternal(ILBLEManagerService service){
		// nothing here for now
	}
	
	public ILBLEManagerService getService(){
		return null;
	}

}
