/*
 * A category node. It is Serializable so that a list of nodes can travel as an intent extra.
 * subCategories nests the tree, and HasChildren marks nodes that open another level.
 */
package com.evtavio.mobile.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryVo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String Cid;
	public String Name;
	public String Desc;
	public String Picture;
	public boolean HasChildren;
	public ArrayList<CategoryVo> subCategories;
}
