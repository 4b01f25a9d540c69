package io.talk.beta.talkiomobile.model.api;

/**
 * "paging":{
 * "current":1, 
 * "first":1,"last":1,
 * "next":null,
 * "pageCount":1, 
 * "itemCountPerPage":15}} 
 */

public class PagingGson {

	/**
	 * These ints default to 0 when a key is missing. next is boxed so a JSON null stays null.
	 */
	public int current, itemCountPerPage, first, last, pageCount;
	public Integer next; // in json: {"next":null} or "next":210334}}
}
