/*
 * Serializable holder of extra user figures, all kept as strings: points, grade, balance and
 * pending order and coupon counts.
 */
package com.evtavio.mobile.entities;

import java.io.Serializable;

public class UserInfoExtraVo implements Serializable{

	private static final long serialVersionUID = 1L;

	public String UID;

	public String Points;

	public String GradeId;

	public String picture;
	public String RealName;
	public String Balance;

	public String WaitFinishCount;
	public String WaitPayCount;
	public String couponsCount;

}
