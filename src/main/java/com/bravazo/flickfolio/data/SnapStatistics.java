/*
 * Holds per-size counts as plain data and travels serialized with the objects that carry it. No
 * code here computes or checks the values.
 */
package com.bravazo.flickfolio.data;

import java.io.Serializable;

/**
 * Every count starts at -1, which sets an unfilled field apart from a real zero. The fields are
 * public and written directly.
 */
public class SnapStatistics implements Serializable
{

	/**
	 * A fixed serialVersionUID keeps stored copies readable after the class is rebuilt, as long as
	 * the fields stay compatible.
	 */
	private static final long	serialVersionUID	= 2004989456933147669L;

	public int m_bytes = -1;
	public int m_hits = -1;
	public int m_large = -1;
	public int m_medium = -1;
	public int m_original = -1;
	public int m_small = -1;
	public int m_video1280 = -1;
	public int m_video1920 = -1;
	public int m_video320 = -1;
	public int m_video640 = -1;
	public int m_video960 = -1;
	public int m_X2Large = -1;
	public int m_X3Large = -1;
	public int m_XLarge = -1;
	
}
