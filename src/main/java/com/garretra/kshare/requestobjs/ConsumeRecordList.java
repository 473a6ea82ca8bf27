/*
 * Holds a list of consumption records for one uid together with server paging counters.
 * refreshPage and getNextPage issue the consume-list request through the inherited doAPI, and
 * records are added through add.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConsumeRecordList extends RequestObj implements Serializable{
	
	private static final long serialVersionUID = -9121509006757621122L;
	private List<ConsumeRecord> mConsumeRecords = null;
	public int total = 0;
	public int count = 20;
	public int page_count = 1;
	public int page = 0;
	public int page_next = 1;
	public int page_previous = 0;
	public int offset = 0;
	public int limit = 20;
	public String uid = "";

	// 标识是否是初次加载
	public boolean isFirstLoading = true;

	
	public ConsumeRecordList(String uid)
	{
		mConsumeRecords = new ArrayList<ConsumeRecord>();
		this.uid = uid;
	}
	
	/**
	 * Copies only the paging counters into dest and returns it; the record list, uid and
	 * isFirstLoading stay as they were in dest.
	 */
	public static ConsumeRecordList copy(ConsumeRecordList src, ConsumeRecordList dest)
	{
		dest.total = src.total;
		dest.count = src.count;
		dest.page_count = src.page_count;
		dest.page = src.page;
		dest.page_next = src.page_next;
		dest.page_previous = src.page_previous;
		dest.offset = src.offset;
		dest.limit = src.limit;
		
		return dest;
	}
	
	public void refreshPage()
	{
		this.page_next = 1;
		this.isFirstLoading = true;
		this.clear();
		this.getNextPage();
	}
	
	public boolean canDoNext()
	{
		// More pages remain while page is below page_count: the initial page 0 with page_count 1
		// gives true.
		return (this.page_count > this.page);
	}
	
	public void getNextPage()
	{
		this.doAPI(APIKey.APIKey_GetConsumeList);
	}

	public void add(ConsumeRecord mConsumeRecord)
	{
		this.mConsumeRecords.add(mConsumeRecord);
	}
	
	public void clear()
	{
		this.mConsumeRecords.clear();
	}
	
	public List<ConsumeRecord> getList()
	{
		return this.mConsumeRecords;
	}
	
	/**
	 * index must lie within 0..size-1, and getLast needs at least one record; otherwise the
	 * underlying List throws.
	 */
	public ConsumeRecord get(int index)
	{
		return this.mConsumeRecords.get(index);
	}
	
	public ConsumeRecord getLast()
	{
		return this.mConsumeRecords.get(this.mConsumeRecords.size() - 1);
	}
	
	public int length()
	{
		return this.mConsumeRecords.size();
	}

}
