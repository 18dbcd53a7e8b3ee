/*
 * Single reload hook, used by the group list's menu and dialog.
 */
package com.bravazo.flickfolio;

public interface IRefresh {
	public void refresh();
}
