/*
 * Holds a drawer row's label, icon resource id and badge count, which starts at 0; DrawerAdapter
 * reads the package-private getters when it binds rows.
 */
package com.m123.chat.android.library.adapter;

public class DrawerItem {
	private String label;
	private int iconResID;
	private int countBadge;
	
	public DrawerItem ( String label, int iconResID ) {
		this.label = label;
		this.iconResID = iconResID;
		this.countBadge = 0;
	}

	public String getLabel() {
		return label;
	}

	int getIconResID () {
		return iconResID;
	}
	
	int getCountBadge () {
		return countBadge;
	}
	public void setCountBadge(int countBadge) {
		this.countBadge = countBadge;
	}
}
