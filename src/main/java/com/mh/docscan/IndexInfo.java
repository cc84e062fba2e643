package com.mh.docscan;

public final class IndexInfo {
    int fail;
    int lineSearchEnd;
    int lineStart;
    int lineWordEnd;
    int start;
    private int searchEnd;
    private int space;
    int wordEnd;

    IndexInfo(int start, int wordEnd, int searchEnd, int lineStart, int lineWordEnd, int lineSearchEnd, int space, int fail) {
        this.start = start;
        this.wordEnd = wordEnd;
        this.searchEnd = searchEnd;
        this.lineStart = lineStart;
        this.lineWordEnd = lineWordEnd;
        this.lineSearchEnd = lineSearchEnd;
        // the passed space value is ignored; space always starts at 0
        this.space = 0;
        this.fail = fail;
    }

    IndexInfo() {
        this.start = 0;
        this.wordEnd = 0;
        this.searchEnd = 0;
        this.lineStart = 0;
        this.lineWordEnd = 0;
        this.lineSearchEnd = 0;
        this.space = 0;
        this.fail = 0;
    }

    /**
     * Containment uses only start and wordEnd, inclusive at both ends: a span 2..10 covers 4..10
     * but not 4..11, and every span covers itself.
     */
    final boolean covers(IndexInfo indexInfo) {
        return this.start <= indexInfo.start && this.wordEnd >= indexInfo.wordEnd;
    }

    @Override
    public final String toString() {
        return "IndexInfo{start=" + this.start + ", wordEnd=" + this.wordEnd + ", searchEnd=" + this.searchEnd + ", lineStart=" + this.lineStart + ", lineWordEnd=" + this.lineWordEnd + ", lineSearchEnd=" + this.lineSearchEnd + ", space=" + this.space + ", fail=" + this.fail + '}';
    }

    /**
     * Treats spans as half-open [start, wordEnd) and is symmetric; 0..5 and 5..8 only touch, so
     * neither clause holds and the result is false, while two empty spans at 3..3 also never
     * overlap.
     */
    public final boolean overlaps(IndexInfo indexInfo) {
        return (this.wordEnd > indexInfo.start && this.start <= indexInfo.start) || (indexInfo.wordEnd > this.start && indexInfo.start <= this.start);
    }

    /**
     * Only start is compared, so two spans with equal starts give false in both directions
     * whatever their ends.
     */
    public final boolean startsAfter(IndexInfo indexInfo) {
        return this.start > indexInfo.start;
    }
}
