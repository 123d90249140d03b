/*
 * Runs ReverseReducer on item i1 with three users. Items whose user count falls outside the bars
 * are dropped, or cut to the upper bar when a filter is set. Otherwise the item is written with
 * its "user:score" list joined by ";".
 */
package com.meituan.mobile.recommend.hadoop.mr;

import static org.junit.Assert.assertEquals;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Test;

public class ReverseReducerTest {

	private static List<String> reduce(int ibarMin, int ibarMax,
			String ibarMethod) throws IOException {
		JobConf conf = new JobConf();
		conf.setInt(Consts.IbarMinStr, ibarMin);
		conf.setInt(Consts.IbarMaxStr, ibarMax);
		conf.set(Consts.IbarMethodStr, ibarMethod);
		ReverseReducer reducer = new ReverseReducer();
		reducer.configure(conf);
		List<Text> values = Arrays.asList(new Text("u1:1.0"), new Text(
				"u2:2.0"), new Text("u3:3.0"));
		final List<String> out = new ArrayList<String>();
		reducer.reduce(new Text("i1"), values.iterator(),
				(key, value) -> out.add(key + "\t" + value), Reporter.NULL);
		return out;
	}

	@Test
	public void keepsItemsInsideTheBarsAndCutsPopularOnesByFilter()
			throws IOException {
		// Three users is below a minimum of 4, so even "sample" writes nothing.
		assertEquals(Collections.emptyList(), reduce(4, 10, "sample"));
		assertEquals(Arrays.asList("i1\tu1:1.0;u2:2.0;u3:3.0"),
				reduce(3, 3, "normal"));
		// Above a maximum of 2, "normal" drops the item, while "descend" keeps u1 and u2.
		assertEquals(Collections.emptyList(), reduce(0, 2, "normal"));
		assertEquals(Arrays.asList("i1\tu1:1.0;u2:2.0"), reduce(0, 2, "descend"));
		// The sampled users are not checked by name, only that one line holds two of them.
		List<String> sampled = reduce(0, 2, "sample");
		assertEquals(1, sampled.size());
		assertEquals(2, sampled.get(0).split(";").length);
	}
}
