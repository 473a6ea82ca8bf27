/*
 * Holds a list of Singer entries that the singer-list API call fills, and offers grouped views of
 * that list. refresh empties the list before calling doAPI with the singer-list key, and add
 * appends one Singer at a time. getMap and getPinYin then group the current list by each singer's
 * pinYinKey, keeping the order in which each key first appears.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class SingerList extends RequestObj implements Serializable {
    private static final long serialVersionUID = -455287172606818682L;
    List<Singer> mSingerList = new ArrayList<SingerList.Singer>();
    public String imageUrl;
    public String title;
    public String url;
    public int count;
    public GuangChang guangChang = null;

    public static class Singer implements Serializable {
        public String name;
        public String pinYinKey;
        public String picURL;
        public int songCount;

        public Singer(String _name, String _pinyin) {
            this.name = _name;
            this.pinYinKey = _pinyin;
        }
    }

    public SingerList(String _url) {
        this.url = _url;
    }

    public List<Singer> getSingerList() {
        return mSingerList;
    }

    public void refresh() {
        mSingerList.clear();
        this.doAPI(APIKey.APIKey_GetSingerList);
    }

    public void add(Singer mSinger) {
        this.mSingerList.add(mSinger);
    }

    public void clear() {
        mSingerList.clear();
    }

    /**
     * Groups singers by pinYinKey in a LinkedHashMap, so keys keep their first-seen order and each
     * group keeps list order: keys B, A, B give B→[first, third], A→[second].
     */
    public Map<String, List<Singer>> getMap() {
        Map<String, List<Singer>> map = new LinkedHashMap<String, List<Singer>>();
        for (Singer s : mSingerList) {
            List<Singer> l = map.get(s.pinYinKey);
            if (l == null) {
                l = new ArrayList<SingerList.Singer>();
                map.put(s.pinYinKey, l);
            }
            l.add(s);
        }
        return map;
    }

    /**
     * Returns the distinct keys with "#" always first: keys B, A, B give ["#", "B", "A"], and a
     * singer whose key is "#" adds no second "#" entry.
     */
    public String[] getPinYin() {
        LinkedHashSet<String> pinyinSet = new LinkedHashSet<String>();
        pinyinSet.add("#");
        for (Singer s : mSingerList) {
            pinyinSet.add(s.pinYinKey);
        }
        String[] pinyinKey = new String[pinyinSet.size()];
        int i = 0;
        for (Iterator<String> iterator = pinyinSet.iterator(); iterator.hasNext();) {
            pinyinKey[i++] = iterator.next();
        }
        pinyinSet.clear();
        return pinyinKey;
    }

    public int length() {
        return mSingerList.size();
    }
}
