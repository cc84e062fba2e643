/*
 * Carries one search hit and turns a list of hits into a JSON array with Gson, capped at
 * MAX_RETURN entries. When a search string is given, each hit's whitespace-collapsed content is
 * prefixed with its path, and every match that Tokenizer.findMatches reports is wrapped in a
 * colored font tag before serialization. The hits in the list are changed in place.
 */
package com.mh.docscan;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DocSearchResult implements Comparable<DocSearchResult> {
    
    /**
     * Upper bound on the entries toJSON serializes; a list of 250 hits is cut to its first 200.
     */
    public static int MAX_RETURN = 200;
    public String path;
    public String content;
    public long date;
    
    public DocSearchResult(String path, String content, long date) {
        this.path = path;
        this.content = content;
        this.date = date;
    }
    
    /**
     * Orders newer dates first: a hit dated 20 sorts before one dated 10, so sorting yields
     * descending dates.
     */
    @Override
    public int compareTo(DocSearchResult o) {
        return Long.compare(o.date, this.date);
    }
    
    /**
     * Returns an empty string for an empty list; a null search string skips highlighting and
     * serializes the hits as they are.
     */
    static public String toJSON(List<DocSearchResult> list, String searchString) {
        String result = "";
        if (list.size() > 0) {
            if (list.size() > MAX_RETURN) {
                list = list.subList(0, MAX_RETURN);
            }
            
            if (searchString != null) {
                for (DocSearchResult docSearchResult : list) {
                    String path = docSearchResult.path;
                    String content = docSearchResult.content == null ? "" : docSearchResult.content.replaceAll("\\s+", " ");
                    
                    String origContent = path + "\n" + content;
                    ArrayList<IndexInfo> matches = Tokenizer.findMatches(origContent, searchString, false);
                    String marked = origContent;
                    // Because count grows by 29 per tag pair, the third match is spliced at its
                    // original start plus 58.
                    int offset = 1 + 4 + 24;    // combined length of the opening and closing font tags
                    
                    // each inserted tag pair shifts the following match positions
                    int count = 0;
                    for (IndexInfo indexInfo : matches) {
                        String substr = indexInfo.wordEnd + count < marked.length() ? marked.substring(indexInfo.wordEnd + count) : "";
                        marked = marked.substring(0, indexInfo.start + count) + "<font color='#2874A6'>" 
                                            + marked.substring(indexInfo.start + count, indexInfo.wordEnd + count)
                                            + "</font>"
                                            + substr;
                        count += offset;
                    }
                    
                    // update content, now with HTML tags
                    docSearchResult.content = marked;
                }
            }
            Gson gson = new Gson();
            result = gson.toJson(list);
        }
        return result;
    }
}
