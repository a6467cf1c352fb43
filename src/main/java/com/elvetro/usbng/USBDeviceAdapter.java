/*
 * Pager adapter that turns a list of device maps (keys "info", "name", "device") into one
 * USBDeviceFragment page each, with the same indicator icon for every page. setData never leaves
 * the list empty: it swaps null or empty input for a single empty map, notifies the pager and
 * calls update on each fragment the manager already holds. getItemPosition makes the pager rebuild
 * every page after each notify.
 */
package com.elvetro.usbng;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.elvetro.eveusb.Device;
import com.elvetro.eveusb.DeviceInfo;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class USBDeviceAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
	
	/**
	 * After setData this always holds at least one map; for the placeholder map, getItem passes
	 * null name, info and device to the fragment.
	 */
	private ArrayList<HashMap<String,Object>> mDeviceDatas;
	private FragmentManager mFragmentManager = null;
    
    public USBDeviceAdapter(FragmentManager fm) {
		super(fm);
		mFragmentManager = fm;
	}
    
    /**
     * Set data for Fragments.
     */
    public void setData(ArrayList<HashMap<String,Object>> deviceDatas) {
    	if ( deviceDatas==null || deviceDatas.size()==0 ) {
    		mDeviceDatas = new ArrayList<HashMap<String,Object>>();
    		mDeviceDatas.add(new HashMap<String, Object>());    		
    	} else {
    		// Keeps the caller's list itself, not a copy.
    		mDeviceDatas = deviceDatas;
    	}
    	
    	// Notify adapter has gotten new data.
    	notifyDataSetChanged();
    	
    	// Need to update opened fragments too.
    	refreshFragments();
    	
    }

	private void refreshFragments() {
		List<Fragment> fragments = mFragmentManager.getFragments();
    	if ( fragments!= null ) {
    		for (int i=0; i < fragments.size(); i++) {    			
    			USBDeviceFragment usbFragment = (USBDeviceFragment)fragments.get(i);
    			// Null slots in the manager's list are skipped.
    			if ( usbFragment!=null ) {
    				usbFragment.update();
    			}
    		}
    	}
	}

    @Override
	public Fragment getItem(int position) {
    	HashMap<String,Object> deviceData = mDeviceDatas.get(position);
    	DeviceInfo info = (DeviceInfo)deviceData.get("info");
    	String deviceName = (String)deviceData.get("name");
    	Device device = (Device) deviceData.get("device");
    	return USBDeviceFragment.newInstance(deviceName, info,device);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String deviceName = (String)mDeviceDatas.get(position).get("name");
		return deviceName;        
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // Reporting every page as gone makes the pager drop and recreate its fragments on each
	    // notifyDataSetChanged, so pages show new data even when the count is unchanged.
	    return PagerAdapter.POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mDeviceDatas == null ? 0 : mDeviceDatas.size();
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.viewpager_indicator;
	}

}
