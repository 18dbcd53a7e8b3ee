/*
 * Getter and setter for an activity's tag filter string.
 */
package com.bravazo.flickfolio;

public interface ITagFilterActivity {
    public void setTagFilter(String tagFilter);
    public String getTagFilter();
}
