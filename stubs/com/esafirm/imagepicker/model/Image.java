// Stand-in for esafirm's imagepicker Image, which no registry serves: a picked photo or video and its file.
package com.esafirm.imagepicker.model;

public class Image
{
	private final String name;
	private final String path;

	public Image(String name, String path)
	{
		this.name = name;
		this.path = path;
	}

	public String getName() { return name; }
	public String getPath() { return path; }
}
