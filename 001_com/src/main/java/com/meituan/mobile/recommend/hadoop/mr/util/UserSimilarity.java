/*
 * Holds one scored pair of users with plain getters and setters, ordered by score alone so that
 * pairs can be sorted.
 */
package com.meituan.mobile.recommend.hadoop.mr.util;

public class UserSimilarity implements Comparable<UserSimilarity> {
	private String userI;
	private String userJ;
	private double similarity;

	public String getUserI() {
		return userI;
	}

	public void setUserI(String userI) {
		this.userI = userI;
	}

	public String getUserJ() {
		return userJ;
	}

	public void setUserJ(String userJ) {
		this.userJ = userJ;
	}

	public double getSimilarity() {
		return similarity;
	}

	public void setSimilarity(double similarity) {
		this.similarity = similarity;
	}

	public UserSimilarity(String userI, String userJ, double similarity) {
		this.userI = userI;
		this.userJ = userJ;
		this.similarity = similarity;
	}

	/**
	 * Ascending by similarity, so 0.3 sorts before 0.7. Pairs with equal scores compare as 0
	 * whatever their users, and a NaN score compares equal to every value.
	 */
	public int compareTo(UserSimilarity o) {
		if (similarity < o.similarity)
			return -1;
		if (similarity > o.similarity)
			return 1;
		return 0;
	}

}
