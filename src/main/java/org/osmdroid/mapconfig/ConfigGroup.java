/*
 * Forms one node of a configuration tree, keeping a link to its parent, a list of child groups and
 * a list of forecast sources. Zoom bounds are found by recursing down through the children, while
 * the path string and the description are found by walking up through the parents. The child list
 * stays null until the first addGroup, so callers of getGroups must handle null.
 */
package org.osmdroid.mapconfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConfigGroup {

	private String id;
	private List<ConfigGroup> groups;
	public final String name;
	private final ConfigGroup parent;
	protected String description;
	protected String moreInfo;
	protected String prefix;
	protected String iconImg;
	private String iconHiresImg;
	private int groupType;

	protected List<ForecastSource> layers;

	public ConfigGroup(final ConfigGroup parent, final String myName, final int groupType)
	{
		this.parent = parent;
		name = myName;
		this.groupType = groupType;
		init();
	}
	
	/**
	 * With this constructor name is empty and groupType stays 0.
	 */
	public ConfigGroup(final ConfigGroup parent) {
		this.parent = parent;
		name = "";
		init();
	}

	private void init()
	{
		layers = new ArrayList<ForecastSource>();
	}

	/**
	 * Takes the highest min zoom over this group's layers and, recursively, all descendant groups,
	 * starting from 0; layers at 3 and 5 plus a child reporting 7 give 7.
	 */
	public int getMaxMinZoom() {
		int minZoom = 0;
		for (ForecastSource layer : layers) {
			minZoom = layer.getMinZoom() > minZoom ? layer.getMinZoom() : minZoom;
		}
		if (groups != null) {
			for (ConfigGroup g : groups) {
				if (g.getMaxMinZoom() > minZoom) {
					minZoom = g.getMaxMinZoom();
				}
			}
		}
		return minZoom;
	}
	
	public int getMaxMaxZoom() {
		int maxZoom = 0;
		for (ForecastSource layer : layers) {
			maxZoom = layer.getMaxZoom() > maxZoom ? layer.getMaxZoom() : maxZoom;
		}
		if (groups != null) {
			for (ConfigGroup g : groups) {
				if (g.getMaxMaxZoom() > maxZoom) {
					maxZoom = g.getMaxMaxZoom();
				}
			}
		}
		return maxZoom;
	}
	
	public ConfigGroup getParent() {
		return parent;
	}

	/**
	 * Builds the path from the root down by prepending each ancestor, showing a null name as root;
	 * a group named wind under a parent named weather gives ">> weather>> wind".
	 */
	public String getGroupPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(">> " + name);
		ConfigGroup g = this.parent;
		while(g != null) {
			sb.insert(0, ">> " + (g.name != null ? g.name : "root"));
			g = g.getParent();
		}
		return sb.toString();
	}

	public List<ForecastSource> getLayers() {
		if (layers == null) {
			layers = new ArrayList<ForecastSource>();
		}
		return layers;
	}

	public boolean hasChildOfType2() {
		if (this.groups == null) return false;
		Iterator<ConfigGroup> it = groups.iterator();
		while (it.hasNext()) {
			if (it.next().groupType == 2) return true;
		}
		return false;
	}

	public List<ConfigGroup> getGroups() {
		return groups;
	}

	public int getLayerCount() {
		return layers.size();
	}

	public String getIconImg() {
		return iconImg;
	}

	/**
	 * The hi-res name is derived from iconImg on first call and then kept, so a later setIconImg
	 * does not change it.
	 */
	public String getIconHiresImg() {
		if (iconHiresImg == null)
			iconHiresImg = ForecastSource.withRetinaSuffix(iconImg);
		return iconHiresImg;
	}

	public void addGroup(ConfigGroup node) {
		if (node != null) {
			if (groups == null) {
				groups = new ArrayList<ConfigGroup>();
			}
			groups.add(node);
		}
	}

	public void setIconImg(String url) {
		this.iconImg = url;
	}

	/**
	 * Falls back to the nearest ancestor that has a description, and returns null when none does.
	 */
	public String getDescription() {
		String desc = this.description;
		ConfigGroup p = this.parent;
		while (desc == null && p != null) {
			desc = p.description;
			p = p.parent;
		}
		return desc;
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return groupType;
	}

	/**
	 * Returns null only when there are no children; an index outside an existing list throws.
	 */
	public ConfigGroup getGroup(int idx) {
		return this.groups == null ? null : this.groups.get(idx);
	}

	/**
	 * An index past the end yields null, which callers use to stop scanning.
	 */
	public ForecastSource getLayer(int index) {
		return this.layers == null || index >= this.layers.size() ? null : this.layers.get(index);
	}

	public int groupCount() {
		return this.groups == null ? 0 : this.groups.size();
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		String ls = System.getProperty("line.separator");
		
		buf.append(getClass().getName()).append(" Object {").append(ls);

		buf.append(" name: ").append(name);
		buf.append(" id: ").append(id);
		buf.append(" groupType: ").append(groupType);
		buf.append(" description: ").append(description);
		buf.append(" moreInfo: ").append(moreInfo);
		buf.append(" prefix: ").append(prefix);
		buf.append(" iconImg: ").append(iconImg);
		buf.append(" iconHiresImg: ").append(iconHiresImg);
		buf.append(" leaves: ").append(groups != null ? groups : "null");
		buf.append(" has parent: ").append(parent != null);
		buf.append(" >>groupName: "+getGroupPath());
		buf.append("}");

		return buf.toString();
	}
}
