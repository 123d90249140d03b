package com.meituan.mobile.recommend.hadoop.mr;

import static org.junit.Assert.assertEquals;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimilarityReducerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A reducer configured as the Similarity job does, with a norm file of -1 for users u1 to u6.
	 */
	private SimilarityReducer reducer(String method, int topk, int uCnt,
			float simbarMin, float simbarMax) throws IOException {
		File norm = folder.newFile("part-00000");
		Files.write(norm.toPath(),
				"u1\t-1\nu2\t-1\nu3\t-1\nu4\t-1\nu5\t-1\nu6\t-1\n".getBytes());
		JobConf conf = new JobConf();
		conf.set(Consts.MethodStr, method);
		conf.setInt(Consts.TopkStr, topk);
		conf.setInt(Consts.UserCntStr, uCnt);
		conf.setFloat(Consts.SimbarMinStr, simbarMin);
		conf.setFloat(Consts.SimbarMaxStr, simbarMax);
		conf.set("normPath", norm.getPath());
		DistributedCache.setLocalFiles(conf, norm.getPath());
		SimilarityReducer reducer = new SimilarityReducer();
		reducer.configure(conf);
		return reducer;
	}

	private static MapWritable dots(String... uidDots) {
		MapWritable map = new MapWritable();
		for (int idx = 0; idx < uidDots.length; idx += 2) {
			map.put(new Text(uidDots[idx]),
					new FloatWritable(Float.parseFloat(uidDots[idx + 1])));
		}
		return map;
	}

	@Test
	public void calcSimForEachMethod() throws IOException {
		SimilarityReducer reducer = reducer("loglikelihood", 30, 20, 0, 1);
		assertEquals(0.5f, reducer.calcSim(0.5f, -1, -1, "cosine"), 0);
		assertEquals(2f, reducer.calcSim(2f, -1, -1, "commonneighbors"), 0);
		// Distance sqrt(5 - 2 * 1 + 2) gives 1 / (1 + sqrt 5), so nearer users score higher.
		assertEquals(1 / (1 + Math.sqrt(5)),
				reducer.calcSim(1f, 5f, 2f, "euclidean"), 1e-6);
		// Identical users (0.1, 0.2): the float dot rounds above the norm 0.05, yet they are at 0.
		assertEquals(1f, reducer.calcSim(0.1f * 0.1f + 0.2f * 0.2f, 0.05f,
				0.05f, "euclidean"), 0);
		// 1 / (2 + 3 - 1)
		assertEquals(0.25f,
				reducer.calcSim(1f, 2f, 3f, "jaccardcoefficient"), 0);
		// 20 items, 10 shared by both users and no other: k = (10, 0, 0, 10), 2 * 20 * ln 2.
		assertEquals(40 * Math.log(2),
				reducer.calcSim(10f, 10f, 10f, "loglikelihood"), 1e-4);
	}

	@Test
	public void loglikelihoodIsZeroWithoutAssociation() throws IOException {
		// 4 items, 2 each, 1 shared: k = (1, 1, 1, 1).
		assertEquals(0f, reducer("loglikelihood", 30, 4, 0, 1).calcSim(1f,
				2f, 2f, "loglikelihood"), 0);
	}

	@Test
	public void keepsTopkInsideTheSimilarityBarsMostSimilarFirst()
			throws IOException {
		SimilarityReducer reducer = reducer("cosine", 2, 0, 0.1f, 0.9f);
		// Partial dots of u2 are summed to 0.5; u3 is above the bars and u4 below.
		List<MapWritable> values = Arrays.asList(
				dots("u2", "0.25", "u5", "0.75"),
				dots("u2", "0.25", "u3", "0.9375", "u4", "0.0625", "u6",
						"0.375"));
		final List<String> out = new ArrayList<String>();
		reducer.reduce(new Text("u1"), values.iterator(),
				(key, value) -> out.add(key + "\t" + value), Reporter.NULL);
		assertEquals(Arrays.asList("u1\tu5:0.75;u2:0.5"), out);
	}
}
