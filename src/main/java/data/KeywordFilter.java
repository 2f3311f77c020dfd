/*
 * Plain mutable holder pairing a filter id with a keyword id and a long uuid, read and written
 * only through its getters and setters.
 */
package data;

public class KeywordFilter {
	
	int filterid;
	int keywordid;
	long uuid;
	
	public int getFilterid() {
		return filterid;
	}
	public void setFilterid(int filterid) {
		this.filterid = filterid;
	}
	public int getKeywordid() {
		return keywordid;
	}
	public void setKeywordid(int keywordid) {
		this.keywordid = keywordid;
	}
	public long getUuid() {
		return uuid;
	}
	public void setUuid(long uuid) {
		this.uuid = uuid;
	}
}
