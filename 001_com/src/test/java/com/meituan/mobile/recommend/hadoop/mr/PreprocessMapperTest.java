/*
 * Feeds single input lines to PreprocessMapper under each input format. Each readable line becomes
 * one "user\titem\tscore" record per item, and a line that cannot be read gives none.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import static org.junit.Assert.assertEquals;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Test;

public class PreprocessMapperTest {

	/**
	 * Returns every record in the order written, so an empty list means the line was skipped.
	 */
	private static List<String> map(String format, String line)
			throws IOException {
		JobConf conf = new JobConf();
		conf.set(Consts.InputFormatStr, format);
		PreprocessMapper mapper = new PreprocessMapper();
		mapper.configure(conf);
		final List<String> out = new ArrayList<String>();
		mapper.map(new LongWritable(0), new Text(line),
				(key, value) -> out.add(key + "\t" + value), Reporter.NULL);
		return out;
	}

	@Test
	public void readsEachInputFormatAndSkipsMalformedLines()
			throws IOException {
		// "fs" parses the score, so "2" comes out as 2.0, while uppercase "FV" splits the ";"
		// pairs and keeps each score as written.
		assertEquals(Arrays.asList("u1\ti1\t2.0"), map("fs", "u1,i1,2"));
		assertEquals(Arrays.asList("u1\ti1\t2", "u1\ti2\t3"),
				map("FV", "u1,i1:2;i2:3"));
		// "sp" joins type and item as "type_item", with a score of "1.".
		assertEquals(Arrays.asList("u1\tpoi_i1\t1.", "u1\tdeal_i2\t1."),
				map("sp", "u1,poi:i1;deal:i2"));
		// A line with no score field and one with a non-numeric score both yield nothing.
		assertEquals(0, map("fs", "u1,i1").size());
		assertEquals(0, map("fs", "u1,i1,high").size());
	}
}
