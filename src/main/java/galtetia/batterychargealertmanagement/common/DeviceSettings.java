/*
 * Reads and changes system settings for the screen timeout, brightness and brightness mode, the
 * master account sync and the Bluetooth adapter. Screen values go through Settings.System with the
 * content resolver of the stored context. Sync goes through static ContentResolver calls. Almost
 * every call swallows its exceptions, so a write the system refuses, such as one made without
 * permission to change system settings, leaves the value unchanged without any signal.
 */
package galtetia.batterychargealertmanagement.common;

import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class DeviceSettings {
	/**
	 * Fetched once when the class loads and shared by every instance; each Bluetooth method checks
	 * it for null first.
	 */
	private static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private Context context;
	
	public DeviceSettings(Context context) {
		this.context = context;
	}

	/**
	 * The 15000 ms default is returned both when the setting is absent and when the read throws.
	 */
	public int getScreenOffTimeout() {
		int nOffTimeout = 15000;
		
		try {
			nOffTimeout = Settings.System.getInt(this.context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
			
		} catch (Exception e) {
		}
		
		return nOffTimeout;
	}
	
	/**
	 * Returns 0 when the setting is missing. The value is an integer held in a float, and
	 * setScreenBrightness truncates it back with (int), so 127.9 would be stored as 127.
	 */
	public float getScreenBrightness() {
		float nCurBrightness = 0;
		
		try {
			nCurBrightness = Settings.System.getInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			
		} catch (Settings.SettingNotFoundException e) {
		}
		
		return nCurBrightness;
	}
	
	public void setScreenOffTimeout(int nOffTimeout) {
		
		try {
			Settings.System.putInt(this.context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, nOffTimeout);
		
		} catch (Exception e) {
		}
	}
	
	public void setScreenBrightness(float nLevel) {
		
		try {
			Settings.System.putInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)nLevel);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Writes a fixed brightness of 10 whatever the current mode is.
	 */
	public void setLowBrightness() {
		try {
			Settings.System.putInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * False when the mode setting is missing or set to anything other than automatic.
	 */
	public boolean isAutoBrightness() {
		boolean ret = false;
		int mode = 0;

		try {
	        mode = Settings.System.getInt(this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

	        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
	        	ret = true;
	        }
		} catch (Settings.SettingNotFoundException e) {
		}
		
		return ret;
	}
	
	public void setAutoBrightnessMode() {
		try {
			Settings.System.putInt(this.context.getContentResolver(), 
					Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);            
			
		} catch (Exception e) {
		}
	}
	
	public void setManualBrightnessMode() {
		try {
			Settings.System.putInt(this.context.getContentResolver(), 
					Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * False when the read throws.
	 */
	public boolean isMasterSyncEnabled() {
		boolean ret = false;
		
		try {
			@SuppressWarnings("unused")
			AccountManager am = AccountManager.get(this.context);
			
			ret = ContentResolver.getMasterSyncAutomatically();
			
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	public void enableMasterSync() {
		try {
	        ContentResolver.setMasterSyncAutomatically(true);
	            
		} catch (Exception e) {
		}
	}

	public void disableMasterSync() {
		try {
	        ContentResolver.setMasterSyncAutomatically(false);
	            
		} catch (Exception e) {
		}
	}
	
	public boolean isBluetoothEnabled() {
		boolean ret = false;
		
		try {
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			    ret = true;
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Disables the adapter whatever its current state, and the result of disable() is not checked;
	 * enableBluetooth does the same with enable().
	 */
	public void disableBluetooth() {
		
		if (bluetoothAdapter != null) {
			bluetoothAdapter.isEnabled();
			bluetoothAdapter.disable();
		}
	}
	
	public void enableBluetooth() {
		// devices without Bluetooth have no default adapter
		if (bluetoothAdapter != null) {
			bluetoothAdapter.isEnabled();
			bluetoothAdapter.enable();
		}
		
	}
}
