/*
 * Passes the service to the base binder and keeps its own typed reference. getService can then
 * return the full package's ILBLEManagerService without a cast.
 */
package hk.teldato.ble;

import hk.teldato.ble.full.ILBLEManagerService;

/**
 * The local binder of the full manager: clients in this process take the service from it.
 */
public class ILBLEManagerFullBinder extends ILBLEManagerBinderInternal {
	private final ILBLEManagerService service;

	public ILBLEManagerFullBinder(ILBLEManagerService service) {
		super(service);
		this.service = service;
	}

	@Override
	public ILBLEManagerService getService() {
		return service;
	}
}
