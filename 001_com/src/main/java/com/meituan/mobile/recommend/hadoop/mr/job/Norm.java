/*
 * Runs the normalization job over Preprocess output: NormMapper emits Text keys with double
 * values, and an identity reducer writes them unchanged as text lines. The reducer count is fixed
 * at one, so the whole result is a single sorted part-00000 file, which CalcSim hands to
 * Similarity. The method name is copied into the job configuration for the mapper.
 */
package com.meituan.mobile.recommend.hadoop.mr.job;

import com.meituan.mobile.recommend.hadoop.mr.NormMapper;
import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapred.lib.IdentityReducer;
import org.apache.hadoop.mapred.lib.MultipleInputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Norm extends Configured implements Tool {
	private String inputDir;
	private String outputDir;
	private String method;
	private String taskQueue;
	private int mapperNum;
	private int reducerNum;

	public int run(String[] args) throws Exception {
		inputDir = args[0];
		outputDir = args[1];
		method = args[2];
		taskQueue = args[3];
		mapperNum = Integer.parseInt(args[4]);
		// Forced to one, whatever the caller wants; Similarity is given the path of this job's
		// single output file.
		reducerNum = 1;

		JobConf conf = new JobConf(getConf(), Norm.class);

		Path inpath = new Path(inputDir);
		MultipleInputs.addInputPath(conf, inpath, TextInputFormat.class,
				NormMapper.class);
		conf.setNumMapTasks(mapperNum);
		conf.setMapOutputKeyClass(Text.class);
		conf.setMapOutputValueClass(DoubleWritable.class);

		conf.setReducerClass(IdentityReducer.class);
		conf.setNumReduceTasks(reducerNum);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(DoubleWritable.class);
		conf.setOutputFormat(TextOutputFormat.class);
		Path outpath = new Path(outputDir);
		FileOutputFormat.setOutputPath(conf, outpath);

		conf.setJobName("CalcSim_Norm");
		conf.set(Consts.JobQueueStr, taskQueue);
		conf.set(Consts.MethodStr, method);

		// runJob blocks until the job ends and throws IOException if the job fails, so reaching
		// the return means success; this run never returns a non-zero code.
		JobClient.runJob(conf);
		return 0;
	}

	public static void main(String[] args) throws IOException, Exception {
		int status = ToolRunner.run(new Norm(), args);
		System.exit(status);
	}
}
