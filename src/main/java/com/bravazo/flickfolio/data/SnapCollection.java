/*
 * Named collection identified by id, with an optional icon set after construction; it hashes by id
 * and sorts by name ignoring case.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;

public class SnapCollection implements Serializable, Comparable<SnapCollection> {
	private static final long serialVersionUID = -6402580143479889486L;
	private String m_id = null;
	private String m_name = null;
	private String m_icon = null;

	public SnapCollection(String id, String name) {
		super();
		m_id = id;
		m_name = name;
	}

	public String getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public void setIcon(String icon) {
		m_icon = icon;
	}

	public String getIcon() {
		return m_icon;
	}

	@Override
	public int hashCode() {
		// The hash follows the id alone, so collections sharing an id hash alike whatever their
		// names.
		return m_id.hashCode();
	}

	@Override
	public int compareTo(SnapCollection bucket1) {
		return this.m_name.toLowerCase().compareTo(bucket1.getName().toLowerCase());
	}
}
