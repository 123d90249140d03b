/*
 * Runs NormMapper on one user's "item:score" line under each similarity method and checks the
 * per-user value it writes. Euclidean writes the sum of squared scores, 3² + 4² = 9 + 16 = 25.
 * Jaccard and log-likelihood write the item count, 2. Cosine and common neighbours write a fixed
 * -1.0.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import static org.junit.Assert.assertEquals;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Test;

public class NormMapperTest {

	/**
	 * Configures a fresh mapper for the method, maps user u1 with scores 3 and 4, and returns its
	 * first record as "key\tvalue".
	 */
	private static String norm(String method) throws IOException {
		JobConf conf = new JobConf();
		conf.set(Consts.MethodStr, method);
		NormMapper mapper = new NormMapper();
		mapper.configure(conf);
		final List<String> out = new ArrayList<String>();
		mapper.map(new LongWritable(0), new Text("u1\ti1:3.0;i2:4.0"),
				(key, value) -> out.add(key + "\t" + value), Reporter.NULL);
		return out.get(0);
	}

	@Test
	public void computesTheNormEachMethodNeeds() throws IOException {
		assertEquals("u1\t-1.0", norm("cosine"));
		assertEquals("u1\t-1.0", norm("commonneighbors"));
		assertEquals("u1\t25.0", norm("euclidean"));
		assertEquals("u1\t2.0", norm("jaccardcoefficient"));
		assertEquals("u1\t2.0", norm("loglikelihood"));
	}
}
