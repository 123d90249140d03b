/*
 * Configures and submits one Hadoop MapReduce job through the old mapred API; main launches it via
 * ToolRunner, which hands the remaining command-line arguments to run. run reads eleven positional
 * arguments and copies the similarity settings into the job configuration. It reads the input
 * directory as text lines through SimilarityMapper, uses SimilarityCombiner and SimilarityReducer
 * with Text keys and MapWritable map values, and writes Text pairs as text output. It returns 0
 * once the job completes, and 1 if parsing, setup or the job itself throws.
 */
package com.meituan.mobile.recommend.hadoop.mr.job;

import com.meituan.mobile.recommend.hadoop.mr.SimilarityCombiner;
import com.meituan.mobile.recommend.hadoop.mr.SimilarityMapper;
import com.meituan.mobile.recommend.hadoop.mr.SimilarityReducer;
import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapred.lib.MultipleInputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Similarity extends Configured implements Tool {

	private String inputDir;
	private String outputDir;
	private String normPath;
	private String method;
	private int topk;
	private int uCnt;
	private float simbarMin;
	private float simbarMax;
	private String taskQueue;
	private int mapperNum;
	private int reducerNum;

	/**
	 * Arguments in order: input dir, output dir, norm file path, method, topk, user count, min and
	 * max similarity bar, queue, mapper count, reducer count. Fewer than eleven arguments, or a
	 * non-numeric value where a number is expected, throws inside the try, so run prints the stack
	 * trace and returns 1.
	 */
	public int run(String args[]) throws Exception {
		try {
			inputDir = args[0];
			outputDir = args[1];
			normPath = args[2];
			method = args[3];
			topk = Integer.parseInt(args[4]);
			uCnt = Integer.parseInt(args[5]);
			simbarMin = Float.parseFloat(args[6]);
			simbarMax = Float.parseFloat(args[7]);
			taskQueue = args[8];
			mapperNum = Integer.parseInt(args[9]);
			reducerNum = Integer.parseInt(args[10]);

			JobConf conf = new JobConf(getConf(), Similarity.class);
			Path inpath = new Path(inputDir);
			MultipleInputs.addInputPath(conf, inpath, TextInputFormat.class,
					SimilarityMapper.class);

			conf.set(Consts.MethodStr, method);
			conf.setInt(Consts.TopkStr, topk);
			conf.setInt(Consts.UserCntStr, uCnt);
			conf.setFloat(Consts.SimbarMinStr, simbarMin);
			conf.setFloat(Consts.SimbarMaxStr, simbarMax);
			conf.set("normPath", normPath);

			conf.setNumMapTasks(mapperNum);
			// The norm file is shipped to the tasks through the distributed cache, and its path is
			// also kept in the configuration under normPath.
			DistributedCache.addCacheFile(new Path(normPath).toUri(), conf);

			conf.setCombinerClass(SimilarityCombiner.class);
			conf.setMapOutputKeyClass(Text.class);
			conf.setMapOutputValueClass(MapWritable.class);

			conf.setReducerClass(SimilarityReducer.class);
			conf.setNumReduceTasks(reducerNum);

			conf.setOutputKeyClass(Text.class);
			conf.setOutputValueClass(Text.class);

			Path outpath = new Path(outputDir);
			FileOutputFormat.setOutputPath(conf, outpath);
			conf.setOutputFormat(TextOutputFormat.class);
			conf.setJobName("CalcSim_Similarity");

			// 30 * 60 * 1000 = 1,800,000 ms, so a task may go 30 minutes without reporting
			// progress before it is killed.
			conf.setLong("mapred.task.timeout", 30 * 60 * 1000L);
			// Builds the string -Xmx8192m, which gives each reducer an 8 GB heap.
			conf.set("mapreduce.reduce.java.opts", "-Xmx" + 8 * 1024 + "m");
			// The container holds the 8 GB heap and the JVM's own memory beside it.
			conf.setInt("mapreduce.reduce.memory.mb", 10 * 1024);
			conf.set(Consts.JobQueueStr, taskQueue);
			// runJob blocks until the job ends, and a failed job surfaces as an exception that the
			// catch turns into status 1.
			JobClient.runJob(conf);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 1;
		}
		return 0;
	}

	public static void main(String[] args) throws IOException, Exception {
		int status = ToolRunner.run(new Similarity(), args);
		System.exit(status);
	}
}
