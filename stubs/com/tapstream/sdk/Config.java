// Stand-in for Tapstream's install-tracking settings (com.tapstream.sdk.Config), which are not
// served. Nothing is tracked here, so the settings are accepted and not kept.
package com.tapstream.sdk;

public class Config {
	public void setInstallEventName(String name) {
	}

	public void setOpenEventName(String name) {
	}
}
