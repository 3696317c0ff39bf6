/*
 * A product entry. Field names match the JSON keys Gson reads. getNormalPicture returns Picture
 * unchanged.
 */
package com.evtavio.mobile.entities;

public class ProductVo {
	public String ProductId;
	public String Name;
	public String Price;
	public int SaleCount;
	public String Picture;
	public String Url;

	public String getNormalPicture() {
		return Picture;
	}
}
