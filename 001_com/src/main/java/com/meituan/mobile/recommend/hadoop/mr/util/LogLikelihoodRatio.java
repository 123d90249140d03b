package com.meituan.mobile.recommend.hadoop.mr.util;

/**
 * Log-likelihood ratio (G-squared) of a 2x2 contingency table of two users over the items.
 */
public class LogLikelihoodRatio {

	private static double xLogX(long x) {
		return x == 0 ? 0.0 : x * Math.log(x);
	}

	private static double entropy(long... counts) {
		long sum = 0;
		double result = 0.0;
		for (long count : counts) {
			result += xLogX(count);
			sum += count;
		}
		return xLogX(sum) - result;
	}

	/**
	 * k11 items both users have, k12 only the first, k21 only the second, k22 neither. Rounding
	 * that would make the ratio negative gives 0.
	 */
	public static double logLikelihoodRatio(long k11, long k12, long k21,
			long k22) {
		double rowEntropy = entropy(k11 + k12, k21 + k22);
		double columnEntropy = entropy(k11 + k21, k12 + k22);
		double matrixEntropy = entropy(k11, k12, k21, k22);
		if (rowEntropy + columnEntropy < matrixEntropy) {
			return 0.0;
		}
		return 2.0 * (rowEntropy + columnEntropy - matrixEntropy);
	}
}
