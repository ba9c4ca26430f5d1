package com.velrelia.gpsdk;

public final class R {
	
	private R() {
	}
}
