/*
 * Stores extracted document text in a single SQLite table keyed by path and answers
 * term-expression searches against it. open must run first: it loads the driver, opens text.db in
 * the app directory and creates the table. If that fails, the connection stays null and every
 * method returns an empty or zero result. Each row keeps the insertion time, the file's
 * modification time, a snippet of up to 3000 characters, a normalized search column built from the
 * file name plus the snippet, and the full text. Public methods are static and synchronized on the
 * class, so calls share the one connection one at a time.
 */
package com.mh.docscan;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// This class is not thread-safe. All public methods need to be synchronized on it.

public final class SearchDatabase {

    /**
     * Null until open succeeds; every public method checks it before touching the database.
     */
    private static Connection connection;

    public static synchronized void open() {
        try {
            Class.forName("org.sqlite.JDBC");
            String pathToDb = "jdbc:sqlite:" + Logger.getAppDirectory() + "text.db";
            connection = DriverManager.getConnection(pathToDb);
            createTable();
        } catch (Exception e) {
            Logger.error(e.getClass().getName() + ": " + e.getMessage());
        }
    }
    
    /**
     * Returns 0 without a connection and -1 when no row has this path; otherwise it returns the
     * insertion time stored in the date column, not the file's modification time.
     */
    public static synchronized long getDate(String path) {
        long date = 0;
        if (connection == null) {
            return date;
        }
        try {
            PreparedStatement stmt = connection.prepareStatement("SELECT date FROM data WHERE path=?;");
            stmt.setString(1, path);
            ResultSet rs = stmt.executeQuery();
            date = -1;
            if (rs.next()) {
                date = rs.getLong("date");
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            Logger.error(e.getClass().getName() + ": " + e.getMessage());
        }
        return date;
    }

    /**
     * Returns the stored snippet of at most 3000 characters, not the full text, or an empty string
     * when the path has no row.
     */
    public static synchronized String getContent(String path) {
        String result = "";
        if (connection == null) {
            return result;
        }
        try {
            PreparedStatement stmt = connection.prepareStatement("SELECT content FROM data WHERE path=?;");
            stmt.setString(1, path);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getString("content");
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            Logger.error(e.getClass().getName() + ": " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Deletes first because path is the primary key, so inserting a path that already has a row
     * would violate the key and the insert would fail.
     */
    public static synchronized void replace(String path, String content) {
        if (connection == null) {
            return;
        }
        try {
            PreparedStatement stmt = connection.prepareStatement("DELETE FROM data WHERE path=?");
            stmt.setString(1, path);
            stmt.executeUpdate();
            stmt.close();
            insertRow(path, content);
        } catch (Exception e) {
            Logger.error(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /**
     * Inserts without deleting, so a path that already has a row makes the insert fail, and the
     * error is only printed.
     */
    public static synchronized void insert(String path, String content) {
        insertRow(path, content);
    }
    
    private static void insertRow(String path, String content) {
        if (connection == null) {
            return;
        }
        try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO data (path,date,mdate,content,norm,long,score) VALUES (?,?,?,?,?,?,?);")) {
            stmt.setString(1, path);

            long now = Timestamps.nowMillis();
            stmt.setLong(2, now);

            long modified = FileTimes.getLastModified(path);
            stmt.setLong(3, modified);
            
            // Caps the snippet: content of 5000 characters stores its first 3000, trimmed, while
            // shorter content is stored whole, trimmed.
            int maxSize = 3000;
            String s = content.substring(0, Math.min(maxSize, content.length())).trim();
            stmt.setString(4, s);
            
            // Only the file name and the snippet go into norm, the column search matches, so text
            // past 3000 characters cannot be found; name and snippet are joined with no separator.
            String filename = (new File(path)).getName();
            s = Tokenizer.normalize(filename + s);
            stmt.setString(5, s);
            
            stmt.setString(6, content);

            long score = 0;
            stmt.setLong(7, score);

            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lists rows whose path fails a plain string-prefix test against rootFolder, or whose file no
     * longer exists on disk.
     */
    public static synchronized List<String> findStalePaths(String rootFolder) {
        List<String> pathList = new LinkedList<String>();
        if (connection == null) {
            return pathList;
        }
        try {
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT path FROM data;");
            while (rs.next()) {
                String path = rs.getString("path");
                if (!path.startsWith(rootFolder) || !(new File(path)).exists()) {
                    pathList.add(path);
                }
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return pathList;
    }
    
    /**
     * IF NOT EXISTS keeps rows from earlier runs when the database is reopened.
     */
    private static void createTable() throws Exception {
        Statement stmt = connection.createStatement();
        String sql = "CREATE TABLE IF NOT EXISTS data (path TEXT PRIMARY KEY,date INTEGER,mdate INTEGER,content TEXT,norm TEXT,long TEXT,score INTEGER)";
        stmt.executeUpdate(sql);
        stmt.close();
    }
    
    static public synchronized void delete(String path) {
        if (connection == null) {
            return;
        }
        try {
            PreparedStatement stmt = connection.prepareStatement("DELETE FROM data WHERE path=?");
            stmt.setString(1, path);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // search_string is an expression of terms combined with |, & and parentheses
    public static synchronized LinkedList<SearchHit> search(String search_string, boolean exact) {
        // Builds the WHERE clause token by token. Operator tokens (type 1) become parentheses, OR
        // and AND in the SQL text. Term tokens (type 2) are normalized and, unless exact, expanded
        // into variants, falling back to the term itself when none come back.
        LinkedList<SearchHit> resultList = new LinkedList<SearchHit>();
        if (connection == null) {
            return resultList;
        }
        String condition = "";
        List<String> params = new ArrayList<String>();
        LinkedList<Token> list = new LinkedList<Token>();
        Tokenizer.tokenize(list, search_string);
        for (Token token : list) {
            if (token.type == 1) {
                int v = (int)token.data;
                if (v == ')') {
                    condition += ")";
                } else if (v == '(') {
                    condition += "(";
                } else if (v == '|') {
                    condition += " OR ";
                } else if (v == '&') {
                    condition += " AND ";
                }
            } else if (token.type == 2) {
                String text = Tokenizer.normalize((String)token.data);
                ArrayList<String> expandedTerms;
                if (!exact) {
                    expandedTerms = Tokenizer.variants(text, false, false);
                    if (expandedTerms.size() == 0) {
                        expandedTerms.add(text);
                    }
                } else {
                    expandedTerms = new ArrayList<String>();
                    expandedTerms.add(text);
                }
                // Each term becomes a parenthesised OR of LIKE tests bound in order; if variants
                // returned b and bs, the term yields (norm LIKE ? OR norm LIKE ?) with parameters
                // %b% and %bs%.
                condition += "(";
                
                for (int i = 0; i < expandedTerms.size(); i++) {
                    condition += "norm LIKE ?";
                    params.add("%" + expandedTerms.get(i) + "%");
                    if (i != expandedTerms.size() - 1) {
                        condition += " OR ";
                    }
                }
                condition += ")";
            }
        }
        
        // (!!) Apparently, there is no ordering by score yet; it's always zero.
        String order_by = "mdate desc";     // order by modification date, descending
        
        try {
            // Hits come back with the newest modification first. An expression with no tokens
            // leaves the WHERE clause empty, so the statement fails to prepare and the empty list
            // is returned.
            String query = "SELECT path, content, mdate FROM data WHERE " + condition + " ORDER BY " + order_by;
            PreparedStatement stmt = connection.prepareStatement(query);
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String path = rs.getString("path");
                String content = rs.getString("content");
                long date = rs.getLong("mdate");
                SearchHit hit = new SearchHit(path, content, date, 0);
                resultList.addLast(hit);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return resultList;
    }

}
