/*
 * Holds a collection's id and name, fixed at construction, plus an icon that can be set later;
 * hashCode uses only the id while compareTo orders by name ignoring case, so hashing and sorting
 * depend on different fields.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;

public class FlickrCollection implements Serializable, Comparable<FlickrCollection>
{
	private static final long		serialVersionUID	= -6402580143479889486L;

	private String					m_id				= null;
	private String					m_name				= null;
	private String					m_icon				= null;

	public FlickrCollection(String id, String name)
	{
		m_id = id;
		m_name = name;
	}

	public String getId()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}

	public void setIcon(String icon)
	{
		m_icon = icon;
	}

	public String getIcon()
	{
		return m_icon;
	}

	@Override
	public int hashCode()
	{
		return m_id.hashCode();
	}

	@Override
	public int compareTo(FlickrCollection another)
	{
		return m_name.toLowerCase().compareTo(another.getName().toLowerCase());
	}
}
