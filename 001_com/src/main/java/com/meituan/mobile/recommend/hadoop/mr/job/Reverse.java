/*
 * Configures and runs the item-side job over Preprocess output, using ReverseMapper and
 * ReverseReducer. The item filter bounds and method are passed through the job configuration.
 * After the job, three reducer counters are printed as the numbers of items whose related user
 * list count falls below, between or above the bounds. The kept item count is returned as the exit
 * code, which CalcSim passes on to Similarity.
 */
package com.meituan.mobile.recommend.hadoop.mr.job;

import com.meituan.mobile.recommend.hadoop.mr.ReverseMapper;
import com.meituan.mobile.recommend.hadoop.mr.ReverseReducer;
import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapred.lib.MultipleInputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Reverse extends Configured implements Tool {
	private String inputDir;
	private String outputDir;
	private int ibarMin;
	private int ibarMax;
	private String ibarMethod;
	private String taskQueue;
	private int mapperNum;
	private int reducerNum;

	private int iCnt;

	/**
	 * The eight arguments are parsed before the try block, so a missing or non-numeric argument
	 * throws out of run instead of returning -1 as a failed job does.
	 */
	public int run(String[] args) throws Exception {
		inputDir = args[0];
		outputDir = args[1];
		ibarMin = Integer.parseInt(args[2]);
		ibarMax = Integer.parseInt(args[3]);
		ibarMethod = args[4];
		taskQueue = args[5];
		mapperNum = Integer.parseInt(args[6]);
		reducerNum = Integer.parseInt(args[7]);

		try {
			JobConf conf = new JobConf(getConf(), Reverse.class);

			Path inpath = new Path(inputDir);
			MultipleInputs.addInputPath(conf, inpath, TextInputFormat.class,
					ReverseMapper.class);
			conf.setNumMapTasks(mapperNum);
			conf.setMapOutputKeyClass(Text.class);
			conf.setMapOutputValueClass(Text.class);

			conf.setReducerClass(ReverseReducer.class);
			conf.setNumReduceTasks(reducerNum);
			conf.setOutputKeyClass(Text.class);
			conf.setOutputValueClass(Text.class);
			conf.setOutputFormat(TextOutputFormat.class);
			Path outpath = new Path(outputDir);
			FileOutputFormat.setOutputPath(conf, outpath);

			conf.setInt(Consts.IbarMinStr, ibarMin);
			conf.setInt(Consts.IbarMaxStr, ibarMax);
			conf.set(Consts.IbarMethodStr, ibarMethod);
			conf.setJobName("CalcSim_Reverse");
			conf.set(Consts.JobQueueStr, taskQueue);

			RunningJob rj = JobClient.runJob(conf);
			Counters cs = rj.getCounters();
			long minItemCnt = cs
					.getCounter(ReverseReducer.IbarRangeCounter.MinItemCounter);
			long norItemCnt = cs
					.getCounter(ReverseReducer.IbarRangeCounter.NorItemCounter);
			long maxItemCnt = cs
					.getCounter(ReverseReducer.IbarRangeCounter.MaxItemCounter);

			System.out.println(minItemCnt
					+ " item's related user list cnt less than " + ibarMin);
			System.out.println(norItemCnt
					+ " item's related user list cnt between " + ibarMin
					+ " and " + ibarMax);
			System.out.println(maxItemCnt
					+ " item's related user list cnt more than " + ibarMax);

			// The normal filter keeps only in-range items; other filters add those above ibarMax
			// and never those below ibarMin. E.g. 50 below, 800 between and 150 above give 800 or
			// 950. The long counters are narrowed to int.
			if (ibarMethod.equalsIgnoreCase(Consts.NormalFilter))
				iCnt = (int) norItemCnt;
			else
				iCnt = (int) (maxItemCnt + norItemCnt);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return iCnt;
	}

	/**
	 * The exit status is the item count, so a successful run also ends with a non-zero status.
	 */
	public static void main(String[] args) throws IOException, Exception {
		int status = ToolRunner.run(new Reverse(), args);
		System.exit(status);
	}
}
