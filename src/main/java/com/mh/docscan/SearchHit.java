package com.mh.docscan;

/**
 * One database match; SearchIndex reads path, content and time directly.
 */
public final class SearchHit {

	String path;
	String content;
	long time;

	private float score;

	SearchHit(String file, String cnt, long t, float s) {
		this.path = file;
		this.content = cnt;
		this.time = t;
		this.score = 0;
	}

}
