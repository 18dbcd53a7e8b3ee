/*
 * Read-only holder for a highlight's numeric id, key and type, all fixed by the constructor.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;

public class SmugHighlight implements Serializable
{
	private static final long		serialVersionUID	= 845801780870483381L;

	/**
	 * Named type values; the constructor accepts any type string without checking it against
	 * these.
	 */
	public final static String TYPE_FEATURED = "Featured";
	public final static String TYPE_RANDOM = "Random";

	private int					m_id				= 0;
	private String				m_key				= null;
	private String				m_type				= null; 		

	public SmugHighlight(int id, String key, String type)
	{
		m_id = id;
		m_key = key;
		m_type = type;
	}

	public int getId()
	{
		return m_id;
	}

	public String getKey()
	{
		return m_key;
	}

	public String getType()
	{
		return m_type;
	}
}
