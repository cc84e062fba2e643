/*
 * Keeps a Lucene index on disk with one document per file path, holding that file's text, and
 * searches it together with SearchDatabase. setLanguage sets the shared analyzer that indexing,
 * query parsing and highlighting all use, so it has to run first. search runs an exact pass over
 * the index and the database. Unless that finds 50 or more paths, it runs a fuzzy pass, drops
 * paths already found and appends the fuzzy results after the exact ones. Each index call opens
 * and closes its own directory and reader or writer, and the public methods are synchronized on
 * the class.
 */
package com.mh.docscan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.store.FSDirectory;
import org.jsoup.Jsoup;

/**
 * Lucene index of document contents and search over the index and the
 * database. Exact results come first, then the fuzzy ones.
 */
public final class SearchIndex {

	/**
	 * Concatenated without a separator, so the app directory string must end in one for idx to be
	 * a subfolder.
	 */
	private static final String indexDir = Logger.getAppDirectory() + "idx";
	/**
	 * Indexing and querying must use the same analyzer for terms to line up; documents indexed
	 * under one language are not retokenized when the language changes.
	 */
	private static Analyzer analyzer;

	/**
	 * Set language to use for searching.
	 * <p>
	 * Supported languages: jpn, chi, kor.
	 * <p>
	 * Any other language uses the StandardAnalyzer.
	 *
	 * @param language language code
	 */
	public static void setLanguage(String language) {
		// Uses contains, not equals, and checks jpn first, so a value like "jpn+kor" picks the
		// Japanese analyzer.
		if (language.contains("jpn")) {
			analyzer = new JapaneseAnalyzer();
		}
		else if (language.contains("chi")) {
			analyzer = new SmartChineseAnalyzer();
		}
		else if (language.contains("kor")) {
			analyzer = new KoreanAnalyzer();
		}
		else {
			analyzer = new StandardAnalyzer();
		}
	}

	synchronized public static void addDocument(String filepath, String content) {
		// Closing the writer at the end of the try, also after a failure, commits the change and
		// releases the write lock.
		try (FSDirectory indexDirectory = FSDirectory.open(Paths.get(indexDir));
				IndexWriter indexWriter = new IndexWriter(indexDirectory, new IndexWriterConfig(analyzer))) {
			Document document = new Document();
			// StringField keeps the path as one untokenized term, which is what lets
			// updateDocument and deleteDocuments match it exactly.
			document.add(new StringField("path", filepath, Field.Store.YES));
			document.add(new TextField("content", content, Field.Store.YES));
			// Deletes any document with this exact path term before adding, so indexing the same
			// file twice leaves one document.
			indexWriter.updateDocument(new Term("path", filepath), document);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the user's & | ( ) syntax into classic Lucene syntax, with each text part wrapped in
	 * parentheses. For example, "foo bar | baz" becomes the tokens [text "foo bar", op '|', text
	 * "baz"], which give "(foo bar) OR (baz)" when exact and "(foo~0.7 bar~0.7) OR (baz~0.7)" when
	 * not.
	 */
	private static String buildQueryString(String queryStr, boolean exact) {
		LinkedList<Token> tokens = new LinkedList<>();

		// split into operators and text; text between operators is only trimmed
		Pattern regex = Pattern.compile("\\s*&\\s*|\\s*\\|\\s*|\\)|\\(");
		Matcher matcher = regex.matcher(queryStr);
		int pos = 0;
		while (matcher.find()) {
			// Each regex alternative holds one symbol, so after removing whitespace the first char
			// is that operator.
			char type = matcher.group().replaceAll("\\s", "").charAt(0);
			// A parenthesis preceded by a backslash is skipped without moving pos, so the
			// backslash and the bracket stay inside the next text token.
			if ((type == ')' || type == '(') && matcher.start() > 0 && queryStr.charAt(matcher.start() - 1) == '\\') {
				continue;
			}
			if (pos < matcher.start()) {
				String txt = queryStr.substring(pos, matcher.start()).trim();
				if (!txt.isEmpty()) {
					tokens.add(new Token(2, txt));
				}
			}
			// The operator char is boxed as an Integer code; the loop below casts it back to
			// compare against the symbols.
			tokens.add(new Token(1, Integer.valueOf(type)));
			pos = matcher.end();
		}
		if (pos < queryStr.length()) {
			String txt = queryStr.substring(pos).trim();
			if (!txt.isEmpty()) {
				tokens.addLast(new Token(2, txt));
			}
		}
		// Prints the token list to standard output on every call.
		System.out.println("getSearchKeyworkLucene" + tokens.toString());
		queryStr = "";
		for (Token k: tokens) {
			if (k.type == 1) {
				int ic = (Integer) k.data;
				if (ic == ')') {
					queryStr += ")";
				}
				else if (ic == '(') {
					queryStr += "(";
				}
				else if (ic == '|') {
					queryStr += " OR ";
				}
				else if (ic == '&') {
					queryStr += " AND ";
				}
			}
			else if (k.type == 2) {
				queryStr += "(";
				if (!exact) {
					String q = (String) k.data;
					q = q.trim();
					// Each whitespace-separated word gets its own fuzzy suffix, so the words are
					// matched independently inside the group.
					String[] sp = q.split("\\s+");
					for (int i = 0; i < sp.length; i++) {
						queryStr += sp[i];
						queryStr += "~0.7";
						if (i < sp.length - 1) {
							queryStr += " ";
						}
					}
				}
				else {
					queryStr += k.data;
				}
				queryStr += ")";
			}
		}
		return queryStr;
	}

	/**
	 * Parses the built string against the content field and takes up to 500 hits. For each hit it
	 * keeps the first highlighted fragment (about 100 chars), keyed by path. Hits that yield no
	 * fragment are left out, and on any exception the entries added so far stay in results.
	 */
	synchronized private static void addGroupResults(HashMap<String, DocSearchResult> results, String queryStr, boolean exact) {
		String luceneQuery = buildQueryString(queryStr, exact);
		try (FSDirectory indexDirectory = FSDirectory.open(Paths.get(indexDir));
				DirectoryReader indexReader = DirectoryReader.open(indexDirectory)) {
			QueryParser parser = new QueryParser("content", analyzer);
			Query query = parser.parse(luceneQuery);
			IndexSearcher searcher = new IndexSearcher(indexReader);
			TopDocs topDocs = searcher.search(query, 500);
			SimpleHTMLFormatter formatter = new SimpleHTMLFormatter();
			QueryScorer queryScorer = new QueryScorer(query);
			Highlighter highlighter = new Highlighter(formatter, queryScorer);
			SimpleSpanFragmenter fragmenter = new SimpleSpanFragmenter(queryScorer, 100);
			highlighter.setTextFragmenter(fragmenter);
			for (ScoreDoc scoreDoc: topDocs.scoreDocs) {
				int id = scoreDoc.doc;
				Document document = searcher.doc(id);
				String text = document.get("content");
				String path = document.get("path");
				// content is stored, so the token stream can be rebuilt from the stored text with
				// the analyzer for highlighting.
				String[] fragments = highlighter.getBestFragments(TokenSources.getAnyTokenStream(indexReader, id, "content", analyzer), text, 3);
				if (fragments != null && fragments.length > 0) {
					// Jsoup strips the highlight tags the HTML formatter inserted, leaving plain
					// snippet text; a later put for the same path replaces this entry.
					results.put(path, new DocSearchResult(path, Jsoup.parse(fragments[0]).text(), FileTimes.getLastModified(path)));
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		catch (InvalidTokenOffsetsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored database content for a path as a single result with index 0, or an empty
	 * list when that content is empty.
	 */
	synchronized public static List<OneDocSearchResult> searchContent(String path) {
		if (File.separatorChar == '\\') {
			// On backslash-separator systems, forward slashes become backslashes; the replacement
			// string is two backslashes, which replaceAll reads as one literal backslash.
			path = path.replaceAll("/", "\\\\");
		}
		List<OneDocSearchResult> results = new LinkedList<>();
		String snippet = SearchDatabase.getContent(path);
		if (!snippet.isEmpty()) {
			results.add(new OneDocSearchResult(0, snippet));
		}
		return results;
	}

	private static void addLuceneResults(HashMap<String, DocSearchResult> results, String queryStr, boolean exact) {
		if (queryStr == null) {
			return;
		}
		queryStr = queryStr.trim();
		if (queryStr.isEmpty()) {
			return;
		}
		Query query;
		String adaptedQueryStr;
		if (exact) {
			adaptedQueryStr = queryStr;
			// Only missing quotes are added, so "foo bar" becomes "\"foo bar\"", which parses as a
			// phrase query on content.
			if (!adaptedQueryStr.startsWith("\"")) {
				adaptedQueryStr = "\"" + adaptedQueryStr;
			}
			if (!adaptedQueryStr.endsWith("\"")) {
				adaptedQueryStr = adaptedQueryStr + "\"";
			}
			try {
				QueryParser queryParser = new QueryParser("content", analyzer);
				query = queryParser.parse(adaptedQueryStr);
			}
			catch (ParseException e) {
				e.printStackTrace();
				return;
			}
		}
		else {
			adaptedQueryStr = queryStr.trim();
			String[] words = adaptedQueryStr.split("\\s+");
			if (words.length > 1) {
				// For several words, each word becomes a fuzzy term within one edit, and
				// SpanNearQuery with slop 0 and inOrder true requires the matches to be adjacent
				// and in the typed order.
				SpanQuery[] clauses = new SpanQuery[words.length];

				for (int i = 0; i < words.length; i++) {
					FuzzyQuery fuzzyQuery = new FuzzyQuery(new Term("content", words[i]), 1);
					clauses[i] = new SpanMultiTermQueryWrapper(fuzzyQuery);
				}
				int slop = 0;
				boolean inOrder = true;
				query = new SpanNearQuery(clauses, slop, inOrder);
			}
			else if (words.length == 0) {
				return;
			}
			else {
				// A single word matches any indexed term within one edit of it.
				query = new FuzzyQuery(new Term("content", words[0]), 1);
			}
		}
		try (FSDirectory indexDirectory = FSDirectory.open(Paths.get(indexDir));
				DirectoryReader indexReader = DirectoryReader.open(indexDirectory)) {
			IndexSearcher searcher = new IndexSearcher(indexReader);
			TopDocs topDocs = searcher.search(query, 500);
			SimpleHTMLFormatter formatter = new SimpleHTMLFormatter();
			QueryScorer queryScorer = new QueryScorer(query);
			Highlighter highlighter = new Highlighter(formatter, queryScorer);
			// Same highlighting as the group search, but with fragments of about 150 chars.
			SimpleSpanFragmenter fragmenter = new SimpleSpanFragmenter(queryScorer, 150);
			highlighter.setTextFragmenter(fragmenter);
			int count = 0;
			for (ScoreDoc scoreDoc: topDocs.scoreDocs) {
				int id = scoreDoc.doc;
				Document document = searcher.doc(id);
				String text = document.get("content");
				String path = document.get("path");
				String[] fragments = highlighter.getBestFragments(TokenSources.getAnyTokenStream(indexReader, id, "content", analyzer), text, 3);
				if (fragments != null && fragments.length > 0) {

					results.put(path, new DocSearchResult(path, Jsoup.parse(fragments[0]).text(), FileTimes.getLastModified(path)));
				}
				if (++count > 500) {
					return;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds database hits with a snippet around the query. Because put uses the path key, a
	 * database hit replaces a Lucene entry for the same file.
	 */
	private static void addDatabaseResults(HashMap<String, DocSearchResult> documents, String queryStr, boolean exact) {
		for (SearchHit hit: SearchDatabase.search(queryStr, exact)) {
			documents.put(hit.path, new DocSearchResult(hit.path, Tokenizer.snippet(hit.content, queryStr), hit.time));
		}
	}

	/**
	 * Removes from moreResults every path already in results, leaving results untouched, so a file
	 * is listed only once and in the earlier group.
	 */
	private static void removeDuplicates(HashMap<String, DocSearchResult> results, HashMap<String, DocSearchResult> moreResults) {
		Iterator<Map.Entry<String, DocSearchResult>> iterator = moreResults.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DocSearchResult> entry = iterator.next();
			if (results.get(entry.getKey()) != null) {
				iterator.remove();
			}
		}
	}

	/**
	 * Any &, |, ( or ) counts, including an escaped parenthesis, so "a\(b" is still sent to the
	 * group search.
	 */
	private static boolean isBooleanQuery(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		if (!str.contains("&") && !str.contains("|") && !str.contains("(") && !str.contains(")")) {
			return false;
		}
		return true;
	}

	synchronized public static List<DocSearchResult> search(String queryStr) {
		List<DocSearchResult> resultList;
		HashMap<String, DocSearchResult> results = new HashMap<>();
		if (isBooleanQuery(queryStr)) {
			addGroupResults(results, queryStr, true);
		}
		else {
			addLuceneResults(results, queryStr, true);
		}
		addDatabaseResults(results, queryStr, true);
		// With 50 or more exact paths, the fuzzy passes are skipped entirely.
		if (results.size() >= 50) {
			resultList = new ArrayList<>(results.values());
			Collections.sort(resultList);
		}
		else {
			HashMap<String, DocSearchResult> resultsFuzzy = new HashMap<>();
			if (isBooleanQuery(queryStr)) {
				addGroupResults(resultsFuzzy, queryStr, false);
			}
			else {
				addLuceneResults(resultsFuzzy, queryStr, false);
			}
			removeDuplicates(results, resultsFuzzy);
			// Here the threshold is strictly over 50, so a total of exactly 50 still runs the
			// fuzzy database search below.
			if (resultsFuzzy.size() + results.size() > 50) {
				resultList = new ArrayList<>(results.values());
				Collections.sort(resultList);
				// Each group is sorted by DocSearchResult's own ordering on its own, so every
				// exact result comes before every fuzzy one.
				List<DocSearchResult> resultsFuzzyList = new ArrayList<>(resultsFuzzy.values());
				Collections.sort(resultsFuzzyList);
				resultList.addAll(resultsFuzzyList);
			}
			else {
				addDatabaseResults(resultsFuzzy, queryStr, false);
				// The fuzzy database hits may repeat exact paths, so duplicates are removed again
				// after adding them.
				removeDuplicates(results, resultsFuzzy);
				resultList = new ArrayList<>(results.values());
				Collections.sort(resultList);
				List<DocSearchResult> resultsFuzzyList = new ArrayList<>(resultsFuzzy.values());
				Collections.sort(resultsFuzzyList);
				resultList.addAll(resultsFuzzyList);
			}
		}
		return resultList;
	}

	synchronized public static void deleteDocument(String filepath) {
		try (FSDirectory indexDirectory = FSDirectory.open(Paths.get(indexDir));
				IndexWriter indexWriter = new IndexWriter(indexDirectory, new IndexWriterConfig(analyzer))) {
			Term term = new Term("path", filepath);
			// Removes every document whose path term equals filepath exactly; no match is a no-op,
			// and closing the writer commits the delete.
			indexWriter.deleteDocuments(term);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
