/*
 * A paged list of PayOderInfo entries for one user. The PayOderInfoListType decides which API key
 * getNextPage() sends to doAPI. refreshPage() resets page_next and isFirstLoading, empties the
 * list, and then fetches. copy() transfers the paging counters between two instances, and
 * canDoNext() compares page_count with page.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PayOderInfoList extends RequestObj implements Serializable {
    
    private static final long serialVersionUID = -9121509006757621122L;

    public static enum PayOderInfoListType {
        Order,
        Price,
        EventNotice;
    }
    
        public int total = 0;
        public int count = 20;
        public int page_count = 1;
        public int page = 0;
        public int page_next = 1;
        public int page_previous = 0;
        public int offset = 0;
        public int limit = 20;
        public String uid = "";
        public boolean isFirstLoading = true;
        /**
         * Private, but getList() hands out this same list, so changes made through it affect this
         * object.
         */
        private List<PayOderInfo> mPayOderInfos = new ArrayList<PayOderInfo>();
        public PayOderInfoListType type;


        public PayOderInfoList(String uid,PayOderInfoListType type) {
            this.uid = uid;
            this.type = type;
        }

        /**
         * Copies only the eight paging counters. uid, type, isFirstLoading and the entries stay as
         * they were in dest. dest is returned so the call can be chained, and a null argument
         * throws NullPointerException.
         */
        public static PayOderInfoList copy(PayOderInfoList src, PayOderInfoList dest) {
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

        /**
         * The reset and the clear both happen before the request, so the old entries are gone by
         * the time the first page arrives.
         */
        public void refreshPage() {
            page_next = 1;
            isFirstLoading = true;
            this.clear();
            getNextPage();
        }
        
        /**
         * Worked example: page_count 3 and page 2 give true, while page 3 gives false. On a fresh
         * instance, page_count 1 and page 0 give true.
         */
        public boolean canDoNext() {
            return page_count > page;
        }

        /**
         * No paging counter is changed here; the method only dispatches by type.
         */
        public void getNextPage() {

            switch (type) {
                case Order:{
                    doAPI(APIKey.APIKey_GetAllOrders);
                    break;
                }
                case Price:{
                    doAPI(APIKey.APIKey_GetTradePriceList);
                    break;
                }
                
                case EventNotice:{
                    doAPI(APIKey.APIKey_GetPayEventNotice);
                    break;
                }
                default:
                    break;
            }
            
        }

        public void add(PayOderInfo payOderInfo) {
            mPayOderInfos.add(payOderInfo);
        }

        public void clear() {
            mPayOderInfos.clear();
        }

        public List<PayOderInfo> getList() {
            return mPayOderInfos;
        }

        public PayOderInfo get(int index) {
            return mPayOderInfos.get(index);
        }

        /**
         * On an empty list the index is -1, and ArrayList throws IndexOutOfBoundsException.
         */
        public PayOderInfo getLast() {
            return mPayOderInfos.get(mPayOderInfos.size() - 1);
        }

        public int length() {
            return mPayOderInfos.size();
        }
}
