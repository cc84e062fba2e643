package com.mh.docscan;

/**
 * Token to represent operators and other input.
 */
public final class Token {

	/**
	 * 1 marks an operator whose data is its char code; 2 marks text.
	 */
	public int type;
	Object data;

	public Token(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	@Override
	final public String toString() {
		return "Token{" + "type=" + this.type + ", data=" + this.data.toString() + '}';
	}

}
