/*
 * Checks two helpers without the socket. One is DocSearchResult.toJSON, which highlights matches,
 * caps the result count and gives an empty string for no results. The other is Tokenizer.variants,
 * which builds near spellings of a word.
 */
package com.mh.docscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void highlightingWrapsEveryMatchAtItsPlaceAndRepliesAreCapped() {
        List<DocSearchResult> one = new ArrayList<>(List.of(new DocSearchResult("/d/a.txt", "Crème and\n creme.", 1)));
        String json = DocSearchResult.toJSON(one, "creme");
        String font = "<font color='#2874A6'>";
        // The accented and plain forms are both wrapped, and the newline with its following space
        // becomes one space.
        assertEquals("/d/a.txt\n" + font + "Crème</font> and " + font + "creme</font>.", new Gson().fromJson(json, DocSearchResult[].class)[0].content);
        // A decomposed accent, and Hangul text before the match, must not shift where the tags go.
        List<DocSearchResult> hangulAndSeparateAccent = new ArrayList<>(List.of(new DocSearchResult("/d/k.txt", "한국 Cre\u0300me and creme.", 1)));
        json = DocSearchResult.toJSON(hangulAndSeparateAccent, "creme");
        assertEquals("/d/k.txt\n한국 " + font + "Cre\u0300me</font> and " + font + "creme</font>.", new Gson().fromJson(json, DocSearchResult[].class)[0].content);

        List<DocSearchResult> many = new ArrayList<>(Collections.nCopies(DocSearchResult.MAX_RETURN + 1, new DocSearchResult("/d/b.txt", "x", 1)));
        assertEquals(DocSearchResult.MAX_RETURN, new Gson().fromJson(DocSearchResult.toJSON(many, null), DocSearchResult[].class).length);
        assertEquals("", DocSearchResult.toJSON(new ArrayList<>(), "creme"));
    }

    @Test
    void variantsForSqlUseUnderscoreWildcardsFromFourCharactersOn() {
        // For abcd the expected variants are each one-letter deletion, then an underscore
        // replacing each inner letter, then an underscore inserted at each inner gap.
        assertEquals(List.of("bcd", "acd", "abd", "abc", "a_cd", "ab_d", "a_bcd", "ab_cd", "abc_d"), Tokenizer.variants("abcd", false, false));
        assertTrue(Tokenizer.variants("abc", false, false).isEmpty());
    }
}
