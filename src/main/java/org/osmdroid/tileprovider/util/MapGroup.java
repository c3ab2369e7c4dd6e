/*
 * A node in a tree of map menu entries: each group holds an ordered list of map parameter
 * descriptors and, optionally, child groups, plus a parent link fixed at construction. groupType
 * holds one of GROUP_MENUITEM, GROUP_SAME or GROUP_GROUPITEM for lookups and counts, while the
 * one-argument constructor leaves it 0. Parent links let the description be inherited and the
 * display name be built upward. The child list is created lazily, so leaves stays null until the
 * first non-null addGroup.
 */
package org.osmdroid.tileprovider.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MapGroup {
	private String id;
	public final String name;
	protected String iconImg;
	private String iconHiresImg;
	protected List<MapParameterDescriptor> mapParameter;
	private List<MapGroup> leaves;
	protected String description, prefix, moreInfo;
	private final MapGroup parent;
	public static final int GROUP_MENUITEM = 1;
	public static final int GROUP_SAME = 2;
	public static final int GROUP_GROUPITEM = 3;
	private int groupType;

	public MapGroup(MapGroup parent, String name, int groupType) {
		this.parent = parent;
		this.name = name;
		this.groupType = groupType;
		this.init();
	}

	public MapGroup(MapGroup parent) {
		this.parent = parent;
		this.name = "";
		this.init();
	}

	private void init() {
		this.mapParameter = new ArrayList<MapParameterDescriptor>();
	}

	/**
	 * Does not set the child's parent, which comes only from the child's own constructor, so
	 * callers must build the child with this group as parent.
	 */
	public void addGroup(MapGroup leaf) {
		if(leaf != null) {
			if(this.leaves == null) {
				this.leaves = new ArrayList<MapGroup>();
			}

			this.leaves.add(leaf);
		}
	}

	/**
	 * Returns the matching descriptor, paired with the next one when that next one is a forecast
	 * whose id starts with this id. Example: "temp" followed by forecast "temp_fc" returns both,
	 * and followed by a non-forecast it returns only "temp"; no match gives null.
	 */
	public MapParameterDescriptor[] findMapParameter(String id) {
		for(int i = 0; i < mapParameter.size(); ++i) {
			MapParameterDescriptor descriptor = mapParameter.get(i);
			if(descriptor.id != null && descriptor.id.equals(id)) {
				return getMapParameter(i + 1) != null && getMapParameter(i + 1).isForecast() && getMapParameter(i + 1).id() != null && getMapParameter(i + 1).id().startsWith(id) ? new MapParameterDescriptor[]{
						mapParameter.get(i), mapParameter.get(i + 1)} : new MapParameterDescriptor[]{descriptor};
			}
		}
		return null;
	}

	/**
	 * Walks up the parent chain until a non-null description is found; null if none is set
	 * anywhere.
	 */
	public String getDescription() {
		String desc = this.description;

		for(MapGroup group = this.parent; desc == null && group != null; group = group.parent) {
			desc = group.description;
		}

		return desc;
	}

	/**
	 * The hi-res name is derived from iconImg once and then cached, so later setIconName calls do
	 * not change it.
	 */
	public String getIconHiresName() {
		if(iconHiresImg == null) {
			iconHiresImg = MapParameterDescriptor.toHires(iconImg);
		}
		return iconHiresImg;
	}

	public String getIconName() {
		return this.iconImg;
	}

	public String getId() {
		return this.id;
	}

	public List<MapGroup> getLeaves() {
		return this.leaves;
	}

	/**
	 * An index at or past the end returns null instead of throwing, which lets callers loop until
	 * null.
	 */
	public MapParameterDescriptor getMapParameter(int index) {
		return this.mapParameter != null && index < this.mapParameter.size()?this.mapParameter.get(index):null;
	}

	public int getMapParameterCount() {
		return this.mapParameter.size();
	}

	public String getName() {
		return this.name;
	}

	public MapGroup getParent() {
		return this.parent;
	}

	public int getType() {
		return this.groupType;
	}

	public MapGroup groupAt(int index) {
		return this.leaves == null?null:this.leaves.get(index);
	}

	public int groupCount() {
		return this.leaves == null?0:this.leaves.size();
	}

	/**
	 * Each ancestor is put in front, so root "A" with child "B" gives ">> A>> B".
	 */
	public String groupName() {
		StringBuilder buffer = new StringBuilder();

		buffer.append(">> " + this.name);
		for(MapGroup group = this.parent; group != null; group = group.getParent()) {
			buffer.insert(0, ">> " + group.name);
		}

		return buffer.toString();
	}

	/**
	 * True when any direct child has type 2, GROUP_SAME; deeper descendants are not checked.
	 */
	public boolean hasSubitems() {
		if(this.leaves != null) {
			Iterator<MapGroup> iterator = this.leaves.iterator();

			while(iterator.hasNext()) {
				MapGroup group = iterator.next();
				if(group.groupType == 2) {
					return true;
				}
			}
		}

		return false;
	}

	public Collection<MapGroup> leaves() {
		return this.leaves;
	}

	public List<MapParameterDescriptor> mapDescriptors() {
		if(this.mapParameter == null) {
			this.mapParameter = new ArrayList<MapParameterDescriptor>();
		}

		return this.mapParameter;
	}

	/**
	 * The box covers every area of every descriptor; with no areas the result is an all-zero
	 * RectF.
	 */
	public RectF maximumRectangle() {
		RectF rect = new RectF();
		boolean first = true;
		if(this.mapParameter == null) {
			this.mapParameter = new ArrayList<MapParameterDescriptor>();
		}

		Iterator<MapParameterDescriptor> iterator = this.mapParameter.iterator();

		while(iterator.hasNext()) {
			MapParameterDescriptor mp = iterator.next();
			Iterator<MapArea> areaIterator = mp.maps.iterator();

			while(areaIterator.hasNext()) {
				MapArea ma = areaIterator.next();
				RectF bb = ma.maximumRectangle();
				// The first box seeds the result and the rest widen it.
				if(first) {
					rect.set(bb);
					first = false;
				}
				else {
					MapArea.widen(rect, bb);
				}
			}
		}

		return rect;
	}

	/**
	 * Counts this node and every descendant of type 1, GROUP_MENUITEM; a menu-item root with two
	 * menu-item children and one other child gives 3.
	 */
	public int menuItemCount() {
		int count = this.groupType == 1?1:0;
		if(this.leaves != null) {
			for(int i = 0; i < this.leaves.size(); ++i) {
				count += this.menuItemCount(this.leaves.get(i));
			}
		}

		return count;
	}

	public int menuItemCount(MapGroup group) {
		int count = group.groupType == 1?1:0;
		if(group.leaves != null) {
			for(int i = 0; i < group.leaves.size(); ++i) {
				count += this.menuItemCount(group.leaves.get(i));
			}
		}

		return count;
	}

	public void setIconName(String name) {
		this.iconImg = name;
	}

	public void setId(String name) {
		this.id = name;
	}
}
