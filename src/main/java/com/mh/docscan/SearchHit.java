/*
 * Carries one database hit (path, content and time) that SearchIndex turns into a result.
 */
package com.mh.docscan;

public final class SearchHit {

	String path;
	String content;
	long time;

	private float score;

	SearchHit(String path, String content, long time, float score) {
		this.path = path;
		this.content = content;
		this.time = time;
		this.score = 0;
	}

}
