/*
 * Serializable highlight entry pairing a numeric id and key with a type string, for which
 * TYPE_FEATURED and TYPE_RANDOM are the predefined values; all three are fixed at construction and
 * read through getters.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;

public class SnapHighlight implements Serializable {
	private static final long serialVersionUID = 845801780870483381L;
	private int m_id = 0;
	private String m_key = null;
	private String m_type = null;

	public static final String TYPE_FEATURED = "Featured";
	public static final String TYPE_RANDOM = "Random";

	public SnapHighlight(int id, String key, String type) {
		super();
		m_id = id;
		m_key = key;
		m_type = type;
	}

	public int getId() {
		return m_id;
	};

	public String getKey() {
		return m_key;
	}

	public String getType() {
		return m_type;
	}
}
