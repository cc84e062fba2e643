/*
 * Pairs a page number with its text for the per-page content reply.
 */
package com.mh.docscan;

public class OneDocSearchResult {

    public int page;
    public String content;

    public OneDocSearchResult(int page, String content) {
        this.page = page;
        this.content = content;
    }
}
