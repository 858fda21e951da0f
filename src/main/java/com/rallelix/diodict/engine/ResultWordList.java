/*
 * Immutable holder for the size, position and exact-match flag that EngineNative.LibGetResult
 * returns.
 */
package com.rallelix.diodict.engine;

/**
 * Only getters are offered, so a result cannot change after construction.
 */
public class ResultWordList {
	private final int size;
	private final int resultPosition;
	private final boolean exactMatch;

	public ResultWordList(int size, int resultPosition,
                          boolean exactMatch) {
		super();
		this.resultPosition = resultPosition;
		this.exactMatch = exactMatch;
		this.size = size;
	}

	public int getResultPosition() {
		return resultPosition;
	}

	public int getSize() {
		return size;
	}

	public boolean isExactMatch() {
		return exactMatch;
	}

}
