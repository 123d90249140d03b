/*
 * Runs PreprocessReducer on user u1's item scores. Users whose item count falls outside the
 * configured bars are dropped, unless a filter is set, which cuts them down to the upper bar. Each
 * kept score is weighted as the similarity method needs.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Test;

public class PreprocessReducerTest {

	/**
	 * Reduces user u1's "iid\tscore" values; gives its items sorted, or null when u1 is dropped.
	 */
	private static String reduce(String method, int ubarMin, int ubarMax,
			String ubarMethod, String... values) throws IOException {
		JobConf conf = new JobConf();
		conf.set(Consts.MethodStr, method);
		conf.setInt(Consts.UbarMinStr, ubarMin);
		conf.setInt(Consts.UbarMaxStr, ubarMax);
		conf.set(Consts.UbarMethodStr, ubarMethod);
		PreprocessReducer reducer = new PreprocessReducer();
		reducer.configure(conf);
		List<Text> texts = new ArrayList<Text>();
		for (String value : values) {
			texts.add(new Text(value));
		}
		final List<String> out = new ArrayList<String>();
		reducer.reduce(new Text("u1"), texts.iterator(),
				(key, value) -> out.add(key + "\t" + value), Reporter.NULL);
		if (out.isEmpty()) {
			return null;
		}
		// The value is "item:score" pairs joined by ";", and sorting them keeps the checks
		// independent of the order the reducer writes items.
		String[] items = out.get(0).split("\t")[1].split(";");
		Arrays.sort(items);
		return String.join(";", items);
	}

	@Test
	public void keepsUsersInsideTheBarsAndCutsLongOnesByFilter()
			throws IOException {
		int max = Integer.MAX_VALUE;
		// Two items is below a minimum of 3, so u1 is dropped, while bars of exactly 2 and 2 keep
		// both.
		assertNull(reduce("euclidean", 3, max, "normal", "i1\t1", "i2\t3"));
		assertEquals("i1:1.0;i2:3.0",
				reduce("euclidean", 2, 2, "normal", "i1\t1", "i2\t3"));
		// Above a maximum of 1, "normal" drops the user. "ascend" keeps i2 (score 3), and
		// "descend" with the items given in reverse keeps i1 (score 1).
		assertNull(reduce("euclidean", 0, 1, "normal", "i1\t1", "i2\t3"));
		assertEquals("i2:3.0",
				reduce("euclidean", 0, 1, "ascend", "i1\t1", "i2\t3"));
		assertEquals("i1:1.0",
				reduce("euclidean", 0, 1, "descend", "i2\t3", "i1\t1"));
		// Only the count of sampled items is checked, not which one is kept.
		assertEquals(1, reduce("euclidean", 0, 1, "sample", "i1\t1", "i2\t3")
				.split(";").length);
	}

	@Test
	public void weighsScoresByMethod() throws IOException {
		int max = Integer.MAX_VALUE;
		// Cosine divides by the vector length sqrt(9 + 16) = 5, giving 3 / 5 = 0.6 and 4 / 5 =
		// 0.8.
		assertEquals("i1:0.6;i2:0.8",
				reduce("cosine", 0, max, "normal", "i1\t3", "i2\t4"));
		// Jaccard maps the nonzero 3 to 1.0 and 0 to 0.0. Log-likelihood maps both 3 and 4 to 1.0,
		// and Euclidean keeps the raw scores.
		assertEquals("i1:1.0;i2:0.0",
				reduce("jaccardcoefficient", 0, max, "normal", "i1\t3", "i2\t0"));
		assertEquals("i1:1.0;i2:1.0",
				reduce("loglikelihood", 0, max, "normal", "i1\t3", "i2\t4"));
		assertEquals("i1:3.0;i2:4.0",
				reduce("euclidean", 0, max, "normal", "i1\t3", "i2\t4"));
	}
}
