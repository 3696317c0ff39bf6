package com.evtavio.mobile.entities;

import java.util.List;

/**
 * One page of a list answer: Data is this page, TotalCount all matches, CurrentCount this page's count.
 */
public class ListResultVo<T> {
	public List<T> Data;
	public int TotalCount;
	public int CurrentCount;
}
