package com.engkraft.IEK.data;

/**
 * Stand-in for the IEK library's entity, which cannot be had here: an entity found in a text,
 * with the members resdev calls.
 */
public class IEKEntity {
	private final String entityname;
	private final String matchedtxt;
	private final double entityscore;

	public IEKEntity(String entityname, String matchedtxt, double entityscore) {
		this.entityname = entityname;
		this.matchedtxt = matchedtxt;
		this.entityscore = entityscore;
	}

	/**
	 * @return the kind of entity, e.g. PERSON
	 */
	public String getentityname() {
		return entityname;
	}

	/**
	 * @return the text that was found
	 */
	public String getmatchedtxt() {
		return matchedtxt;
	}

	/**
	 * @return the confidence, from 0 to 1
	 */
	public double getentityscore() {
		return entityscore;
	}
}
