package com.talbemex.dis.camera;

import com.talbemex.dms.DMSIImageSource;

/**
 *  Allows for control of pulling images from and attaching source to DMS instance.
 *
 */
public class DISImageSource extends DMSIImageSource {
	
	/**
	 * Each override only delegates to DMSIImageSource, so behaviour matches the parent while these
	 * methods are declared on this class.
	 */
	@Override
	public void start () {
		super.start();
	}
	
	@Override
	public void stop () {
		super.stop();
	}
	
	@Override
	public boolean attachToDMS() {
		return super.attachToDMS();
	}
	
	@Override
	public void detachFromDMS () {
		super.detachFromDMS();
	}
	
	@Override
	public int getCurrentFrameRate () {
		return super.getCurrentFrameRate();
	}
	
	@Override
	public void setCurrentFrameRate (int rate) {
		super.setCurrentFrameRate(rate);
	}
}
