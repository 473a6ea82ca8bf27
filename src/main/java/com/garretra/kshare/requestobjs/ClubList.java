/*
 * Keeps a page of clubs fetched through the inherited request machinery and exposes it to
 * SearchCommonActivity through the CommonSearch callbacks, which forward to the list's own paging
 * methods. parseClubList appends parsed clubs, while refreshPage and getNextPage clear the list
 * and move the Page cursor. Only the Search type actually issues a request, and setKey stores the
 * search term in searchName.
 */
package com.garretra.kshare.requestobjs;

import cn.symetix.gallavia.ui.SearchCommonActivity;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubList extends RequestObj implements Serializable, SearchCommonActivity.CommonSearch<Club>{
	private static final long serialVersionUID = 7015212083496989045L;
	public List<Club> mClubs = null;
	public Page mPage = new Page();
	
	public String mTitle = "";
	
	public GuangChang.Item item = null;
	public GuangChang guangChangHead = null;
	public String searchName = null;
	public enum ClubListType{Search,TopHot,Normal}
	private ClubListType mType = ClubListType.Normal;
	
	public ClubList(ClubListType type)
	{
		mClubs = new ArrayList<Club>();
		mType = type;
	}
	
	public void add(Club rankinginfo)
	{
		this.mClubs.add(rankinginfo);
	}
	
	public void clear()
	{
		this.mClubs.clear();
	}
	
	public List<Club> getList()
	{
		return this.mClubs;
	}
	
	/**
	 * Returns null rather than throwing when index is outside 0..size-1.
	 */
	public Club get(int index)
	{
		return ((index >= 0 && index < this.mClubs.size()) ? 
				this.mClubs.get(index) : null);
	}
	
	public Club getLast()
	{
		return ((this.mClubs.size() > 0) ? 
				this.mClubs.get(this.mClubs.size() - 1) : null);
	}
	
	public int length()
	{
		return this.mClubs.size();
	}
	
	public void parseClubList(JSONArray json)
	{
		if(json == null || json.length() == 0)
		{
			return ;
		}

		JSONObject clubValue = null;
		Club aClub = null;
		
		// Entries that are not JSON objects are skipped, and results are appended without clearing
		// earlier ones.
		for(int index=0 ; index < json.length() ; index++)
		{
			clubValue = json.optJSONObject(index);
			if(clubValue != null)
			{
				aClub = new Club();
				aClub.parseClub(clubValue);
				this.mClubs.add(aClub);
			}
		}
	}
	
	public boolean canDoNext()
	{
		// With no Page there is nothing more to fetch.
		return (this.mPage == null ? false : this.mPage.hasMore());
	}
	
	public void refreshPage()
	{
		if (this.mPage == null)
		{
			this.mPage = new Page();
		}
		this.mPage.refresh();
		this.clear();
		this.getNextPage();
	}
	
	public void getNextPage()
	{
		// The list is cleared before each page, so it holds only the latest page; TopHot and
		// Normal advance the page but send no request.
		this.clear();
		this.mPage.getMore();
		switch (mType) {

			
			case Search:
			{
				this.doAPI(APIKey.APIKey_Search_Club);
			}
			break;

			default:
				break;
		}
	}

	@Override
	public void commonRefresh() {
		this.refreshPage();
	}

	@Override
	public boolean commonHasMore() {
		return this.canDoNext();
	}

	@Override
	public void commonMore() {
    	// Creates a Page if none exists, since getNextPage calls getMore on it without a null
    	// check.
    	if (this.mPage == null)
    	{
    		this.mPage = new Page();
    	}
		this.mPage.getMore();
		this.getNextPage();
	}

	@Override
	public void setKey(String key) {
		this.searchName = key;
	}

	@Override
	public void commonClean() {
		this.clear();
	}

	@Override
	public List<Club> commonGetList() {
		return this.getList();
	}

	@Override
	public void commonSetListener(RequestListener listen) {
		this.setListener(listen);
	}
}
